// Stand-in for the game (Minecraft 26.3 client): a game version with its client resource pack format.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public record WorldVersion(int resourcePackFormat) {
    /** Only client resources exist in this stand-in. */
    public int packVersion(PackType type) {
        return resourcePackFormat;
    }
}
