/*
 * For each of the three loaders, loads the mod into a game on a temp folder and checks the exact
 * bounds of its 20x20 RP Menu button. The button should sit beside its anchor on the title and
 * pause screens, move past another icon already on that row, and take a fallback spot when the
 * pause screen has no buttons. It should also be back in place after its manager screen is left
 * with Back.
 */
package net.teltelio.resourcepackmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.teltelio.resourcepackmenu.client.ResourcePackManagerScreen;
import net.teltelio.resourcepackmenu.client.ResourcePackManagerScreen_forge;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LoaderEntryPointsTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void buttonSitsBesideTheAnchorAndOpensTheLoadersManager(String loader) throws Exception {
        TestGame game = new TestGame(dir, loader);
        assertEquals(dir.resolve("config"), ModPlatform.getConfigDir());

        // Title screen: 4 px right of Singleplayer (113 + 200), and shown again after Back.
        game.show(new TitleScreen());
        assertBounds(game.widget("RP Menu"), 317, 108);
        // Pause screen: 4 px right of Return to Game (111 + 204).
        game.show(new PauseScreen());
        assertBounds(game.widget("RP Menu"), 319, 68);

        // Another 20x20 icon already on the row pushes the button past it.
        game.minecraft.screenInitHooks.add(0, screen -> screen.children().add(
                Button.builder(Component.literal("Other"), button -> { }).bounds(319, 68, 20, 20).build()));
        game.show(new PauseScreen());
        assertBounds(game.widget("RP Menu"), 343, 68);
        game.minecraft.screenInitHooks.remove(0);

        // Without its anchor the button takes the fallback spot.
        game.show(new PauseScreen() {
            @Override
            protected void init() {
            }
        });
        assertBounds(game.widget("RP Menu"), 317, 68);

        Screen pause = new PauseScreen();
        game.show(pause);
        game.press("RP Menu");
        Class<?> manager = loader.equals("forge") ? ResourcePackManagerScreen_forge.class : ResourcePackManagerScreen.class;
        assertInstanceOf(manager, game.screen());
        game.press("Back");
        // Back returns the very same PauseScreen object, and showing it again places the button
        // anew at its usual spot.
        assertEquals(pause, game.screen());
        assertBounds(game.widget("RP Menu"), 319, 68);
    }

    private static void assertBounds(AbstractWidget widget, int x, int y) {
        assertEquals(x + "," + y + " 20x20", widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight());
    }
}
