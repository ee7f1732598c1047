/*
 * Builds a game over a given folder with the mod loaded by Fabric, Forge or NeoForge. Some helpers
 * write pack folders and zips with chosen pack.mcmeta text and icons; others find things on the
 * current screen and act on them. Finding works on a newly drawn frame, taken with the pointer at
 * 0,0, by matching drawn text or widget labels; acting sends mouse events straight to the screen.
 * Reading columns rests on fixed layout numbers, so a change to the manager's layout has to be
 * mirrored in column.
 */
package net.teltelio.resourcepackmenu;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.packs.repository.Pack;

/**
 * The stand-in game on a temporary folder with the mod loaded as the given loader loads it, driven
 * as a player drives it: each input follows a drawn frame, and the game's queued work runs after.
 */
final class TestGame {
    final Path dir;
    final Minecraft minecraft;

    TestGame(Path dir, String loader) throws Exception {
        this.dir = dir;
        // The packs folder is made before the game is built, and Programmer Art is the game's only
        // built-in pack.
        Files.createDirectories(packs());
        minecraft = new Minecraft(dir.toFile(), List.of(Pack.builtIn("programmer_art", "Programmer Art", "Classic")));
        // Any loader name other than fabric or forge loads NeoForge.
        switch (loader) {
            case "fabric" -> FabricLoader.launchClient(minecraft);
            case "forge" -> net.minecraftforge.fml.ModLoader.load(minecraft, ResourcePackMenuForge.class,
                    net.teltelio.resourcepackmenu.forge.ResourcePackClientEvents.class);
            default -> net.neoforged.fml.ModLoader.load(minecraft, ResourcePackMenuNeoForge.class,
                    net.teltelio.resourcepackmenu.neoforge.ResourcePackClientEvents.class);
        }
    }

    Path packs() {
        return dir.resolve("resourcepacks");
    }

    static String meta(String formats) {
        // Formats are pasted in as JSON members, so meta("\"pack_format\":88") gives
        // {"pack":{"pack_format":88,"description":"d"}}.
        return "{\"pack\":{" + formats + ",\"description\":\"d\"}}";
    }

    static Path folderPack(Path parent, String name, String mcmeta, boolean icon) throws IOException {
        Path folder = Files.createDirectories(parent.resolve(name));
        // A null mcmeta leaves the pack without pack.mcmeta, as the broken-pack tests need.
        if (mcmeta != null) {
            Files.writeString(folder.resolve("pack.mcmeta"), mcmeta);
        }
        if (icon) {
            Files.write(folder.resolve("pack.png"), png());
        }
        return folder;
    }

    static Path zipPack(Path parent, String name, String mcmeta, boolean icon) throws IOException {
        Path zip = parent.resolve(name);
        // The stream is closed before returning so the zip is complete on disk; the parent folder
        // must already exist.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            if (mcmeta != null) {
                put(out, "pack.mcmeta", mcmeta.getBytes(StandardCharsets.UTF_8));
            }
            if (icon) {
                put(out, "pack.png", png());
            }
        }
        return zip;
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    Screen screen() {
        return minecraft.gui.screen();
    }

    void show(Screen screen) {
        minecraft.gui.setScreen(screen);
        // Queued work is run so that anything started while the screen opened is done before the
        // caller looks at it.
        minecraft.runTasksUntilIdle();
    }

    /** Shows the title screen and clicks the mod's button on it. */
    void openManager() {
        show(new TitleScreen());
        press("RP Menu");
    }

    List<GuiGraphicsExtractor.Drawn> frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Every call draws afresh, so results track the screen as it is now.
        screen().extractRenderState(graphics, 0, 0, 0.0F);
        return graphics.drawn();
    }

    List<String> texts() {
        return frame().stream().filter(drawn -> drawn.kind().equals("text")).map(GuiGraphicsExtractor.Drawn::text).toList();
    }

    /** Pack names in the visible rows of the left (saved) or right (active) column, top first. */
    List<String> column(boolean left) {
        // A text counts as a row name when it is drawn at x 61 (left) or 272 (right) and its y is
        // 66 plus a multiple of 44, for example 66 or 110 but not 70.
        int nameX = left ? 61 : 272;
        return frame().stream()
                .filter(drawn -> drawn.kind().equals("text") && drawn.x() == nameX && (drawn.y() - 66) % 44 == 0)
                .map(GuiGraphicsExtractor.Drawn::text).toList();
    }

    GuiGraphicsExtractor.Drawn drawnText(String text) {
        // Only the first drawn item with exactly that text is returned.
        return frame().stream().filter(drawn -> text.equals(drawn.text())).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + text));
    }

    AbstractWidget widget(String label) {
        AbstractWidget found = screen().children().stream()
                .filter(widget -> widget.getMessage().getString().equals(label)
                        || widget.getTooltip() != null && widget.getTooltip().message().getString().equals(label))
                .findFirst().orElse(null);
        assertNotNull(found, "no widget " + label);
        return found;
    }

    void press(String label) {
        AbstractWidget widget = widget(label);
        // Clicks the centre by integer division: a 20x20 button at 317,108 is clicked at 327,118.
        click(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
    }

    void click(int x, int y) {
        // The returned frame is dropped; what matters is that it is drawn before the click.
        frame();
        Screen screen = screen();
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, 0));
        minecraft.runTasksUntilIdle();
    }

    /** Drags the named pack's row to the given point. */
    void drag(String pack, int toX, int toY) {
        // drawnText already draws a frame, and the press lands on the position where the name text
        // was drawn.
        GuiGraphicsExtractor.Drawn from = drawnText(pack);
        Screen screen = screen();
        screen.mouseClicked(new MouseButtonEvent(from.x(), from.y(), 0), false);
        // A single drag event carries the deltas from that position, then the release comes at the
        // target.
        screen.mouseDragged(new MouseButtonEvent(toX, toY, 0), toX - from.x(), toY - from.y());
        screen.mouseReleased(new MouseButtonEvent(toX, toY, 0));
        minecraft.runTasksUntilIdle();
    }

    /** A blank 2x3 pack icon. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
