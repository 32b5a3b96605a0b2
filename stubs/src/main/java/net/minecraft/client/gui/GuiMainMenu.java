// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.gui;

/** The title screen; its Multiplayer button has id 2. */
public class GuiMainMenu extends GuiScreen {
    @Override
    public void func_73866_w_() {
        // Minecraft's menu adds more buttons than these two.
        int y = field_146295_m / 4 + 48;
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 - 100, y, 200, 20, "Singleplayer"));
        field_146292_n.add(new GuiButton(2, field_146294_l / 2 - 100, y + 24, 200, 20, "Multiplayer"));
    }
}
