/*
 * Checks the pack rules on their own, with a game loaded through NeoForge in a fresh temp folder
 * before each test. Covers parsing pack.mcmeta and judging its formats, syncing a stored index
 * with the packs folder, migrating a legacy index and its pins, and rebuilding an unreadable
 * index. It also covers how imports refuse broken packs and handle duplicates, and how pack icons
 * are found and cached. The storage, index, import and icon classes are called directly, not
 * through a screen.
 */
package net.teltelio.resourcepackmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.teltelio.resourcepackmenu.client.PackIconCache;
import net.teltelio.resourcepackmenu.pack.ResourcePackEntry;
import net.teltelio.resourcepackmenu.pack.ResourcePackFavoritesIO;
import net.teltelio.resourcepackmenu.pack.ResourcePackImportService;
import net.teltelio.resourcepackmenu.pack.ResourcePackImportService.ImportOutcome;
import net.teltelio.resourcepackmenu.pack.ResourcePackIndex;
import net.teltelio.resourcepackmenu.pack.ResourcePackIndexIO;
import net.teltelio.resourcepackmenu.pack.ResourcePackStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the manager's jobs rest on; the game's client pack format is 88. */
class PackRulesTest {
    @TempDir
    Path dir;
    TestGame game;

    @BeforeEach
    void start() throws Exception {
        game = new TestGame(dir, "neoforge");
    }

    /**
     * Builds an index entry as if saved earlier: name and gameFileName are the same, storedPath is
     * the path's text, and every other field keeps its default.
     */
    private static ResourcePackEntry stored(String id, String gameFileName, Path storedPath) {
        ResourcePackEntry entry = new ResourcePackEntry();
        entry.id = id;
        entry.name = gameFileName;
        entry.gameFileName = gameFileName;
        entry.storedPath = storedPath.toString();
        return entry;
    }

    @Test
    void packMetaIsReadAndItsFormatsJudged() {
        // readPackMeta gives null for text that is not JSON, for JSON with no pack object, and for
        // a pack object without pack_format.
        assertNull(ResourcePackStorage.readPackMeta("not json"));
        assertNull(ResourcePackStorage.readPackMeta("{\"other\":{}}"));
        assertNull(ResourcePackStorage.readPackMeta("{\"pack\":{\"description\":\"no format\"}}"));

        // A lone pack_format is both ends of the range, here 80 to 80.
        ResourcePackStorage.PackMeta single = ResourcePackStorage.readPackMeta(TestGame.meta("\"pack_format\":80"));
        assertEquals(80, single.minFormat);
        assertEquals(80, single.maxFormat);
        ResourcePackStorage.PackMeta range = ResourcePackStorage.readPackMeta(
                "{\"pack\":{\"pack_format\":80,\"max_format\":90,\"description\":{\"text\":\"Soft \",\"extra\":[\"light\"]}}}");
        assertEquals(80, range.minFormat);
        assertEquals(90, range.maxFormat);
        assertEquals("Soft light", range.description);
        // A description object with no text or extra parts is kept as its JSON text.
        assertEquals("{\"score\":1}", ResourcePackStorage.readPackMeta(
                "{\"pack\":{\"pack_format\":1,\"description\":{\"score\":1}}}").description);

        // With a single format, 88 equals the client's and passes, 87 is accepted as older and 89
        // is refused. With ranges, 80..90 contains 88, 70..87 lies below it and 89..95 lies above
        // it.
        assertEquals("Compatible", ResourcePackStorage.resolveCompatibility(88));
        assertEquals("Compatible (older format)", ResourcePackStorage.resolveCompatibility(87));
        assertEquals("Not compatible", ResourcePackStorage.resolveCompatibility(89));
        assertEquals("Compatible", ResourcePackStorage.resolveCompatibility(80, 90));
        assertEquals("Compatible (older format)", ResourcePackStorage.resolveCompatibility(70, 87));
        assertEquals("Not compatible", ResourcePackStorage.resolveCompatibility(89, 95));
    }

    @Test
    void syncDropsRemovedFilesAndCarriesUserStateOver() throws Exception {
        TestGame.folderPack(game.packs(), "Kept", TestGame.meta("\"pack_format\":88"), false);
        ResourcePackIndex index = new ResourcePackIndex();
        // Gone.zip is indexed but has no file, so the sync drops it.
        index.packs.add(stored("gone", "Gone.zip", game.packs().resolve("Gone.zip")));
        // The same pack indexed under an older path keeps its id, place and last use.
        ResourcePackEntry moved = stored("kept-id", "Kept", dir.resolve("elsewhere/Kept"));
        moved.enabled = true;
        moved.order = 3;
        moved.lastUsedAt = 42L;
        index.packs.add(moved);

        ResourcePackIndexIO.syncWithDefaultDir(index);
        // Two entries remain: Gone is dropped, Kept is matched, and the built-in Programmer Art is
        // added.
        assertEquals(2, index.packs.size());
        ResourcePackEntry kept = index.packs.stream().filter(entry -> "Kept".equals(entry.gameFileName)).findFirst().orElseThrow();
        // The stored path differs from the folder's real place, so the match cannot rest on the
        // path.
        assertEquals("kept-id", kept.id);
        assertTrue(kept.enabled);
        assertEquals(3, kept.order);
        assertEquals(42L, kept.lastUsedAt);
        assertEquals(game.packs().resolve("Kept").toString(), kept.storedPath);
        assertTrue(index.packs.stream().anyMatch(entry -> "builtin:programmer_art".equals(entry.id)));
    }

    @Test
    void legacyIndexAndItsPinsAreMigrated() throws Exception {
        Path legacy = Files.createDirectories(dir.resolve("config/saveme/resourcepacks")).resolve("resourcepacks_index.json");
        // The legacy index marks its one pack pinned.
        Files.writeString(legacy, "{\"packs\":[{\"id\":\"old-id\",\"name\":\"Old\",\"gameFileName\":\"Old\",\"pinned\":true}]}");

        // Migration keeps the old id and the pin, writes the pin into the favourites file, and
        // leaves the legacy file where it was.
        ResourcePackIndex index = ResourcePackIndexIO.loadOrCreate();
        assertEquals("old-id", index.packs.get(0).id);
        assertTrue(index.packs.get(0).pinned);
        assertTrue(Files.readString(ResourcePackFavoritesIO.getFavoritesPath()).contains("old-id"));
        assertTrue(Files.exists(legacy));
    }

    @Test
    void unreadableIndexIsRebuiltFromTheFolder() throws Exception {
        TestGame.folderPack(game.packs(), "Found", TestGame.meta("\"pack_format\":88"), false);
        Files.createDirectories(ResourcePackIndexIO.getBaseDir());
        // "{{{" cannot be parsed, so loadOrCreate builds the index from the packs folder plus the
        // built-in pack instead of failing.
        Files.writeString(ResourcePackIndexIO.getIndexPath(), "{{{");

        ResourcePackIndex index = ResourcePackIndexIO.loadOrCreate();
        assertTrue(index.packs.stream().anyMatch(entry -> "Found".equals(entry.name)));
        assertTrue(index.packs.stream().anyMatch(entry -> "builtin:programmer_art".equals(entry.id)));
    }

    @Test
    void importsRefuseBrokenPacksAndSpotDuplicates() throws Exception {
        Path source = Files.createDirectories(dir.resolve("downloads"));
        ResourcePackIndex index = new ResourcePackIndex();
        Path noMeta = TestGame.zipPack(source, "NoMeta.zip", null, true);
        // Refusals come back as outcomes with a message or an ERROR type rather than as
        // exceptions. Here they cover a zip without pack.mcmeta, a folder whose pack object has no
        // format, and a zip that does not exist.
        assertEquals("pack.mcmeta is missing in this pack.", ResourcePackImportService.importZip(noMeta, index).message);
        Path invalid = TestGame.folderPack(source, "Invalid", "{\"pack\":{}}", false);
        assertEquals("pack.mcmeta is invalid.", ResourcePackImportService.importFolder(invalid, index).message);
        assertEquals(ImportOutcome.Type.ERROR, ResourcePackImportService.importZip(source.resolve("absent.zip"), index).type);

        Path zip = TestGame.zipPack(source, "Pack.zip", TestGame.meta("\"pack_format\":80,\"max_format\":90"), false);
        ImportOutcome first = ResourcePackImportService.importZip(zip, index);
        // Formats 80..90 include 88, and the repository id is file/ followed by the zip's name.
        assertEquals("Compatible", first.entry.minecraftVersionCompatibility);
        assertEquals("file/Pack.zip", first.entry.repositoryId);
        // The first import is now in the index, so the same zip comes back as DUPLICATE pointing
        // to that same entry object. Passing true imports it anyway under the next free name,
        // Pack_1.zip.
        ImportOutcome again = ResourcePackImportService.importZip(zip, index);
        assertEquals(ImportOutcome.Type.DUPLICATE, again.type);
        assertSame(first.entry, again.duplicate);
        assertEquals("file/Pack_1.zip", ResourcePackImportService.importZip(zip, index, true).entry.repositoryId);
    }

    @Test
    void iconsComeFromTheFolderTheZipOrTheRepositoryAndMissesAreKept() throws Exception {
        PackIconCache icons = new PackIconCache();
        Path folder = TestGame.folderPack(game.packs(), "Folder", TestGame.meta("\"pack_format\":88"), true);
        Path zip = TestGame.zipPack(game.packs(), "Zip.zip", TestGame.meta("\"pack_format\":88"), true);
        // Both the folder's pack.png and the pack.png inside the zip end up as registered
        // textures.
        Identifier folderIcon = icons.getIcon(ResourcePackStorage.readEntryFromPackPath(folder));
        Identifier zipIcon = icons.getIcon(ResourcePackStorage.readEntryFromPackPath(zip));
        assertNotNull(game.minecraft.getTextureManager().getTexture(folderIcon));
        assertNotNull(game.minecraft.getTextureManager().getTexture(zipIcon));

        // Without an icon path, the live pack in the game's repository is asked.
        TestGame.folderPack(game.packs(), "My Pack!", TestGame.meta("\"pack_format\":88"), true);
        // The reload lets the repository see the new folder; the expected identifier is compared
        // exactly as written.
        game.minecraft.getResourcePackRepository().reload();
        ResourcePackEntry repositoryOnly = new ResourcePackEntry();
        repositoryOnly.gameFileName = "My Pack!";
        assertEquals(Identifier.fromNamespaceAndPath("resource_pack_menu", "pack_icon/file/_4d_y_20__50_ack_21_"), icons.getIcon(repositoryOnly));

        Path bare = TestGame.folderPack(game.packs(), "Bare", TestGame.meta("\"pack_format\":88"), false);
        ResourcePackEntry bareEntry = ResourcePackStorage.readEntryFromPackPath(bare);
        assertNull(icons.getIcon(bareEntry));
        Files.write(bare.resolve("pack.png"), TestGame.png());
        bareEntry.iconPath = bare.resolve("pack.png").toString();
        // The same cache still answers null after the icon appears because it kept the first miss;
        // a new cache reads the file.
        assertNull(icons.getIcon(bareEntry));
        assertNotNull(new PackIconCache().getIcon(bareEntry));
    }
}
