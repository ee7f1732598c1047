// Stand-in for the game (Minecraft 26.3 client): a button drawn as a sprite, with no text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

public class ImageButton extends Button {
    private final WidgetSprites sprites;

    public ImageButton(int x, int y, int width, int height, WidgetSprites sprites, Button.OnPress onPress) {
        super(x, y, width, height, Component.literal(""), onPress);
        this.sprites = sprites;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // No disabled sprite: the game's version also picks one for an inactive button.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, isHoveredOrFocused() ? sprites.focused() : sprites.enabled(),
                getX(), getY(), 0.0F, 0.0F, width, height, width, height);
    }
}
