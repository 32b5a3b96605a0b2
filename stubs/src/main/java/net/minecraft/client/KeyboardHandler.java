// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client;

/** The keyboard's side of the system clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        // Kept in this object; Minecraft sets the system clipboard.
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
