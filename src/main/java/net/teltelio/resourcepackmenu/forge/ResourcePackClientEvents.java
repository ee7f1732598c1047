/*
 * Forge client-side counterpart of the Fabric screen hook, registered for the client distribution
 * only. After the title or pause screen initializes, it adds a 20x20 icon button that opens
 * ResourcePackManagerScreen_forge with the current screen. It places the button right of the
 * singleplayer or Return to Game button and any 20x20 buttons beside it, or at fixed offsets if
 * that anchor is absent. Widgets are searched through screen.children() and added through the
 * event rather than through a helper.
 */
package net.teltelio.resourcepackmenu.forge;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.teltelio.resourcepackmenu.ResourcePackMenu;
import net.teltelio.resourcepackmenu.client.ResourcePackManagerScreen_forge;

@Mod.EventBusSubscriber(modid = ResourcePackMenu.MODID, value = Dist.CLIENT)
public class ResourcePackClientEvents {

    /**
     * Init.Post fires after the screen's own init has added its widgets, so the anchor can be
     * found; event.addListener hands the new button to the screen.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen) {
            Button anchor = findButton(event.getScreen(), Component.translatable("menu.singleplayer"));
            if (anchor != null) {
                int x = computeTitleButtonX(event.getScreen(), anchor);
                int y = anchor.getY();
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            } else {
                int width = event.getScreen().width;
                // Integer division; for a 480x270 scaled screen this gives y = 67 + 48 = 115 and x
                // = 240 + 104 = 344.
                int y = event.getScreen().height / 4 + 48;
                int x = width / 2 + 104;
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            }
        } else if (event.getScreen() instanceof PauseScreen) {
            // pause menu: anchor to "Return to Game"
            Button anchor = findButton(event.getScreen(), Component.translatable("menu.returnToGame"));
            if (anchor != null) {
                int x = computeTitleButtonX(event.getScreen(), anchor);
                int y = anchor.getY();
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            } else {
                // fallback when "Return to Game" is missing
                int width = event.getScreen().width;
                // A height of 270 gives y = 67 + 8 = 75; x uses the same formula as the
                // title-screen fallback.
                int y = event.getScreen().height / 4 + 8;
                int x = width / 2 + 104;
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            }
        }
    }

    /**
     * Same button as the Fabric version, but the click opens ResourcePackManagerScreen_forge with
     * the screen the button was added to.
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
                button_ -> {
                    Minecraft.getInstance().gui.setScreen(new ResourcePackManagerScreen_forge(screen));
                }
        ) {
            @Override
            public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                // Uses the hover texture when the mouse is over the button or it has focus. The
                // whole texture is drawn scaled to the 20x20 button size.
                Identifier texture = isHoveredOrFocused() ? iconHover : icon;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0.0F, 0.0F, width, height, width, height);
            }
        };
        // A fixed literal, so the tooltip is not translated.
        button.setTooltip(Tooltip.create(Component.literal("RP Menu")));
        return button;
    }

    /**
     * Scans screen.children(), the widgets the screen registered for input. Returns the first
     * Button whose message equals target, or null.
     */
    private static Button findButton(final Screen screen, final Component target) {
        for (var child : screen.children()) {
            if (child instanceof Button button && button.getMessage().equals(target)) return button;
        }
        return null;
    }

    /**
     * Places the icon to the right of the anchor and of any 20x20 buttons already
     * on the same row (same logic as ResourcePackMenuClient).
     */
    private static int computeTitleButtonX(final Screen screen, final Button anchor) {
        // For an anchor at x=138 with width 204, the start is 346. A 20x20 button on that row at
        // x=346 moves the result to 346+20+4=370.
        int x = anchor.getX() + anchor.getWidth() + 4;
        for (var child : screen.children()) {
            if (child instanceof Button button
                    && button != anchor
                    && button.getY() == anchor.getY()
                    && button.getX() >= anchor.getX() + anchor.getWidth()
                    && button.getWidth() == 20
                    && button.getHeight() == 20) {
                // Math.max means the rightmost matching button decides the result, whatever the
                // order of children.
                x = Math.max(x, button.getX() + button.getWidth() + 4);
            }
        }
        return x;
    }
}
