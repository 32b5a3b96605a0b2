// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown while the pointer rests on a widget. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
