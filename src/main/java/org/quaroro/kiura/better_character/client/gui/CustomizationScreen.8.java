package org.quaroro.kiura.better_character.client.gui;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.client.ScreenTransition;
import org.quaroro.kiura.better_character.client.ThemeMusicPlayer;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.PreviewRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;

public class CustomizationScreen extends Screen {

    // Estado de transição entre estilos
    private static GuiStyle currentStyle = GuiStyle.PLANICIE;
    private static GuiStyle previousStyle = GuiStyle.PLANICIE;
    private static boolean styleTransitioning = false;
    private static float cachedStyleT = 1.0F; // cache para repaint mid-frame

    private boolean styleMenuOpen = false;

    private CustomizationData live;
    private BodyFormViewport bodyForm;
    private CatalogScrollPanel catalogScroll;
    private EditBox shareCodeInput;
    private boolean shareCodeError;
    private boolean resetConfirmationVisible;
    private float previewScale;
    private float previewFeetFraction;
    private boolean animating;
    private float previewScaleTarget;
    private float previewFeetFractionTarget;
    private Object cachedPreviewCacheKey;
    private float previewYawOffset = 0.0f;
    private float previewPanX;
    private float previewPanY;
    private float targetPanX;
    private float targetPanY;
    private long lastPanNanos;
    private float yawVelocity = 0.0f;
    private float pendingYawDrag = 0.0f;
    private int gridX;
    private int gridWidth;
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    private final PreviewPointerCapture previewPointer = new PreviewPointerCapture();
    private boolean closing;
    private long openStartMillis;
    private boolean openTimerArmed = false;
    private long openingWaitStartMillis;
    private boolean confirmingClose;

    // 3 tiers of camera fixed zoom
    private enum CameraTier {
        // ======= AAA POSITIONING =========
        // scale: proportion of the model in the box
        // feetFraction: vertical position of the feet (0=box bottom, 1.0=box top)
        // negative places the feet below the box bottom

        CORPO_INTEIRO(220F, -0.10f, 230f, 200f), // whole body
        ROSTO(350f, -1.00f, 400f, 320f), // face
        ACESSORIOS_MARCAS(220F, -0.35f, 420f, 200f); // accessories and marks

        final float scale; // default each tier
        final float feetFraction; // feet position relative to box height
        final float maxScale; // maximum approach
        final float minScale; // maximum zoom out

        CameraTier(float scale, float feetFraction, float maxScale, float minScale) {
            this.scale = scale;
            this.feetFraction = feetFraction;
            this.maxScale = maxScale;
            this.minScale = minScale;
        }
    }

    private CameraTier currentCameraTier = CameraTier.CORPO_INTEIRO;

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateWithdrawal(mouseX, mouseY);
        // The open timer starts on the first rendered frame rather than in the constructor, so
        // time spent before the screen is first shown does not use up the opening fade.
        if (!openTimerArmed) {
            openTimerArmed = true;
            openingWaitStartMillis = Util.getMillis();
            openStartMillis = openingWaitStartMillis;
        }
        // Update transitions before rendering
        updateStyleTransition();
        updateZoomAnimation();
        updateScrollZoomSmoothing();
        updateYawMomentum();
        updatePreviewPan();
        updateCloseAnimation();
        updateThemeMusic();
        // Depth testing is turned off before any drawing so the flat background and widgets are
        // not hidden behind depth written by the world or the 3D preview.
        RenderSystem.disableDepthTest();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // No world loaded (Main Menu) - Draws custom style background
            drawThemedBackground(graphics);
        } else {
            // Inside a world - Draws the vanilla screen background
            this.renderBackground(graphics, mouseX, mouseY, partialTick);
        }

        // Queued draws are flushed before the preview so the background is committed first and the
        // model is drawn over it.
        graphics.flush();
        RenderSystem.disableDepthTest();

        if (!confirmingClose) {
            renderPreview(graphics);

            // While the reset confirmation is open the widget layer is skipped completely, so only
            // the preview and the overlay show.
            if (!resetConfirmationVisible) {
                graphics.flush();
                RenderSystem.disableDepthTest();
                graphics.pose().pushPose();
                // Widgets are lifted to z=200 so they draw above the 3D preview model.
                graphics.pose().translate(0.0F, 0.0F, 200.0F);
                this.renderInterfaceWidgets(graphics, mouseX, mouseY, partialTick);
                if (shareCodeError && shareCodeInput != null) {
                    int sx = shareCodeInput.getX();
                    int sy = shareCodeInput.getY();
                    graphics.fill(sx + 1, sy + 1, sx + shareCodeInput.getWidth() - 1,
                            sy + shareCodeInput.getHeight() - 1, 0xCC4A1010);
                    graphics.drawString(this.font, Component.translatable("better_character.code.invalid"),
                            sx + 4, sy + 5, 0xFFFF8080, false);
                }
                if (styleMenuOpen) {
                    // Divisor "Estilo" redesenhado por cima dos widgets da aba
                    renderStyleMenuDivider(graphics);
                }
                graphics.flush();
                graphics.pose().popPose();
            }
        }

        // Confirmation overlays after the UI layer.
        if (confirmingClose) {
            renderCloseConfirmOverlay(graphics, mouseX, mouseY, partialTick);
        }
        if (resetConfirmationVisible) {
            renderResetConfirmOverlay(graphics, mouseX, mouseY, partialTick);
        }

        // Opening/closing fade stays above all previously drawn layers.
        updateOpeningReadiness();
        renderOpenCloseFade(graphics);
        ScreenTransition.finishOpeningHandoff(this);
    }

    private void drawThemedBackground(GuiGraphics graphics) {
        drawMenuBackground(graphics, this.width, this.height);
    }

    /**
     * Draws the menu background, cross-fading from the previous style to the current one
     * using the cached transition value.
     */
    static void drawMenuBackground(GuiGraphics graphics, int width, int height) {
        // This static path also runs from other screens, so it advances the transition itself
        // instead of relying on render having done so.
        updateStyleTransition();
        if (styleTransitioning) {
            // New style at base
            graphics.blit(
                currentStyle.background,
                0, 0, 0.0F, 0.0F, width, height, width, height
            );
            // Old style above, fading out using the CACHED t (consistent between repaints)
            float oldAlpha = 1.0F - cachedStyleT;
            // Once the old style is almost fully faded it is not drawn at all, which avoids a
            // needless blended blit.
            if (oldAlpha > 0.001F) {
                RenderSystem.enableBlend();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, oldAlpha);
                graphics.blit(
                    previousStyle.background,
                    0, 0, 0.0F, 0.0F, width, height, width, height
                );
                // The shader colour is global state; resetting it stops later draws from
                // inheriting the fade alpha.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
            }
        } else {
            graphics.blit(
                currentStyle.background,
                0, 0, 0.0F, 0.0F, width, height, width, height
            );
        }
    }

    // ===================================================================
    // ======= AAA BOX ===============================================
    // Global coordinates of the preview area
    // To adjust the box, change the constants below.
    // Set them to -1 so they adapt to the resolution.
    // ===================================================================

    // ===================== PREVIEW =========================
    private static int PREVIEW_BOX_X1_OVERRIDE = -1;

    private int previewX1() {
        // A non-negative override pins the edge to a fixed pixel; -1 keeps it adaptive.
        if (PREVIEW_BOX_X1_OVERRIDE >= 0)
            return PREVIEW_BOX_X1_OVERRIDE;
        int gap = Math.max(10, Math.round(this.width * 0.020f));
        // The box starts to the right of the catalog grid, with a gap of 2% of the width but never
        // less than 10px.
        return gridX + gridWidth + gap;
    }

    private static int PREVIEW_BOX_Y1_OVERRIDE = -1;

    private int previewY1() {
        return PREVIEW_BOX_Y1_OVERRIDE >= 0
                ? PREVIEW_BOX_Y1_OVERRIDE
                : Math.round(this.height * 0.100f);
    }

    private static int PREVIEW_BOX_X2_OVERRIDE = -1; // -1 = adaptive

    private int previewX2() {
        if (PREVIEW_BOX_X2_OVERRIDE >= 0)
            return PREVIEW_BOX_X2_OVERRIDE;
        int margin = Math.max(8, Math.round(this.width * 0.020f));
        return this.width - margin;
    }

    private static int PREVIEW_BOX_Y2_OVERRIDE = -1; // -1 = adaptive

    private int previewY2() {
        return PREVIEW_BOX_Y2_OVERRIDE >= 0
                ? PREVIEW_BOX_Y2_OVERRIDE
                : Math.round(this.height * 0.900f);
    }

    /**
     * Reference height for preview scale calibration.
     * The preview scale is multiplied by (height / REFERENCE_HEIGHT) so the
     * on-screen size stays consistent regardless of window resolution.
     */
    private static final float REFERENCE_HEIGHT = 480f;

    // Screen to return to after closing
    private Screen openedFrom;

    /**
     * AAA Preview renderer:
     * - Box defined globally (previewX1/Y1/X2/Y2)
     * - Model centered horizontally, feet placed by previewFeetFraction, both offset by the pan
     * - Scale adjusted to the window height
     */
    private void renderPreview(GuiGraphics graphics) {
        int x1 = previewX1();
        int y1 = previewY1();
        int x2 = previewX2();
        int y2 = previewY2();
        // A box collapsed by a small window or bad overrides is skipped rather than drawn
        // inverted.
        if (x2 <= x1 || y2 <= y1)
            return;

        // Horizontal centre of the box shifted by the smoothed pan, rounded to a whole pixel; the
        // feet line is kept as a float so vertical panning stays sub-pixel.
        int centerX = Math.round((x1 + x2) / 2.0F + previewPanX);
        int boxH = (y2 - y1);
        // Feet are placed up from the box bottom by previewFeetFraction of the box height; a
        // negative fraction pushes them below the box, e.g. ROSTO's -1.00 on a 400px box puts the
        // feet 400px under y2 so only the upper body shows.
        float feetY = y2 - boxH * previewFeetFraction + previewPanY;

        // Compensates for resolution (reference 480p)
        float resolutionFactor = (float) this.height / REFERENCE_HEIGHT;
        // On a 960px-high window the factor is 2.0, so a tier scale of 220 renders at 440.
        float actualScale = previewScale * resolutionFactor;

        PreviewRenderer.render(graphics, centerX, feetY, actualScale, previewYawOffset, previewCacheKey(), live);
    }

    private Object previewCacheKey() {
        // The key is built once and reused; onClose invalidates the compositor and hair caches
        // with it, so it must match the key prewarmPreviewTexture used.
        if (cachedPreviewCacheKey != null)
            return cachedPreviewCacheKey;
        LocalPlayer player = Minecraft.getInstance().player;
        cachedPreviewCacheKey = player != null ? player.getUUID() + "_editor" : "editor_preview";
        return cachedPreviewCacheKey;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a confirmation is shown or the screen is closing, drags are consumed so nothing
        // underneath reacts.
        if (confirmingClose || resetConfirmationVisible || closing)
            return true;
        // Scrollbar drags are handled before preview rotation and panning, so grabbing a bar never
        // turns the model.
        if (bodyForm != null && bodyForm.draggingBar && button == 0) {
            bodyForm.dragBar(mouseY);
            return true;
        }
        if (catalogScroll != null && catalogScroll.draggingBar) return catalogScroll.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        if (button == 0 && previewPointer.dragging(button)) {
            pendingYawDrag += (float) dragX;
            return true;
        }
        if (button == 1 && previewPointer.dragging(button)) {
            // Translation (right-click drag): move the whole model
            targetPanX += (float) dragX;
            targetPanY += (float) dragY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void updatePreviewPan() {
        long now = System.nanoTime();
        // The first call has no previous timestamp; seeding it with now gives dt = 0 instead of a
        // huge delta.
        if (lastPanNanos == 0L) lastPanNanos = now;
        // The frame delta is capped at 50 ms so a stall (first frame, window drag) cannot make the
        // pan jump straight to its target.
        float dt = Math.min(0.05f, (now - lastPanNanos) / 1_000_000_000F);
        lastPanNanos = now;
        // Exponential smoothing that does not depend on frame rate: at 60 fps dt is about 0.0167
        // and blend is about 0.208, so each frame closes roughly a fifth of the remaining
        // distance.
        float blend = 1.0f - (float) Math.exp(-14.0f * dt);
        previewPanX = lerp(previewPanX, targetPanX, blend);
        previewPanY = lerp(previewPanY, targetPanY, blend);
    }

    private void updateYawMomentum() {
        // Drag deltas build up between frames in mouseDragged and are consumed once per frame
        // here, so several drag events in one frame add together instead of overwriting each
        // other.
        if (pendingYawDrag != 0.0f) {
            float instantVelocity = pendingYawDrag * 2.3f;
            // Easing toward the drag speed instead of assigning it keeps the spin from jittering
            // when drag events arrive unevenly.
            yawVelocity = lerp(yawVelocity, instantVelocity, 0.35f);
            pendingYawDrag = 0.0f;
        } else {
            // Below this threshold the spin is snapped to zero so the 0.85 decay does not leave
            // the yaw drifting by tiny amounts forever.
            if (Math.abs(yawVelocity) < 0.001f) {
                yawVelocity = 0.0f;
                return;
            }
            // Per-frame decay, so the coast after a release depends on frame rate: a speed of 10
            // falls under 1 after about 15 frames.
            yawVelocity *= 0.85f;
        }
        previewYawOffset += yawVelocity;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (confirmingClose || resetConfirmationVisible || closing)
            return true;
        if (bodyForm != null && bodyForm.contains(mouseX, mouseY)) {
            // The form is laid out before hit-testing so slider positions match the current
            // scroll.
            bodyForm.position();
            for (AbstractWidget widget : bodyForm.widgets) {
                // A hovered slider takes the wheel first; only if it declines does the form
                // scroll.
                if (widget instanceof BodySlider slider && slider.isMouseOver(mouseX, mouseY)
                        && slider.scrollValue(verticalAmount)) return true;
            }
            bodyForm.scrollBy(verticalAmount);
            return true;
        }
        if (catalogScroll != null && catalogScroll.isMouseOver(mouseX, mouseY)) {
            catalogScroll.scrollBy(verticalAmount);
            return true;
        }
        if (isInsidePreview(mouseX, mouseY)) {
            // Progressive zoom on central axis
            animating = false;
            CameraTier t = currentCameraTier;
            // Each scroll notch moves the target scale by 6, clamped to the current tier's range;
            // for CORPO_INTEIRO that is 200 to 230, about five notches end to end.
            previewScaleTarget = Math.max(t.minScale, Math.min(t.maxScale,
                    previewScaleTarget + (float) verticalAmount * 6f));
            // Feet position follows the zoom level
            previewFeetFractionTarget = dynamicFeetFraction(t, previewScaleTarget);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private boolean isInsidePreview(double mouseX, double mouseY) {
        return mouseX >= previewX1() && mouseX <= previewX2()
                && mouseY >= previewY1() && mouseY <= previewY2();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // =============================================================
    // PUBLIC ENTRY POINT
    // =============================================================

    public static void openWithTransition() {
        Screen from = Minecraft.getInstance().screen;
        ScreenTransition.fadeOutThenOpenAsync(
                from,
                () -> {
                    CustomizationScreen screen = new CustomizationScreen();
                    screen.openedFrom = from;
                    return screen;
                },
                CustomizationScreen::prewarmPreviewTexture);
    }

    /**
     * Uses the player's attached data when available; otherwise uses the
     * pending customization from storage.
     */
    public static CompletableFuture<Void> prewarmPreviewTexture() {
        LocalPlayer player = Minecraft.getInstance().player;
        CustomizationData source = null;
        if (player != null) {
            source = player.getData(CustomizationAttachments.CUSTOMIZATION);
        }
        if (source == null) {
            source = PendingCustomizationStorage.load();
        }
        // With neither attached nor stored data there is nothing to prewarm, and the transition
        // goes ahead at once.
        if (source == null) {
            return CompletableFuture.completedFuture(null);
        }

        // This must build the same key as previewCacheKey, or the prewarmed textures would sit
        // under a key the screen never reads.
        Object cacheKey = player != null ? player.getUUID() + "_editor" : "editor_preview";
        // When a local CPM model is active only CPM equipment is scheduled and the future
        // completes at once, so the opening transition does not wait for it.
        if (player != null && CpmCosmeticCompatibility.isLocalModelActive()) {
            TextureCompositor.getCpmEquipmentOrSchedule(cacheKey, source, source.isSlimModel());
            return CompletableFuture.completedFuture(null);
        }
        if (!source.isBetterCharacterEnabled()) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.allOf(
                TextureCompositor.prewarmAsync(cacheKey, source),
                HairExtensionRenderer.prewarmColorTexture(source.getHairId(), source.getHairColor()));
    }

    @Override
    public void onClose() {
        ThemeMusicPlayer.stop();
        // Releases color picker textures.
        for (AbstractWidget w : tabWidgets) {
            if (w instanceof ColorPickerWidget cp)
                cp.releaseTextures();
        }
        TextureCompositor.invalidate(previewCacheKey());
        HairExtensionRenderer.invalidate(previewCacheKey());
        // Fading back to a null destination closes to the game when a world is loaded; otherwise
        // the screen this one was opened from is restored.
        ScreenTransition.fadeInTo(this::destinationAfterClose);
    }

    private Screen destinationAfterClose() {
        if (Minecraft.getInstance().level != null) {
            return null;
        }
        return openedFrom;
    }
}
