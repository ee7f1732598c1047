// Stand-in for the game (Minecraft 26.3 client): keeps the toasts until the host has shown them.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    private final List<SystemToast> toasts = new ArrayList<>();

    public void addToast(SystemToast toast) {
        toasts.add(toast);
    }

    public List<SystemToast> toasts() {
        return toasts;
    }
}
