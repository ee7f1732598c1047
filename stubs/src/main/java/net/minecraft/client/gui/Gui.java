// Stand-in for the game (Minecraft 26.3 client): holds the current screen and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The window's size in scaled GUI pixels (854x480 at GUI scale 2). */
    public static final int SCALED_WIDTH = 427;
    public static final int SCALED_HEIGHT = 240;

    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shows the screen, initialising it again even when it was shown before; null closes it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, SCALED_WIDTH, SCALED_HEIGHT);
        }
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
