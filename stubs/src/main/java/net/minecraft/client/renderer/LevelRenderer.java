// Stand-in for the game (Minecraft 26.3 client): the world renderer. No world is loaded here, so
// there is nothing to rebuild when the resources change.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public void allChanged() {
    }
}
