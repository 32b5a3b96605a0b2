// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client;

/** A named action bound to a keyboard key; each press while no screen is open counts one click. */
public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** The code of the bound keyboard key. */
    public int keyCode() {
        return key;
    }

    public void setDown(boolean down) {
        // Counts each press; Minecraft's setDown only records up or down.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }

    /** Bound to a keyboard key, so no mouse button matches. */
    public boolean matchesMouse(int button) {
        return false;
    }
}
