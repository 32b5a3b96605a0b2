// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** The in-game overlay: chat and the action bar, shown as lines of text here. */
public class Gui {
    private final Consumer<String> screen;

    public Gui(Consumer<String> screen) {
        this.screen = screen;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        screen.accept("[action bar] " + message.getString());
    }

    public void addChatMessage(Component message) {
        screen.accept("[chat] " + message.getString());
    }
}
