/*
 * Draws a GuiButton in the editor's palette, fetching the palette on every draw so theme changes
 * appear without rebuilding. Package-private fields switch on extras: a solid swatch, a texture
 * icon (optionally refreshed from liveIcon each frame) with or without a label, an empty-slot
 * mark, a body-shape silhouette, a limb diagram, a progress track and a lock glyph. Sizes given in
 * physical pixels are converted to this button's units through u(), which divides by uiScale. The
 * static border helper is also used by SlotsScreen for its cards and dialog.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.quaroro.kiura.better_character.client.gui.BodyShapeIconLayout;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;

/** Button drawn in the editor palette, with optional icon, swatch, silhouette, limb or progress track. */
final class ThemedButton extends GuiButton {
    private final Supplier<Palette> palette;
    /**
     * Counts only while the button is enabled.
     */
    BooleanSupplier selected = () -> false;
    /**
     * Read as a fraction of the track width. 0 puts the marker at the left end and 1 at the right
     * end.
     */
    DoubleSupplier progress;
    BodyShape silhouette;
    BodyLimb limb;
    ResourceLocation icon;
    Supplier<ResourceLocation> liveIcon;
    boolean empty, locked;
    /**
     * -1 means no swatch. Otherwise it is an RGB value whose alpha is forced to opaque when
     * filled.
     */
    int swatch = -1;
    String tip;
    /**
     * uiScale is the ratio of physical pixels to this button's units. textScale is the upper limit
     * on label scale, before dividing by uiScale.
     */
    float uiScale = 1F, textScale = 1F;

    /**
     * For example, with uiScale 2, u(6F) = 3 and u(1F) = Math.round(0.5F) = 1. With uiScale 0.5,
     * u(1F) = 2.
     */
    private int u(float actualSize) {
        return Math.round(actualSize / uiScale);
    }

    ThemedButton(int id, int x, int y, int w, int h, String text, Supplier<Palette> palette) {
        super(id, x, y, w, h, text);
        this.palette = palette;
        this.tip = text;
    }

    @Override
    public void func_191745_a(Minecraft client, int mouseX, int mouseY, float partialTicks) {
        // An invisible button draws nothing and keeps its previous hover state.
        if (!field_146125_m) return;
        if (liveIcon != null) icon = liveIcon.get();
        // Hover is recomputed from the mouse coordinates passed in, so callers must pass them in
        // the same space as the button's position.
        field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f
                && mouseY < field_146129_i + field_146121_g;
        Palette palette = this.palette.get();
        boolean selected = field_146124_l && this.selected.getAsBoolean();
        // A swatch colour wins whatever the enabled or locked state. Otherwise an enabled,
        // unlocked button uses hover or panel, and anything else gets the dim grey.
        int fill = swatch >= 0 ? (0xFF000000 | swatch)
                : !locked && field_146124_l ? (field_146123_n ? palette.hover : palette.panel)
                : 0xBB222222;
        func_73734_a(field_146128_h, field_146129_i, field_146128_h + field_146120_f,
                field_146129_i + field_146121_g, fill);
        // The border is two units thick when selected. The accent colour is used only on an
        // enabled button that is selected or hovered.
        border(field_146128_h, field_146129_i, field_146120_f, field_146121_g,
                u(selected ? 2F : 1F), !field_146124_l ? 0xFF3A3A3A
                : (selected || field_146123_n) ? palette.accent : 0xFF3A3A3A);
        // A disabled swatch is darkened by a translucent inset layer rather than changing its
        // colour.
        if (swatch >= 0 && !field_146124_l)
            func_73734_a(field_146128_h + u(1F), field_146129_i + u(1F),
                    field_146128_h + field_146120_f - u(1F), field_146129_i + field_146121_g - u(1F),
                    0x990F1113);
        // The inner plate appears only for unlabelled icon or empty buttons wider than 32 physical
        // pixels.
        if ((icon != null || empty) && field_146126_j.isEmpty()
                && field_146120_f * uiScale > 32F) {
            func_73734_a(field_146128_h + u(2F), field_146129_i + u(2F),
                    field_146128_h + field_146120_f - u(2F), field_146129_i + field_146121_g - u(2F),
                    locked ? 0xFF353535 : field_146123_n ? 0xFF787467 : 0xFF625F55);
        }
        if (icon != null) {
            GlStateManager.func_179147_l();
            GlStateManager.func_179131_c(locked ? .4F : 1F, locked ? .4F : 1F, locked ? .4F : 1F, 1F);
            client.func_110434_K().func_110577_a(icon);
            // The icon is a square with a 3-unit margin on each side. With a label it is capped at
            // 22 units and placed at the left instead of centred.
            int iconSize = Math.min(field_146120_f - u(6F), field_146121_g - u(6F));
            boolean hasText = !field_146126_j.isEmpty();
            if (hasText) iconSize = Math.min(u(22F), iconSize);
            func_146110_a(hasText ? field_146128_h + u(4F) : field_146128_h + (field_146120_f - iconSize) / 2,
                    field_146129_i + (field_146121_g - iconSize) / 2, 0F, 0F, iconSize, iconSize, iconSize, iconSize);
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            if (hasText) {
                // The label shrinks to fit the width left beside the icon. For example, with width
                // 100, iconSize 22, u(10F) = 10 and a label 100 wide, the scale is 0.68 unless
                // textScale/uiScale is smaller. Math.max(1, …) keeps an empty label from dividing
                // by zero.
                float scale = Math.min(textScale / uiScale,
                        (field_146120_f - iconSize - u(10F))
                        / (float) Math.max(1, client.field_71466_p.func_78256_a(field_146126_j)));
                GlStateManager.func_179094_E();
                // Multiplying by uiScale, rounding and dividing back snaps the label to whole
                // physical pixels.
                GlStateManager.func_179109_b(Math.round((field_146128_h + iconSize + u(8F)) * uiScale) / uiScale,
                        Math.round((field_146129_i + (field_146121_g - 8F * scale) / 2F) * uiScale) / uiScale, 0F);
                GlStateManager.func_179152_a(scale, scale, 1F);
                client.field_71466_p.func_175065_a(field_146126_j, 0F, 0F, 0xFFFFFF, true);
                GlStateManager.func_179121_F();
            }
        } else if (empty) {
            // The empty mark is a 13-unit box with a diagonal drawn one unit-square at a time from
            // bottom-left to top-right.
            int size = u(13F), left = field_146128_h + (field_146120_f - size) / 2;
            int top = field_146129_i + (field_146121_g - size) / 2;
            border(left, top, size, size, u(1F), 0xFFD5D1C8);
            for (int i = u(1F); i < size - u(1F); i += u(1F))
                func_73734_a(left + i, top + size - i - u(1F),
                        left + i + u(1F), top + size - i, 0xFFD5D1C8);
        } else if (swatch < 0) {
            float scale = Math.min(textScale / uiScale,
                    (field_146120_f - u(8F)) / (float) Math.max(1, client.field_71466_p.func_78256_a(field_146126_j)));
            GlStateManager.func_179094_E();
            // Silhouette buttons put the label near the bottom edge. A progress track lifts it 2
            // more units.
            float textY = silhouette != null ? field_146129_i + field_146121_g - u(10F)
                    : field_146129_i + (field_146121_g - 8F * scale) / 2F;
            if (progress != null) textY -= u(2F);
            float centeredX = field_146128_h + field_146120_f / 2F;
            GlStateManager.func_179109_b(Math.round(centeredX * uiScale) / uiScale,
                    Math.round(textY * uiScale) / uiScale, 0F);
            GlStateManager.func_179152_a(scale, scale, 1F);
            // The negative half width centres the text on the translated midpoint.
            client.field_71466_p.func_175065_a(field_146126_j, -client.field_71466_p.func_78256_a(field_146126_j) / 2,
                    0F, field_146124_l ? 0xFFFFFF : 0x999999, true);
            GlStateManager.func_179121_F();
        }
        if (silhouette != null) drawSilhouette(palette, selected);
        if (limb != null) drawLimb(palette, selected);
        if (progress != null) {
            int left = field_146128_h + u(4F), right = field_146128_h + field_146120_f - u(4F);
            int y = field_146129_i + field_146121_g - u(5F);
            // For example, left 4, right 96 and progress 0.5 give a marker at 4 + 46 = 50.
            int marker = left + (int) Math.round((right - left) * progress.getAsDouble());
            func_73734_a(left, y, right, y + u(2F), 0x88000000);
            func_73734_a(left, y, marker, y + u(2F), palette.accent);
            func_73734_a(marker - u(1F), y - u(1F), marker + u(1F), y + u(3F), 0xFFFFFFFF);
        }
        if (locked) {
            // The lock glyph uses fixed sizes not passed through u(): a shackle outline above a
            // filled body in the top-left corner.
            border(field_146128_h + 5, field_146129_i + 5, 5, 6, 1, 0xFFBBBBBB);
            func_73734_a(field_146128_h + 4, field_146129_i + 9, field_146128_h + 11,
                    field_146129_i + 14, 0xFFBBBBBB);
        }
        // A small accent square in the top-right corner marks selection on icon and empty buttons.
        if (selected && (icon != null || empty))
            func_73734_a(field_146128_h + field_146120_f - 7, field_146129_i + 3,
                    field_146128_h + field_146120_f - 3, field_146129_i + 7, palette.accent);
    }

    private void drawSilhouette(Palette palette, boolean selected) {
        Minecraft client = Minecraft.func_71410_x();
        // The GUI scale factor times uiScale is handed to BodyShapeIconLayout so the silhouette
        // can be placed in real screen pixels.
        double factor = new ScaledResolution(client).func_78325_e() * uiScale;
        BodyShapeIconLayout.Placement placement = BodyShapeIconLayout.place(
                field_146128_h, field_146129_i + u(1F), field_146120_f,
                field_146121_g - u(12F), 1F / uiScale, factor);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(placement.x, placement.y, 0F);
            GlStateManager.func_179152_a(placement.pixelSize, placement.pixelSize, 1F);
            GlStateManager.func_179147_l();
            float colour = field_146124_l ? 1F : .48F;
            GlStateManager.func_179131_c(colour, colour, colour, 1F);
            // The silhouette's texture is drawn whole as a 15×16 image at the translated origin,
            // then scaled by pixelSize.
            client.func_110434_K().func_110577_a(new ResourceLocation(
                    "better_character", BodyShapeIconLayout.texturePath(silhouette)));
            // Preserve a zero U coordinate.
            func_146110_a(0, 0, 0F, 0F, 15, 16, 15F, 16F);
        } finally {
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            GlStateManager.func_179121_F();
        }
    }

    private void drawLimb(Palette palette, boolean selected) {
        // The figure is scaled to fit the height less a 2-unit margin, but never above u(1F).
        float scale = Math.min(u(1F), (field_146121_g - u(2F)) / (float) BodyIcons.HEIGHT);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(field_146128_h + field_146120_f / 2F - BodyIcons.WIDTH * scale / 2F,
                field_146129_i + (field_146121_g - BodyIcons.HEIGHT * scale) / 2F, 0F);
        GlStateManager.func_179152_a(scale, scale, 1F);
        int[] figure = BodyIcons.shape(BodyShape.CLASSIC);
        drawRows(figure, field_146124_l ? 0xFFB9B9B9 : 0xFF777777);
        // Highlight the limb's column on the 14x16 figure.
        boolean arm = limb == BodyLimb.LEFT_ARM || limb == BodyLimb.RIGHT_ARM;
        boolean left = limb == BodyLimb.LEFT_ARM || limb == BodyLimb.LEFT_LEG;
        // Arms are 2×6 blocks at columns 10 or 2 from row 5. Legs are 2×4 blocks at columns 8 or 4
        // from row 12. Left limbs take the higher column.
        int x = arm ? (left ? 10 : 2) : (left ? 8 : 4), y = arm ? 5 : 12, width = 2;
        int height = arm ? 6 : 4;
        // When selected, the limb is filled dark grey and a four-step diagonal stroke is drawn
        // over it. Otherwise it is filled with the accent colour.
        func_73734_a(x, y, x + width, y + height,
                selected ? 0xFF565656 : palette.accent);
        if (selected)
            for (int i = 0; i < 4; ++i)
                func_73734_a(x - 1 + i, y + i, x + i, y + i + 1, 0xFFE39191);
        GlStateManager.func_179121_F();
    }

    /**
     * Each int is one row, and bit x set means column x is filled. Runs of set bits become one
     * rectangle, so row 0b0110 draws a single cell from x = 1 to 3.
     */
    private static void drawRows(int[] rows, int colour) {
        for (int y = 0; y < rows.length; ++y) {
            for (int x = 0; x < BodyIcons.WIDTH;) {
                if ((rows[y] & (1 << x)) == 0) { ++x; continue; }
                int start = x;
                while (x < BodyIcons.WIDTH && (rows[y] & (1 << x)) != 0) ++x;
                func_73734_a(start, y, x, y + 1, colour);
            }
        }
    }

    /**
     * Four bars px thick lie inside the w×h box, so the outer size is exactly w×h. The corners are
     * painted twice.
     */
    static void border(int x, int y, int w, int h, int px, int colour) {
        func_73734_a(x, y, x + w, y + px, colour);
        func_73734_a(x, y + h - px, x + w, y + h, colour);
        func_73734_a(x, y, x + px, y + h, colour);
        func_73734_a(x + w - px, y, x + w, y + h, colour);
    }
}
