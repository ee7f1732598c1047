// Example host: does the part of the game and its loader that starts this mod on the stand-in
// game, then reads a player's input from standard input and prints what the screen shows.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.teltelio.resourcepackmenu.ResourcePackMenuForge;
import net.teltelio.resourcepackmenu.ResourcePackMenuNeoForge;

/**
 * Turns text commands into input for the game built in main: each line goes to run, which sends
 * mouse events to the current screen or switches screens, and settleAndPrint then lets queued work
 * finish and prints the screen, its widgets and any new toasts.
 */
public final class ExampleHost {
    private final Minecraft minecraft;
    /**
     * Last pointer position, set by press and by drag. Release sends it with the button-up event,
     * and settleAndPrint uses it as the hover point, so a tooltip printed after a command belongs
     * to where the pointer was left.
     */
    private int mouseX;
    private int mouseY;

    private ExampleHost(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless there are exactly two arguments and the first is one of the
        // three loader names, so the switch below can treat every other value as neoforge.
        if (args.length != 2 || !List.of("fabric", "forge", "neoforge").contains(args[0])) {
            System.err.println("usage: ExampleHost fabric|forge|neoforge GAME_FOLDER");
            System.exit(2);
        }
        Path game = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(game.resolve("resourcepacks"));
        Minecraft minecraft = new Minecraft(game.toFile(), List.of(
                Pack.builtIn("programmer_art", "Programmer Art", "The classic look of Minecraft"),
                Pack.builtIn("high_contrast", "High Contrast", "Enhances the contrast of the menus")));
        switch (args[0]) {
            case "fabric" -> FabricLoader.launchClient(minecraft);
            case "forge" -> net.minecraftforge.fml.ModLoader.load(minecraft, ResourcePackMenuForge.class,
                    net.teltelio.resourcepackmenu.forge.ResourcePackClientEvents.class);
            default -> net.neoforged.fml.ModLoader.load(minecraft, ResourcePackMenuNeoForge.class,
                    net.teltelio.resourcepackmenu.neoforge.ResourcePackClientEvents.class);
        }
        ExampleHost host = new ExampleHost(minecraft);
        minecraft.gui.setScreen(new TitleScreen());
        host.settleAndPrint();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // Trimming first makes a blank line split into a single empty word, which is skipped
            // below without an echo; for example "  click 10 20 " becomes click, 10, 20.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                break;
            }
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Catches unknown commands, missing coordinates, a NumberFormatException from a
            // non-numeric coordinate and the no-screen case; after such an error the screen is not
            // printed again.
            try {
                host.run(words);
            } catch (RuntimeException ex) {
                System.out.println("? " + ex.getMessage()
                        + " (commands: click X Y, drag X1 Y1 X2 Y2, drop PATH..., pause, title, quit)");
                continue;
            }
            host.settleAndPrint();
        }
    }

    private void run(String[] words) {
        // The screen is read once, so a release goes to the same screen object that got the press,
        // even if that press opened another screen.
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "click" -> {
                press(screen, number(words, 1), number(words, 2));
                release(screen);
            }
            case "drag" -> {
                int fromX = number(words, 1);
                int fromY = number(words, 2);
                press(screen, fromX, fromY);
                mouseX = number(words, 3);
                mouseY = number(words, 4);
                // Only one drag event is sent, with deltas measured from the press point; "drag 10
                // 20 50 60" sends it at 50,60 with deltas 40,40.
                screen.mouseDragged(new MouseButtonEvent(mouseX, mouseY, 0), mouseX - fromX, mouseY - fromY);
                release(screen);
            }
            // Every word after drop becomes a path, so a path containing spaces cannot be given,
            // and a bare drop passes an empty list.
            case "drop" -> requireScreen(screen).onFilesDrop(Arrays.stream(words, 1, words.length).map(Path::of).toList());
            case "pause" -> minecraft.gui.setScreen(new PauseScreen());
            case "title" -> minecraft.gui.setScreen(new TitleScreen());
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void press(Screen screen, int x, int y) {
        mouseX = x;
        mouseY = y;
        requireScreen(screen).mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    private void release(Screen screen) {
        // There is no null check here because in both commands press has already thrown for a
        // missing screen before release runs.
        screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, 0));
    }

    private static Screen requireScreen(Screen screen) {
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private static int number(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing coordinates");
        }
        return Integer.parseInt(words[index]);
    }

    /** Runs the main-thread work and waits for the background work, then prints the screen. */
    private void settleAndPrint() {
        // The current screen is read only after this, so a screen switch queued by the last
        // command is what gets printed.
        minecraft.runTasksUntilIdle();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            System.out.println("== no screen (in game) ==");
        } else {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            // Drawn at the stored pointer position with a partial tick of 0, so hover-dependent
            // output matches the last click or drag.
            screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
            System.out.println("== " + screen.getTitle().getString() + " ==");
            for (GuiGraphicsExtractor.Drawn drawn : graphics.drawn()) {
                switch (drawn.kind()) {
                    case "text" -> System.out.printf("  text \"%s\" at %d,%d%n", drawn.text(), drawn.x(), drawn.y());
                    case "tooltip" -> System.out.printf("  tooltip \"%s\" at %d,%d%n", drawn.text(), drawn.x(), drawn.y());
                    // An image is flagged as missing when neither the resource manager nor the
                    // texture manager knows its identifier.
                    case "image" -> System.out.printf("  image %s at %d,%d %dx%d%s%n", drawn.texture(), drawn.x(), drawn.y(),
                            drawn.width(), drawn.height(), exists(drawn.texture()) ? "" : " (missing)");
                    default -> {
                    }
                }
            }
            for (AbstractWidget widget : screen.children()) {
                String label = widget.getMessage().getString();
                // Icon buttons with no message are labelled by their tooltip text, and failing
                // that by their class's simple name.
                if (label.isEmpty() && widget.getTooltip() != null) {
                    label = widget.getTooltip().message().getString();
                }
                System.out.printf("  widget \"%s\" at %d,%d %dx%d%n", label.isEmpty() ? widget.getClass().getSimpleName() : label,
                        widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
            }
        }
        for (SystemToast toast : minecraft.gui.toastManager().toasts()) {
            System.out.printf("  toast %s: %s%n", toast.title().getString(), toast.message().getString());
        }
        // Toasts are cleared once printed, so each one appears only after the command that raised
        // it.
        minecraft.gui.toastManager().toasts().clear();
        // Flushed so that a program reading through a pipe sees the whole screen before the host
        // blocks on the next line.
        System.out.flush();
    }

    private boolean exists(Identifier texture) {
        // Either source is enough: a texture registered at run time need not exist as a resource
        // file.
        return minecraft.getResourceManager().getResource(texture).isPresent()
                || minecraft.getTextureManager().getTexture(texture) != null;
    }
}
