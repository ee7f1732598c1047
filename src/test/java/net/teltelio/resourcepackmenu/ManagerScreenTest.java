/*
 * Drives the pack manager through the NeoForge and Forge entry points with TestGame's clicks and
 * drags, then checks both what is drawn and what is written to disk. Covers listing installed and
 * selected packs, moving rows between the left (inactive) and right (active) columns, pins and
 * filters, and Reset and Back. It also covers Apply with its reload and its failure path, imports
 * by file drop, and the Open Pack Folder button.
 */
package net.teltelio.resourcepackmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.teltelio.resourcepackmenu.pack.ResourcePackEntry;
import net.teltelio.resourcepackmenu.pack.ResourcePackIndex;
import net.teltelio.resourcepackmenu.pack.ResourcePackIndexIO;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The manager's jobs, through each of the two manager screens as its loader opens it. */
class ManagerScreenTest {
    /**
     * Format 88 matches the client's pack format, so packs written with this meta count as
     * compatible.
     */
    private static final String CURRENT = TestGame.meta("\"pack_format\":88");

    @TempDir
    Path dir;

    private TestGame gameWithPacks(String loader, String... folders) throws Exception {
        for (String folder : folders) {
            TestGame.folderPack(dir.resolve("resourcepacks"), folder, CURRENT, false);
        }
        return new TestGame(dir, loader);
    }

    private static ResourcePackIndex savedIndex() throws Exception {
        // Read from disk rather than from the screen, so these checks see only what the manager
        // actually saved.
        return new Gson().fromJson(Files.readString(ResourcePackIndexIO.getIndexPath()), ResourcePackIndex.class);
    }

    private static ResourcePackEntry entry(ResourcePackIndex index, String name) {
        return index.packs.stream().filter(pack -> name.equals(pack.name)).findFirst().orElseThrow();
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void openingListsThePacksAndTheGamesSelectionOnce(String loader) throws Exception {
        // The packs folder does not exist yet at this point, and zipPack needs its parent in
        // place.
        TestGame.zipPack(Files.createDirectories(dir.resolve("resourcepacks")), "Beta.zip", CURRENT, false);
        TestGame game = gameWithPacks(loader, "Alpha", "Gamma");
        // The right column lists the selection last-first without vanilla: vanilla, file/Gamma,
        // programmer_art is shown as Programmer Art over Gamma.
        game.minecraft.getResourcePackRepository().setSelected(List.of("vanilla", "file/Gamma", "programmer_art"));

        game.openManager();
        assertEquals(List.of("Alpha", "Beta"), game.column(true));
        assertEquals(List.of("Programmer Art", "Gamma"), game.column(false));
        assertTrue(savedIndex().firstRunCompleted);
        game.press("Back");
        game.openManager();
        // Four entries (three pack files and the built-in Programmer Art) after a second opening,
        // so reopening does not add the entries again.
        assertEquals(4, savedIndex().packs.size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void draggingActivatesReordersAndDeactivates(String loader) throws Exception {
        TestGame game = gameWithPacks(loader, "Alpha", "Beta");
        game.openManager();
        // x 300 lies in the right column and x 100 in the left; releasing a row over a column
        // moves the pack into that list.
        game.drag("Alpha", 300, 100);
        assertEquals(List.of("Alpha"), game.column(false));
        // The upper half of the first row inserts above it.
        game.drag("Beta", 300, 70);
        assertEquals(List.of("Beta", "Alpha"), game.column(false));
        game.drag("Alpha", 300, 70);
        assertEquals(List.of("Alpha", "Beta"), game.column(false));
        // Moving Beta back leaves it in the left column next to Programmer Art, which was never
        // activated.
        game.drag("Beta", 100, 100);
        assertEquals(List.of("Alpha"), game.column(false));
        assertEquals(List.of("Beta", "Programmer Art"), game.column(true));
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void pinsAreSavedAtOnceAndFilterTheList(String loader) throws Exception {
        TestGame game = gameWithPacks(loader, "Alpha", "Beta");
        game.openManager();
        int betaY = game.drawnText("Beta").y();
        // The point x 180, 14 px below Beta's name, is where this test expects the row's pin
        // control; favorites.json is checked straight after the click, before Back or Apply.
        game.click(180, betaY + 14);
        assertTrue(Files.readString(ResourcePackIndexIO.getBaseDir().resolve("favorites.json")).contains("\"Beta\""));
        game.press("Back");
        game.openManager();
        // After reopening, the pinned Beta sorts above the unpinned packs.
        assertEquals(List.of("Beta", "Alpha", "Programmer Art"), game.column(true));

        // The button toggles: the first press keeps only pinned packs, and the second restores all
        // three.
        game.press("My Favorite");
        assertEquals(List.of("Beta"), game.column(true));
        game.press("My Favorite");
        assertEquals(3, game.column(true).size());
        // The "All Packs" header switches the left column to the active filter and back.
        game.click(30, 38);
        // Empty because nothing in this game was activated.
        assertEquals(List.of(), game.column(true));
        game.click(30, 38);
        assertEquals(3, game.column(true).size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void resetAndBackLeaveTheGameAsItWas(String loader) throws Exception {
        TestGame game = gameWithPacks(loader, "Alpha");
        game.minecraft.getResourcePackRepository().setSelected(List.of("vanilla", "file/Alpha"));
        Screen title = new TitleScreen();
        game.show(title);
        game.press("RP Menu");
        game.press("Reset to Default");
        // Reset only empties the manager's right column; the game's selection stays vanilla plus
        // Alpha until Apply, as checked after Back.
        assertEquals(List.of(), game.column(false));
        // The link dialog returns to the manager with the edit kept.
        game.press("Join Discord");
        assertInstanceOf(ConfirmScreen.class, game.screen());
        game.press("gui.no");
        assertEquals(List.of(), game.column(false));

        game.press("Back");
        assertEquals(title, game.screen());
        assertEquals(List.of("vanilla", "file/Alpha"), game.minecraft.getResourcePackRepository().getSelectedIds());
        game.press("RP Menu");
        // Reopening rebuilds the right column from the game's selection, so the discarded reset
        // leaves no trace.
        assertEquals(List.of("Alpha"), game.column(false));
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void applySelectsThePacksAndReloads(String loader) throws Exception {
        TestGame game = gameWithPacks(loader, "Alpha");
        // Format 99 is above the client's 88, so Beta is incompatible yet can still be applied.
        // The reload lets the repository see this pack, which was written after the game was
        // built.
        TestGame.folderPack(game.packs(), "Beta", TestGame.meta("\"pack_format\":99"), false);
        game.minecraft.getResourcePackRepository().reload();
        Screen title = new TitleScreen();
        game.show(title);
        game.press("RP Menu");
        game.drag("Alpha", 300, 100);
        game.drag("Beta", 300, 70);
        game.press("Apply");

        assertEquals(title, game.screen());
        // The right column read Beta over Alpha, which gives this order once reversed behind
        // vanilla.
        List<String> selected = List.of("vanilla", "file/Alpha", "file/Beta");
        assertEquals(selected, game.minecraft.getResourcePackRepository().getSelectedIds());
        // options.txt records the selection and, on a separate line, which applied packs are
        // incompatible.
        assertEquals(List.of("resourcePacks:[\"vanilla\",\"file/Alpha\",\"file/Beta\"]", "incompatibleResourcePacks:[\"file/Beta\"]"),
                Files.readAllLines(dir.resolve("options.txt")));
        assertTrue(entry(savedIndex(), "Alpha").lastUsedAt > 0);
        SystemToast toast = game.minecraft.gui.toastManager().toasts().get(0);
        assertEquals("Resource Packs: Applied successfully", toast.title() + ": " + toast.message());

        // A pack broken since the last scan makes the reload fail: the packs are reset.
        game.press("RP Menu");
        // Alpha's pack.mcmeta is overwritten with non-JSON after the manager has opened, so the
        // manager still lists Alpha while the game's reload fails.
        Files.writeString(game.packs().resolve("Alpha/pack.mcmeta"), "broken");
        game.press("Apply");
        assertTrue(game.texts().contains("Reload failed; packs were reset."));
        assertEquals(List.of("vanilla"), game.minecraft.getResourcePackRepository().getSelectedIds());
        assertEquals("resourcePacks:[\"vanilla\"]", Files.readAllLines(dir.resolve("options.txt")).get(0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void droppedPacksAreCopiedInUnderFreeNames(String loader) throws Exception {
        TestGame game = gameWithPacks(loader, "Alpha");
        Path source = Files.createDirectories(dir.resolve("downloads"));
        Path folder = TestGame.folderPack(source, "Alpha", CURRENT, false);
        Path zip = TestGame.zipPack(source, "Zed.zip", CURRENT, false);
        Path noMeta = TestGame.folderPack(source, "Broken", null, false);
        Path text = Files.writeString(source.resolve("notes.txt"), "not a pack");
        game.openManager();

        // The drop is sent straight to the screen, so queued work is run by hand before the
        // results are checked.
        game.screen().onFilesDrop(List.of(folder, zip, noMeta, text));
        game.minecraft.runTasksUntilIdle();
        assertTrue(game.texts().contains("Imported 2 pack(s)."));
        // An Alpha already sits in the packs folder, so the dropped one is copied as Alpha_1. The
        // folder without pack.mcmeta and the text file are refused, which gives a count of 2.
        assertTrue(Files.exists(game.packs().resolve("Alpha_1/pack.mcmeta")));
        assertTrue(Files.exists(game.packs().resolve("Zed.zip")));
        assertFalse(Files.exists(game.packs().resolve("Broken")));
        assertFalse(Files.exists(game.packs().resolve("notes.txt")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "forge"})
    void openPackFolderStartsTheDesktopsOpener(String loader) throws Exception {
        // The tests run with PATH holding only this folder (see mod/pom.xml).
        Path bin = Files.createDirectories(Path.of(System.getenv("PATH")));
        Path log = dir.resolve("opened.txt");
        // A shell script named xdg-open writes its first argument to opened.txt, and it is made
        // executable so the process can start.
        Path opener = Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" > '" + log + "'\n");
        Files.setPosixFilePermissions(opener, PosixFilePermissions.fromString("rwxr-xr-x"));
        TestGame game = gameWithPacks(loader);
        game.openManager();
        try {
            game.press("Open Pack Folder");
            // The opener is not waited on, so the log is polled until it has content, for at most
            // 500 × 10 ms = 5 s.
            for (int i = 0; i < 500 && !(Files.exists(log) && Files.size(log) > 0); i++) {
                Thread.sleep(10);
            }
            assertEquals(game.packs().toAbsolutePath().toString(), Files.readString(log).trim());
        } finally {
            Files.delete(opener);
        }
        game.press("Open Pack Folder");
        assertTrue(game.texts().contains("Failed to open default resourcepacks folder."));
    }
}
