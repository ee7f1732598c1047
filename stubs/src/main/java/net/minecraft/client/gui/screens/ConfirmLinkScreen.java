// Stand-in for the game (Minecraft 26.3 client): asks before opening a link. There is no browser
// here, so either answer returns to the screen that asked.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private ConfirmLinkScreen(Screen lastScreen, URI uri) {
        super(open -> Minecraft.getInstance().gui.setScreen(lastScreen),
                Component.translatable("chat.link.confirm"), Component.literal(uri.toString()));
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, uri));
    }
}
