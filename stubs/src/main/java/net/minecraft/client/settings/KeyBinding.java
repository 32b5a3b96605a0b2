// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.settings;

/** A named key with its key code (negative codes are mouse buttons, -100 for the first). */
public class KeyBinding {
    private final String description;
    private final int keyCode;

    /**
     * The category is dropped here; Minecraft keeps it.
     */
    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
    }

    public int func_151463_i() {
        return keyCode;
    }

    public String func_151464_g() {
        return description;
    }
}
