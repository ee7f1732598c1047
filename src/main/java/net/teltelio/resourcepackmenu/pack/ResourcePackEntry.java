/*
 * Holds one index record as public fields, plus checks that derive how the game's pack repository
 * knows the pack.
 */
package net.teltelio.resourcepackmenu.pack;

public class ResourcePackEntry {
    public String id;
    public String name;
    public String description;
    public String sourceType;
    public String storedPath;
    public String iconPath;
    public Integer packFormat;
    public String minecraftVersionCompatibility;
    public String contentHash;
    public long addedAt;
    public long lastUsedAt;
    public boolean enabled;
    public boolean pinned;
    public int order;
    public String gameFileName;
    public String repositoryId;

    /**
     * An entry counts as built-in if it is tagged "builtin", or if it has a repository id that is
     * not a file/ id and has no stored copy.
     */
    public boolean isBuiltIn() {
        if ("builtin".equals(sourceType)) {
            return true;
        }
        return repositoryId != null && !repositoryId.isBlank()
                && !repositoryId.startsWith("file/")
                && storedPath == null;
    }

    /**
     * An explicit repositoryId wins. Otherwise a game file name such as Foo.zip becomes
     * "file/Foo.zip". With neither, the result is null, which the apply step skips.
     */
    public String resolveRepositoryId() {
        if (repositoryId != null && !repositoryId.isBlank()) {
            return repositoryId;
        }
        if (gameFileName != null && !gameFileName.isBlank()) {
            return "file/" + gameFileName;
        }
        return null;
    }
}
