// Stand-in for the game (Minecraft 26.3 client): the title screen, with its Singleplayer button.
// There are no worlds here, so the button does nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), button -> {
        }).bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
    }
}
