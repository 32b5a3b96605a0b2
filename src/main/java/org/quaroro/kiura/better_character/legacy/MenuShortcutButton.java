/*
 * A 20x20 button with id 8021 and label "BC" that draws one of four styled menu textures. It
 * switches to the hover variant while the pointer is inside it.
 */
package org.quaroro.kiura.better_character.legacy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

public final class MenuShortcutButton extends GuiButton {
    public static final int ID = 8021;
    public static final int SIZE = 20;
    private final ResourceLocation normal;
    private final ResourceLocation hover;

    public MenuShortcutButton(int x, int y, String style) {
        super(ID, x, y, SIZE, SIZE, "BC");
        this.normal = texture(style, false);
        this.hover = texture(style, true);
    }

    static ResourceLocation texture(String style, boolean hovered) {
        // An unknown or null style falls back to planicie; for example, ceu with hovered set gives
        // menu_button_ceu_hover.png.
        if (!"ceu".equals(style) && !"espaco".equals(style) && !"chamas".equals(style))
            style = "planicie";
        return new ResourceLocation("better_character", "textures/gui/menu_button_" + style + (hovered ? "_hover" : "") + ".png");
    }

    @Override
    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        // When field_146125_m is false, nothing is drawn and the hover state is not updated.
        if (!field_146125_m) return;
        // Hover is recomputed every frame; the left and top edges count as inside, the right and
        // bottom edges do not.
        field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        GlStateManager.func_179147_l();
        // Standard alpha blending lets transparent pixels in the button texture show what is
        // underneath.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        // The hover texture needs both the pointer inside and field_146124_l set.
        mc.func_110434_K().func_110577_a(field_146123_n && field_146124_l ? hover : normal);
        func_152125_a(field_146128_h, field_146129_i, 0, 0, 1, 1, field_146120_f, field_146121_g, 1, 1);
        GlStateManager.func_179084_k();
    }
}
