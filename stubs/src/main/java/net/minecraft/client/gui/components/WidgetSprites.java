// Stand-in for the game (Minecraft 26.3 client).
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

public record WidgetSprites(Identifier enabled, Identifier focused) {
}
