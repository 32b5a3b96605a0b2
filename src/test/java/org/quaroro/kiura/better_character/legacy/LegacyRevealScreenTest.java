package org.quaroro.kiura.better_character.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class LegacyRevealScreenTest {
    @Test
    void fadesOverTheDestinationThenSwitchesToIt() throws Exception {
        Minecraft minecraft = Minecraft.func_71410_x();
        GuiScreen destination = new GuiMainMenu();
        LegacyRevealScreen reveal = new LegacyRevealScreen(destination);
        minecraft.func_147108_a(reveal);
        assertEquals(reveal.field_146294_l, destination.field_146294_l, "the destination is laid out under the fade");
        assertEquals(2, destination.field_146292_n.size());

        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        reveal.func_146269_k();
        reveal.func_73863_a(0, 0, 0);
        assertSame(reveal, minecraft.field_71462_r, "Escape and an early frame keep the fade");

        Thread.sleep(240);
        reveal.func_73863_a(0, 0, 0);
        assertSame(destination, minecraft.field_71462_r);
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', false);
    }
}
