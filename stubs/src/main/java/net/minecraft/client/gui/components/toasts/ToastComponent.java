// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toasts shown so far, in order. */
public class ToastComponent {
    private final List<SystemToast> shown = new ArrayList<>();

    public void addToast(SystemToast toast) {
        // Recorded only, never shown.
        shown.add(toast);
    }

    public List<SystemToast> shown() {
        return shown;
    }
}
