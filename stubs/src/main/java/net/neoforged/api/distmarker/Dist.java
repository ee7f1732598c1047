// Stand-in for the NeoForge loader: the physical side.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
