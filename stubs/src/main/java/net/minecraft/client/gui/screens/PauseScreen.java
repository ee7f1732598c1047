// Stand-in for the game (Minecraft 26.3 client): the pause screen; Return to Game closes it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"),
                button -> minecraft.gui.setScreen(null)).bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
    }
}
