/*
 * Adds one extra icon button to the title screen and the pause screen once each has finished
 * building its widgets. The button is placed next to an existing button, found by comparing its
 * label to a translatable component, or at fixed screen-relative numbers when no such button
 * exists. Pressing it opens ResourcePackManagerScreen, which is given the current screen.
 */
package net.teltelio.resourcepackmenu.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "resource_pack_menu", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ResourcePackClientEvents {

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen) {
            // findButton compares whole Component values, so the anchor is only found when a
            // button's m_6035_ equals this translatable component; otherwise null selects the
            // fallback branch.
            Button anchor = findButton(event.getScreen(), Component.m_237115_("menu.singleplayer"));
            if (anchor != null) {
                int x = anchor.m_252754_() + anchor.m_5711_() + 4;
                int y = anchor.m_252907_();
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            } else {
                int width = event.getScreen().f_96543_;
                // Fallback uses integer division: with f_96543_ = 320 and f_96544_ = 240, x = 160
                // + 104 = 264 and y = 60 + 48 = 108.
                int y = event.getScreen().f_96544_ / 4 + 48;
                int x = width / 2 + 104;
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            }
        } else if (event.getScreen() instanceof PauseScreen) {
            Button anchor = findButton(event.getScreen(), Component.m_237115_("menu.returnToGame"));
            if (anchor != null) {
                int x = anchor.m_252754_() + anchor.m_5711_() + 4;
                int y = anchor.m_252907_();
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            } else {
                int width = event.getScreen().f_96543_;
                // Same fallback as the title screen, but with an offset of 8 instead of 48, so
                // f_96544_ = 240 gives y = 68.
                int y = event.getScreen().f_96544_ / 4 + 8;
                int x = width / 2 + 104;
                event.addListener(createResourcePacksButton(x, y, event.getScreen()));
            }
        }
    }

    /**
     * Builds a 20 by 20 ImageButton whose press handler creates a ResourcePackManagerScreen
     * holding the given screen and passes it to m_91152_.
     */
    private static ImageButton createResourcePacksButton(int x, int y, Screen screen) {
        ResourceLocation icon = new ResourceLocation("resource_pack_menu", "textures/gui/resource_packs.png");
        ResourceLocation iconHover = new ResourceLocation("resource_pack_menu", "textures/gui/resource_packs_hover.png");

        ImageButton button = new ImageButton(x, y, 20, 20, 0, 0, 20, icon, 20, 20, btn -> {
            Minecraft.m_91087_().m_91152_(new ResourcePackManagerScreen(screen));
        }) {
            @Override
            public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                // Draws the whole chosen texture at the button's own position and size, using
                // iconHover while m_198029_() is true and icon otherwise.
                ResourceLocation texture = this.m_198029_() ? iconHover : icon;
                guiGraphics.m_280163_(texture, this.m_252754_(), this.m_252907_(), 0.0F, 0.0F,
                        this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
            }
        };

        button.m_257544_(Tooltip.m_257550_(
                Component.m_237113_("RP Menu")));

        return button;
    }

    /**
     * Scans only the screen's direct children in order and returns the first Button whose label
     * matches, or null when none does.
     */
    private static Button findButton(Screen screen, Component target) {
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof Button button && button.m_6035_().equals(target)) {
                return button;
            }
        }
        return null;
    }
}
