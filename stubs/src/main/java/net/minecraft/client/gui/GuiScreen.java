// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** A screen: its size in GUI pixels, its buttons, and the input the client hands it. */
public class GuiScreen extends Gui {
    private static String clipboard = "";
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    public List<GuiButton> field_146292_n = new ArrayList<>();
    protected FontRenderer field_146289_q;
    private GuiButton selectedButton;
    private int eventButton = -1;
    private long lastMouseEvent;

    /**
     * Opens the screen at the given size: the buttons are cleared, the screen lays itself out, then
     * InitGuiEvent.Post is posted.
     */
    public void func_146280_a(Minecraft minecraft, int width, int height) {
        field_146297_k = minecraft;
        field_146289_q = minecraft.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        field_146292_n.clear();
        // Forge first posts InitGuiEvent.Pre and skips clearing and layout when it is cancelled;
        // this stub does not.
        func_73866_w_();
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }

    public void func_73866_w_() {}

    /** Draws the buttons. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton button : field_146292_n) button.func_191745_a(field_146297_k, mouseX, mouseY, partialTicks);
    }

    public void func_73876_c() {}

    public void func_146281_b() {}

    public boolean func_73868_f() {
        return true;
    }

    public void func_146276_q_() {}

    /** Escape closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    /**
     * A left click presses the button under the mouse; ActionPerformedEvent.Post follows while this
     * screen is still open.
     */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) return;
        for (GuiButton button : new ArrayList<>(field_146292_n)) {
            if (!button.func_146116_c(field_146297_k, mouseX, mouseY)) continue;
            // Forge posts ActionPerformedEvent.Pre and plays the press sound first; this stub does
            // neither.
            selectedButton = button;
            func_146284_a(button);
            if (field_146297_k.field_71462_r == this)
                MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.ActionPerformedEvent.Post(this, button));
            return;
        }
    }

    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (selectedButton != null && state == 0) {
            selectedButton.func_146118_a(mouseX, mouseY);
            selectedButton = null;
        }
    }

    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {}

    protected void func_146284_a(GuiButton button) throws IOException {}

    /** Hands each queued mouse event, then each key event, to the screen. */
    public void func_146269_k() throws IOException {
        while (Mouse.next()) func_146274_d();
        while (Keyboard.next()) func_146282_l();
    }

    /** The event's window position scaled to the screen: a press, a release, or a drag while held. */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0) {
            func_146273_a(x, y, eventButton, System.currentTimeMillis() - lastMouseEvent);
        }
    }

    public void func_146282_l() throws IOException {
        if (Keyboard.getEventKeyState() || Keyboard.getEventKey() == 0 && Keyboard.getEventCharacter() >= ' ')
            func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54);
    }

    /**
     * This returns a static field, while Minecraft reads the system clipboard.
     */
    public static String func_146277_j() {
        return clipboard;
    }

    public static void func_146275_d(String text) {
        clipboard = text;
    }
}
