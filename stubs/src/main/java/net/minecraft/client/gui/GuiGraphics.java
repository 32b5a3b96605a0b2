// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws a screen: the pose and buffers are real, blits and text are recorded as lines, fills and
 * colour state draw nothing; the widgets drawn are recorded with the outermost widget drawing them.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<String> drawn = new ArrayList<>();
    private final List<String> textOutsideWidgets = new ArrayList<>();
    private final List<DrawnWidget> widgets = new ArrayList<>();
    private final Deque<AbstractWidget> drawing = new ArrayDeque<>();

    /** A widget drawn in this frame and the outermost widget whose drawing drew it (itself at the top). */
    public record DrawnWidget(AbstractWidget widget, AbstractWidget outermost) {
    }

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Records a "blit" line with the texture, position and size instead of drawing; Minecraft
     * draws the textured rectangle.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        drawn.add("blit " + texture + " " + x + " " + y + " " + width + " " + height);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /**
     * This and the other empty methods below (outline, colour, scissor) do nothing in this stub,
     * while Minecraft paints the fill or sets that render state.
     */
    public void fill(int left, int top, int right, int bottom, int color) {
    }

    public void fill(RenderType type, int left, int top, int right, int bottom, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    /**
     * Returns nothing here, whereas Minecraft's drawString returns an int x position.
     */
    public void drawString(Font font, String text, int x, int y, int color) {
        text(text, x, y);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(text.getString(), x, y);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(text, x - font.width(text) / 2, y);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    private void text(String text, int x, int y) {
        drawn.add("text " + text + " " + x + " " + y);
        if (drawing.isEmpty() && !text.isEmpty()) textOutsideWidgets.add(text);
    }

    public void enableScissor(int left, int top, int right, int bottom) {
    }

    public void disableScissor() {
    }

    /** A widget starts drawing itself (AbstractWidget.render). */
    public void beginWidget(AbstractWidget widget) {
        widgets.add(new DrawnWidget(widget, drawing.isEmpty() ? widget : drawing.getLast()));
        drawing.push(widget);
    }

    public void endWidget() {
        drawing.pop();
    }

    public List<String> drawn() {
        return drawn;
    }

    public List<DrawnWidget> widgets() {
        return widgets;
    }

    /** Text the screen drew itself, outside its widgets. */
    public List<String> textOutsideWidgets() {
        return textOutsideWidgets;
    }
}
