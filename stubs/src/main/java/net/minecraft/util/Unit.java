// Stand-in for the game (Minecraft 26.3 client).
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
