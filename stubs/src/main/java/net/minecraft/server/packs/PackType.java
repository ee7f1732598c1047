// Stand-in for the game (Minecraft 26.3 client).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
