/*
 * Fabric client entry point: it records the config directory, then hooks every screen
 * initialization to add a 20x20 icon button to the title and pause screens. The button opens
 * ResourcePackManagerScreen, passing the screen it was added to. It is placed to the right of an
 * anchor button and of any 20x20 buttons already on that row, or at fixed offsets when the anchor
 * is not found.
 */
package net.teltelio.resourcepackmenu.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.teltelio.resourcepackmenu.ModPlatform;
import net.teltelio.resourcepackmenu.ResourcePackMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcePackMenuClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourcePackMenu.MODID);

    @Override
    public void onInitializeClient() {
        ModPlatform.init(FabricLoader.getInstance().getConfigDir());

        LOGGER.info("Resource Pack Menu (Fabric 26.3) initialized");

        // AFTER_INIT runs after a screen has built its own widgets, so the vanilla buttons are
        // already present when onScreenInit searches for the anchor.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            onScreenInit(screen);
        });
    }

    /**
     * Only TitleScreen and PauseScreen get the button; every other screen is left alone. The
     * anchor is found by its label, and if no button matches, the hard-coded fallback position is
     * used instead.
     */
    private static void onScreenInit(final Screen screen) {
        if (screen instanceof TitleScreen) {
            Button anchor = findButton(screen, Component.translatable("menu.singleplayer"));
            if (anchor != null) {
                int x = computeTitleButtonX(screen, anchor);
                int y = anchor.getY();
                Screens.getWidgets(screen).add(createResourcePacksButton(x, y, screen));
            } else {
                // fallback when the anchor button is missing
                int width = screen.width;
                // Integer division; for a 480x270 scaled screen this gives y = 67 + 48 = 115 and x
                // = 240 + 104 = 344.
                int y = screen.height / 4 + 48;
                int x = width / 2 + 104;
                Screens.getWidgets(screen).add(createResourcePacksButton(x, y, screen));
            }
        } else if (screen instanceof PauseScreen) {
            Button anchor = findButton(screen, Component.translatable("menu.returnToGame"));
            if (anchor != null) {
                int x = computeTitleButtonX(screen, anchor);
                int y = anchor.getY();
                Screens.getWidgets(screen).add(createResourcePacksButton(x, y, screen));
            } else {
                // fallback when the anchor button is missing
                int width = screen.width;
                // Same x as the title-screen fallback but 40 pixels higher; a height of 270 gives
                // y = 67 + 8 = 75.
                int y = screen.height / 4 + 8;
                int x = width / 2 + 104;
                Screens.getWidgets(screen).add(createResourcePacksButton(x, y, screen));
            }
        }
    }

    /**
     * Builds the 20x20 button that opens ResourcePackManagerScreen, passing in the screen it sits
     * on. The sprites are given to ImageButton, but drawing is overridden below to blit the two
     * texture files directly.
     */
    private static ImageButton createResourcePacksButton(int x, int y, Screen screen) {
        Identifier icon = Identifier.fromNamespaceAndPath(
                ResourcePackMenu.MODID, "textures/gui/resource_packs.png");
        Identifier iconHover = Identifier.fromNamespaceAndPath(
                ResourcePackMenu.MODID, "textures/gui/resource_packs_hover.png");
        WidgetSprites sprites = new WidgetSprites(icon, iconHover);
        ImageButton button = new ImageButton(
                x, y, 20, 20,
                sprites,
                button_ -> Minecraft.getInstance().gui.setScreen(new ResourcePackManagerScreen(screen))
        ) {
            @Override
            public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                // Uses the hover texture when the mouse is over the button or it has keyboard
                // focus. The blit treats the texture as exactly width by height, so the whole
                // image fills the button.
                Identifier texture = isHoveredOrFocused() ? iconHover : icon;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0.0F, 0.0F, width, height, width, height);
            }
        };
        // The tooltip is a fixed literal, not a translation key, so it reads the same in every
        // language.
        button.setTooltip(Tooltip.create(Component.literal("RP Menu")));
        return button;
    }

    /**
     * Returns the first Button whose message equals target, or null when none matches, which sends
     * the caller to its fallback position.
     */
    private static Button findButton(final Screen screen, final Component target) {
        for (var child : Screens.getWidgets(screen)) {
            if (child instanceof Button button && button.getMessage().equals(target)) return button;
        }
        return null;
    }

    /**
     * Starts 4 pixels right of the anchor. Each other 20x20 button on the same row whose left edge
     * is at or past the anchor's right edge pushes x past it, keeping the 4-pixel gap. Example: an
     * anchor at x=100 with width 200 gives 304, and a 20x20 button at 304 moves it to 328.
     * Math.max keeps the result independent of widget order.
     */
    private static int computeTitleButtonX(final Screen screen, final Button anchor) {
        int x = anchor.getX() + anchor.getWidth() + 4;
        for (var child : Screens.getWidgets(screen)) {
            if (child instanceof Button button
                    && button != anchor
                    && button.getY() == anchor.getY()
                    && button.getX() >= anchor.getX() + anchor.getWidth()
                    && button.getWidth() == 20
                    && button.getHeight() == 20) {
                x = Math.max(x, button.getX() + button.getWidth() + 4);
            }
        }
        return x;
    }
}
