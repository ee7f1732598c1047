// Stand-in for the game (Minecraft 26.3 client): a mouse press or release at a scaled position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
