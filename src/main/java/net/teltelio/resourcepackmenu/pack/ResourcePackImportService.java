/*
 * Brings resource packs into the mod's index from a zip file, a folder, or the game's
 * resourcepacks folder, and reports each attempt as an ImportOutcome instead of throwing. The
 * pickers return an Optional path from a desktop dialog. importZip and importFolder check for
 * pack.mcmeta, parse it, hash the content and reject a hash already in the index unless
 * allowDuplicate is set. They then build a fresh entry, copy the pack into
 * ResourcePackIndexIO.getPacksDir(), append the entry to the shared index and save it. The index
 * object is changed in place, so callers see the new entry without reloading.
 */
package net.teltelio.resourcepackmenu.pack;

import com.mojang.logging.LogUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.swing.JFileChooser;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

public class ResourcePackImportService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Blocks on a modal native file dialog and returns the chosen file. It returns empty when the
     * display is headless, when the user cancels (getFile returns null), or when opening the
     * dialog throws; that exception is logged, not rethrown.
     */
    public static Optional<Path> pickZipFile() {
        if (GraphicsEnvironment.isHeadless()) {
            return Optional.empty();
        }
        try {
            FileDialog dialog = new FileDialog((Frame) null, "Import Resource Pack (.zip)", FileDialog.LOAD);
            // Prefills the file name field with a *.zip pattern; the returned path is still
            // checked by importZip, which needs a regular file containing pack.mcmeta.
            dialog.setFile("*.zip");
            dialog.setVisible(true);
            String file = dialog.getFile();
            dialog.dispose();
            if (file == null) {
                return Optional.empty();
            }
            return Optional.of(Path.of(dialog.getDirectory(), file));
        } catch (Exception ex) {
            LOGGER.error("Failed to open zip file dialog", ex);
            return Optional.empty();
        }
    }

    /**
     * Same contract as pickZipFile but with a Swing chooser limited to directories; any result
     * other than APPROVE_OPTION, including cancel and error, yields empty.
     */
    public static Optional<Path> pickFolder() {
        if (GraphicsEnvironment.isHeadless()) {
            return Optional.empty();
        }
        try {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Import Resource Pack Folder");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int result = chooser.showOpenDialog(null);
            if (result != JFileChooser.APPROVE_OPTION) {
                return Optional.empty();
            }
            return Optional.of(chooser.getSelectedFile().toPath());
        } catch (Exception ex) {
            LOGGER.error("Failed to open folder chooser", ex);
            return Optional.empty();
        }
    }

    /**
     * Convenience overload that refuses packs whose hash is already indexed.
     */
    public static ImportOutcome importZip(Path zipPath, ResourcePackIndex index) {
        return importZip(zipPath, index, false);
    }

    /**
     * Reads the archive through a zip FileSystem, so pack.mcmeta must sit at the archive root; a
     * zip whose pack is nested one folder deep comes back INVALID. The hash covers the zip file
     * itself via ResourcePackStorage.computeFileHash. Copying runs while the zip FileSystem is
     * still open, and any IOException from reading, hashing, copying or saving becomes an ERROR
     * outcome. The index is only touched after storeZip succeeded, so a failed copy adds no entry.
     */
    public static ImportOutcome importZip(Path zipPath, ResourcePackIndex index, boolean allowDuplicate) {
        if (zipPath == null || !Files.exists(zipPath) || !Files.isRegularFile(zipPath)) {
            return ImportOutcome.error("Selected file does not exist.");
        }
        // The cast picks the (Path, ClassLoader) overload; try-with-resources closes the archive
        // on every return, including the early INVALID and DUPLICATE ones.
        try (FileSystem fs = FileSystems.newFileSystem(zipPath, (ClassLoader) null)) {
            Path metaPath = fs.getPath("pack.mcmeta");
            if (!Files.exists(metaPath)) {
                return ImportOutcome.invalid("pack.mcmeta is missing in this pack.");
            }
            ResourcePackStorage.PackMeta meta = ResourcePackStorage.readPackMeta(Files.readString(metaPath, StandardCharsets.UTF_8));
            if (meta == null) {
                return ImportOutcome.invalid("pack.mcmeta is invalid.");
            }
            String hash = ResourcePackStorage.computeFileHash(zipPath);
            // With allowDuplicate true the check is skipped, and a second entry with the same
            // contentHash is added under a new id and a fresh file name.
            if (!allowDuplicate) {
                ResourcePackEntry duplicate = findDuplicate(index, hash);
                if (duplicate != null) {
                    return ImportOutcome.duplicate(duplicate);
                }
            }

            ResourcePackEntry entry = createEntryFromZip(zipPath, meta, hash);
            storeZip(entry, zipPath);
            // The entry is added before saving, so the in-memory index holds it even if
            // ResourcePackIndexIO.save only logs a write failure.
            index.packs.add(entry);
            ResourcePackIndexIO.save(index);
            return ImportOutcome.success(entry);
        } catch (IOException ex) {
            LOGGER.error("Failed to import zip pack {}", zipPath, ex);
            return ImportOutcome.error("Failed to import zip pack.");
        }
    }

    public static ImportOutcome importFolder(Path folderPath, ResourcePackIndex index) {
        return importFolder(folderPath, index, false);
    }

    /**
     * Folder variant: pack.mcmeta must sit directly in the chosen folder. Unlike importZip,
     * validation and hashing run outside the try, so only storeFolder and save failures are turned
     * into ERROR. The hash comes from computeFolderHash over the folder and its mcmeta path.
     */
    public static ImportOutcome importFolder(Path folderPath, ResourcePackIndex index, boolean allowDuplicate) {
        if (folderPath == null || !Files.exists(folderPath) || !Files.isDirectory(folderPath)) {
            return ImportOutcome.error("Selected folder does not exist.");
        }
        Path metaPath = folderPath.resolve("pack.mcmeta");
        if (!Files.exists(metaPath)) {
            return ImportOutcome.invalid("pack.mcmeta is missing in this folder.");
        }
        // readText swallows read errors, so an unreadable pack.mcmeta reaches readPackMeta rather
        // than throwing, and the outcome depends on how readPackMeta treats that text.
        ResourcePackStorage.PackMeta meta = ResourcePackStorage.readPackMeta(readText(metaPath));
        if (meta == null) {
            return ImportOutcome.invalid("pack.mcmeta is invalid.");
        }
        String hash = ResourcePackStorage.computeFolderHash(folderPath, metaPath);
        if (!allowDuplicate) {
            ResourcePackEntry duplicate = findDuplicate(index, hash);
            if (duplicate != null) {
                return ImportOutcome.duplicate(duplicate);
            }
        }

        // The entry is built before copying. storeFolder fills in storedPath, gameFileName,
        // repositoryId and iconPath, so it must run before the entry is added and saved.
        ResourcePackEntry entry = createEntryFromFolder(folderPath, meta, hash);
        try {
            storeFolder(entry, folderPath);
            index.packs.add(entry);
            ResourcePackIndexIO.save(index);
            return ImportOutcome.success(entry);
        } catch (IOException ex) {
            LOGGER.error("Failed to import folder pack {}", folderPath, ex);
            return ImportOutcome.error("Failed to import folder pack.");
        }
    }

    /**
     * Looks only at the direct children of the game's resourcepacks folder and returns how many
     * were newly indexed; invalid, duplicate and failed paths are not counted. Because
     * importExistingPath saves after every success, the index file is written once per imported
     * pack. Returns 0 when the folder is absent or cannot be listed.
     */
    public static int importExistingFromDefault(ResourcePackIndex index) {
        Path defaultDir = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
        if (!Files.exists(defaultDir) || !Files.isDirectory(defaultDir)) {
            return 0;
        }
        int imported = 0;
        try (Stream<Path> stream = Files.list(defaultDir)) {
            // Collecting to a list reads the whole directory listing before any import runs.
            List<Path> paths = stream.toList();
            for (Path path : paths) {
                ImportOutcome outcome = importExistingPath(path, index);
                // Only SUCCESS counts; a pack whose contentHash already matches an entry comes
                // back as DUPLICATE and is not added again.
                if (outcome.type == ImportOutcome.Type.SUCCESS) {
                    imported++;
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to import existing packs", ex);
        }
        return imported;
    }

    /**
     * Returns an empty string instead of throwing when the file cannot be read.
     */
    private static String readText(Path path) {
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Builds an unsaved, disabled, unpinned entry with a random UUID id and order -1. The display
     * name is the source file name without its last extension, e.g. MyPack.v2.zip gives MyPack.v2.
     * storedPath, gameFileName, repositoryId and iconPath are left for storeZip.
     */
    private static ResourcePackEntry createEntryFromZip(Path zipPath, ResourcePackStorage.PackMeta meta, String hash) {
        ResourcePackEntry entry = new ResourcePackEntry();
        entry.id = UUID.randomUUID().toString();
        entry.name = stripExtension(zipPath.getFileName().toString());
        entry.description = meta.description;
        entry.sourceType = "zip";
        entry.packFormat = meta.packFormat;
        entry.minecraftVersionCompatibility = ResourcePackStorage.resolveCompatibility(meta.minFormat, meta.maxFormat);
        entry.contentHash = hash;
        entry.addedAt = System.currentTimeMillis();
        entry.lastUsedAt = 0L;
        entry.enabled = false;
        entry.pinned = false;
        entry.order = -1;
        entry.gameFileName = null;
        return entry;
    }

    /**
     * Same defaults as createEntryFromZip, but the name is the folder name unchanged and
     * sourceType is folder.
     */
    private static ResourcePackEntry createEntryFromFolder(Path folderPath, ResourcePackStorage.PackMeta meta, String hash) {
        ResourcePackEntry entry = new ResourcePackEntry();
        entry.id = UUID.randomUUID().toString();
        entry.name = folderPath.getFileName().toString();
        entry.description = meta.description;
        entry.sourceType = "folder";
        entry.packFormat = meta.packFormat;
        entry.minecraftVersionCompatibility = ResourcePackStorage.resolveCompatibility(meta.minFormat, meta.maxFormat);
        entry.contentHash = hash;
        entry.addedAt = System.currentTimeMillis();
        entry.lastUsedAt = 0L;
        entry.enabled = false;
        entry.pinned = false;
        entry.order = -1;
        entry.gameFileName = null;
        return entry;
    }

    private static void storeZip(ResourcePackEntry entry, Path zipPath) throws IOException {
        // The copy goes into the game's resourcepacks folder, the same folder
        // importExistingFromDefault and ResourcePackIndexIO.syncWithDefaultDir scan.
        Path packsDir = ResourcePackIndexIO.getPacksDir();
        Files.createDirectories(packsDir);

        String baseName = stripExtension(zipPath.getFileName().toString());
        // Picks a name not already taken, so a same-named import does not land on an existing
        // pack: importing Faithful.zip when Faithful.zip exists stores Faithful_1.zip.
        String fileName = findAvailableName(packsDir, baseName, ".zip");
        Path targetZip = packsDir.resolve(fileName);

        Files.copy(zipPath, targetZip, StandardCopyOption.REPLACE_EXISTING);
        entry.storedPath = targetZip.toString();
        entry.gameFileName = targetZip.getFileName().toString();
        // The file/ prefix matches the id form that ResourcePackIndexIO.syncBuiltInPacks skips
        // when collecting built-in packs.
        entry.repositoryId = "file/" + entry.gameFileName;
        // The icon is read from inside the archive, marked by the "zip:" prefix.
        entry.iconPath = "zip:" + targetZip;
    }

    /**
     * The walk includes the root itself, whose relative path is empty and resolves to
     * targetFolder. An error on any file throws, so the import fails rather than succeed with a
     * partial copy. The icon is only set if pack.png made it across.
     */
    private static void storeFolder(ResourcePackEntry entry, Path folderPath) throws IOException {
        Path packsDir = ResourcePackIndexIO.getPacksDir();
        Files.createDirectories(packsDir);
        // An empty extension makes findAvailableName compare bare folder names, e.g. Faithful and
        // then Faithful_1.
        String folderName = findAvailableName(packsDir, folderPath.getFileName().toString(), "");
        Path targetFolder = packsDir.resolve(folderName);
        Files.createDirectories(targetFolder);
        try (Stream<Path> walk = Files.walk(folderPath)) {
            walk.forEach(source -> {
                try {
                    // Mirrors each walked path under targetFolder, e.g. source/textures/a.png
                    // becomes targetFolder/textures/a.png.
                    Path relative = folderPath.relativize(source);
                    Path target = targetFolder.resolve(relative.toString());
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else {
                        // Files.walk visits a directory before its contents, so the parent
                        // normally exists already and this call then changes nothing.
                        Files.createDirectories(target.getParent());
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException ex) {
                    // A lambda passed to forEach cannot throw checked exceptions, so the
                    // IOException is wrapped here and unwrapped in the catch below.
                    throw new UncheckedIOException(ex);
                }
            });
        } catch (UncheckedIOException ex) {
            // A file that cannot be copied fails the import, which then reports the error.
            throw ex.getCause();
        }
        entry.storedPath = targetFolder.toString();
        entry.gameFileName = targetFolder.getFileName().toString();
        entry.repositoryId = "file/" + entry.gameFileName;
        Path icon = targetFolder.resolve("pack.png");
        entry.iconPath = Files.exists(icon) ? icon.toString() : null;
    }

    /**
     * Cuts at the last dot only when it is not the first character, so .hidden stays whole and a
     * name without a dot is returned unchanged.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Tries baseName plus extension, then baseName_1, baseName_2 and so on until no file or folder
     * of that name exists in packsDir; a blank base name becomes pack.
     */
    private static String findAvailableName(Path packsDir, String baseName, String extension) {
        String safeBase = baseName.isBlank() ? "pack" : baseName;
        String candidate = safeBase + extension;
        int index = 1;
        while (Files.exists(packsDir.resolve(candidate))) {
            candidate = safeBase + "_" + index + extension;
            index++;
        }
        return candidate;
    }

    /**
     * Linear scan returning the first entry with an equal contentHash. A null hash matches
     * nothing, and entries whose contentHash is null are not matched because equals(null) is
     * false.
     */
    private static ResourcePackEntry findDuplicate(ResourcePackIndex index, String hash) {
        if (hash == null) {
            return null;
        }
        for (ResourcePackEntry entry : index.packs) {
            if (hash.equals(entry.contentHash)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Indexes a pack in place without copying it, because it already lives in the packs folder;
     * the entry comes fully built from ResourcePackStorage.readEntryFromPackPath. Any exception,
     * not only IOException, becomes an ERROR outcome, so one bad pack does not stop
     * importExistingFromDefault's loop.
     */
    private static ImportOutcome importExistingPath(Path path, ResourcePackIndex index) {
        try {
            ResourcePackEntry entry = ResourcePackStorage.readEntryFromPackPath(path);
            if (entry == null) {
                return ImportOutcome.invalid("pack.mcmeta is missing or invalid.");
            }
            ResourcePackEntry duplicate = findDuplicate(index, entry.contentHash);
            if (duplicate != null) {
                return ImportOutcome.duplicate(duplicate);
            }
            index.packs.add(entry);
            ResourcePackIndexIO.save(index);
            return ImportOutcome.success(entry);
        } catch (Exception ex) {
            LOGGER.error("Failed to import existing pack {}", path, ex);
            return ImportOutcome.error("Failed to import existing pack.");
        }
    }

    /**
     * Result of one import attempt: entry is set only for SUCCESS, duplicate only for DUPLICATE,
     * and message is null only for SUCCESS. Instances come from the four factories because the
     * constructor is private.
     */
    public static class ImportOutcome {
        public enum Type {
            SUCCESS,
            INVALID,
            DUPLICATE,
            ERROR
        }

        public final Type type;
        public final ResourcePackEntry entry;
        public final ResourcePackEntry duplicate;
        public final String message;

        private ImportOutcome(Type type, ResourcePackEntry entry, ResourcePackEntry duplicate, String message) {
            this.type = type;
            this.entry = entry;
            this.duplicate = duplicate;
            this.message = message;
        }

        public static ImportOutcome success(ResourcePackEntry entry) {
            return new ImportOutcome(Type.SUCCESS, entry, null, null);
        }

        public static ImportOutcome invalid(String message) {
            return new ImportOutcome(Type.INVALID, null, null, message);
        }

        public static ImportOutcome duplicate(ResourcePackEntry duplicate) {
            return new ImportOutcome(Type.DUPLICATE, null, duplicate, "This pack already exists.");
        }

        public static ImportOutcome error(String message) {
            return new ImportOutcome(Type.ERROR, null, null, message);
        }
    }
}
