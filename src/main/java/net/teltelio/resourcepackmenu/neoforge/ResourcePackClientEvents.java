/*
 * Adds a 20×20 icon button to the title screen and the pause screen that opens
 * ResourcePackManagerScreen, handing it the screen the button was clicked on. onScreenInit finds
 * the singleplayer or return-to-game button by its label, then computeTitleButtonX places the new
 * button to the right of that button and past any 20×20 icons already on the same row. When no
 * such button is found, the button goes at a fixed offset from the screen centre instead.
 */
package net.teltelio.resourcepackmenu.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.teltelio.resourcepackmenu.ResourcePackMenu;
import net.teltelio.resourcepackmenu.client.ResourcePackManagerScreen;

@EventBusSubscriber(modid = ResourcePackMenu.MODID, value = Dist.CLIENT)
public class ResourcePackClientEvents {

    /**
     * Init.Post fires after the screen has built its widgets, so the anchor button is already in
     * children() and can be measured.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen) {
            // The match uses Component equality against this translation key, so a label built
            // another way is not found and the fallback below applies.
            Button anchor = findButton(event.getScreen(), Component.translatable("menu.singleplayer"));
            if (anchor != null) {
                int x = computeTitleButtonX(event.getScreen(), anchor);
                int y = anchor.getY();
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            } else {
                int width = event.getScreen().width;
                int y = event.getScreen().height / 4 + 48;
                // Fallback position is 104 pixels right of centre: on a 427×240 screen, x = 213 +
                // 104 = 317 and y = 60 + 48 = 108.
                int x = width / 2 + 104;
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            }
        } else if (event.getScreen() instanceof PauseScreen) {
            Button anchor = findButton(event.getScreen(), Component.translatable("menu.returnToGame"));
            if (anchor != null) {
                int x = computeTitleButtonX(event.getScreen(), anchor);
                int y = anchor.getY();
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            } else {
                int width = event.getScreen().width;
                // The pause fallback is 40 pixels higher than the title one: a height of 240 gives
                // y = 60 + 8 = 68.
                int y = event.getScreen().height / 4 + 8;
                int x = width / 2 + 104;
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            }
        }
    }

    private static ImageButton createResourcePacksButton(int x, int y, Screen screen) {
        Identifier icon = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID, "textures/gui/resource_packs.png");
        Identifier iconHover = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID, "textures/gui/resource_packs_hover.png");
        WidgetSprites sprites = new WidgetSprites(icon, iconHover);
        // The click handler captures screen, so the manager screen receives the screen this button
        // sits on.
        ImageButton button = new ImageButton(x, y, 20, 20, sprites, btn -> {
            Minecraft.getInstance().gui.setScreen(new ResourcePackManagerScreen(screen));
        }) {

            // Draws the whole texture scaled into the button's area, and uses the hover image
            // while the button is hovered or keyboard-focused.
            public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                Identifier texture = isHoveredOrFocused() ? iconHover : icon;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0.0F, 0.0F, width, height, width, height);
            }
        };
        button.setTooltip(Tooltip.create(Component.literal("RP Menu")));
        return button;
    }

    /**
     * Returns the first matching Button in child order, or null, which callers treat as the signal
     * to use the fixed position.
     */
    private static Button findButton(Screen screen, Component target) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button && button.getMessage().equals(target)) {
                return button;
            }
        }
        return null;
    }

    private static int computeTitleButtonX(Screen screen, Button anchor) {
        int x = anchor.getX() + anchor.getWidth() + 4;
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button button)) {
                continue;
            }
            if (button == anchor) {
                continue;
            }
            // Only 20×20 buttons on the anchor's row that start at or past its right edge count.
            // Each one pushes x to 4 pixels past its own right edge, and taking the max makes the
            // order of children irrelevant. For example, an anchor at 113 with width 200 gives
            // 317, and an icon at 317 moves x to 341.
            if (button.getY() == anchor.getY()
                    && button.getX() >= anchor.getX() + anchor.getWidth()
                    && button.getWidth() == 20 && button.getHeight() == 20) {
                x = Math.max(x, button.getX() + button.getWidth() + 4);
            }
        }
        return x;
    }
}
