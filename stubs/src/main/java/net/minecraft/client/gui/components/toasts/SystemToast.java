// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A notice in the corner of the screen: a title and a message. */
public final class SystemToast {
    private final Component title;
    private final Component message;

    private SystemToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public static SystemToast multiline(Minecraft minecraft, SystemToastId id, Component title, Component message) {
        return new SystemToast(title, message);
    }

    @Override
    public String toString() {
        // Minecraft's SystemToast has no such text form.
        return title.getString() + ": " + message.getString();
    }

    public static final class SystemToastId {
        public static final SystemToastId WORLD_ACCESS_FAILURE = new SystemToastId();
    }
}
