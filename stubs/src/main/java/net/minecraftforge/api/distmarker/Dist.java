// Stand-in for the Forge loader: the physical side.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT
}
