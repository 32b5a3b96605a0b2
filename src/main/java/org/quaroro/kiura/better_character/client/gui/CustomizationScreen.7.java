package org.quaroro.kiura.better_character.client.gui;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;
import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.ClientPreferenceStorage;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.client.ThemeMusicPlayer;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.AppearanceSaveTransaction;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.CosmeticWithdrawalPacket;
import org.quaroro.kiura.better_character.sound.ModSounds;
import org.slf4j.Logger;

/**
 * Full-screen client-side editor for the character appearance.
 */
public class CustomizationScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static GuiStyle currentStyle = GuiStyle.PLANICIE;

    private static boolean musicEnabled = true;

    private final CustomizationData original = new CustomizationData();
    private CustomizationData live;
    private boolean originalMusicEnabled = true;
    private BodyFormViewport bodyForm;
    private EditBox hexInput;
    private EditBox eyeHexInput;
    private EditBox bodyHexInput;
    private EditBox accessoryHexInput;
    private boolean resetConfirmationVisible;
    private ThemedButton resetDialogConfirmButton;
    private ThemedButton resetDialogCancelButton;
    private ColorPickerWidget hairPicker;
    private ColorPickerWidget eyePicker;
    private ColorPickerWidget bodyPicker;
    private ColorPickerWidget clothingPicker;
    private ColorPickerWidget accessoryPicker;
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    private final PreviewPointerCapture previewPointer = new PreviewPointerCapture();

    private boolean closing;

    private ThemedButton withdrawalButton;
    /**
     * Cosmetic access epoch the current withdrawal was started under.
     */
    private long withdrawalEpoch;
    private long nextWithdrawalRequest;
    /**
     * Set once the close fade has handed off to {@link #onClose()}.
     */
    private boolean closeCommitted;

    private long closeStartMillis;
    /**
     * Time (ms) the opening fade started, once the preview content was ready.
     */
    private long openStartMillis;

    private boolean openTimerArmed = false;
    private long openingWaitStartMillis;
    private boolean openingContentReady;

    private boolean confirmingClose;

    private final ModalNavigation modalNavigation = new ModalNavigation();
    private ThemedButton dialogSaveButton;
    private ThemedButton dialogDiscardButton;
    private int dialogX1;
    private int dialogY1;
    private int dialogX2;
    private int dialogY2;

    private long lastVanillaMusicStopMillis = 0L;

    private static void drawScaledCenteredText(GuiGraphics g, Component msg,
                                               int cx, int cy, float scale, int color) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0f);
        if (scale != 1f) {
            pose.scale(scale, scale, 1f);
        }

        g.drawCenteredString(font, msg, 0, -4, color);
        pose.popPose();
    }

    /**
     * Draws a rectangle outline of the given thickness.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int thickness, int color) {
        g.fill(x, y, x + w, y + thickness, color);
        g.fill(x, y + h - thickness, x + w, y + h, color);
        g.fill(x, y, x + thickness, y + h, color);
        g.fill(x + w - thickness, y, x + w, y + h, color);
    }

    /**
     * Applies the text field hair colour to the live data and pickers.
     */
    private void applyHexHairColor() {
        if (hexInput == null) return;
        String text = hexInput.getValue().trim().replace("#", "");
        if (!text.matches("[0-9a-fA-F]{6}")) return;
        int color = Integer.parseInt(text, 16);
        live.setHairColor(color);
        if (hairPicker != null) {
            hairPicker.setColor(color);
        }
    }

    /**
     * Applies the text field body colour to the live data and picker. No-op while a CPM model is active.
     */
    private void applyHexBodyColor() {
        if (bodyHexInput == null || CpmCosmeticCompatibility.isLocalModelActive()) return;
        String text = bodyHexInput.getValue().trim().replace("#", "");
        if (!text.matches("[0-9a-fA-F]{6}")) return;
        int color = Integer.parseInt(text, 16);
        live.setBodyColor(color);
        if (bodyPicker != null) {
            bodyPicker.setColor(color);
        }
    }

    /**
     * Applies the iris hex field value to {@link #live} and its picker.
     */
    private void applyHexEyeColor() {
        if (eyeHexInput == null) return;
        String text = eyeHexInput.getValue().trim().replace("#", "");
        if (!text.matches("[0-9a-fA-F]{6}")) return;
        int color = Integer.parseInt(text, 16);
        live.setEyeColor(color);
        if (eyePicker != null) {
            eyePicker.setColor(color);
        }
    }

    /**
     * @return true when the live settings currently differ from the snapshot
     */
    private boolean isDirty() {
        return live != null && !live.serializeNBT().equals(original.serializeNBT());
    }

    /**
     * Closes directly when nothing changed; otherwise asks before edits would be lost.
     */
    private void requestClose() {
        finishPointerInteraction();
        if (!isDirty()) {
            beginClose();
            return;
        }
        openCloseConfirmDialog();
    }

    private void openCloseConfirmDialog() {
        finishPointerInteraction();
        confirmingClose = true;
        int dw = Math.min(this.width - 24, Math.max(240, Math.round(this.width * 0.32f)));
        int bodyLines = this.wrappedModalMessage("better_character.unsaved.message", dw - 40).size();
        int dh = Math.min(this.height - 24, Math.max(
                67 + (this.font.lineHeight + 1) * bodyLines,
                Math.max(90, Math.round(this.height * 0.18f))));
        this.dialogX1 = (this.width - dw) / 2;
        this.dialogY1 = (this.height - dh) / 2;
        this.dialogX2 = this.dialogX1 + dw;
        this.dialogY2 = this.dialogY1 + dh;
        int bw = (dw - 30) / 2;
        int by = this.dialogY2 - 30;
        this.dialogSaveButton = new ThemedButton(this.dialogX1 + 10, by, bw, 20,
                Component.translatable("better_character.unsaved.save_and_exit"),
                b -> applyAndClose(), () -> false, true, true);
        this.dialogDiscardButton = new ThemedButton(this.dialogX1 + 20 + bw, by, bw, 20,
                Component.translatable("better_character.unsaved.discard_and_exit"),
                b -> cancelAndClose(), () -> false, true);
        this.modalNavigation.reset(0);
        this.focusModalButton();
    }

    /**
     * The save-and-exit / discard-and-exit overlay that replaces the editor until resolved.
     */
    private void renderCloseConfirmOverlay(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dim the editor behind the modal.
        g.fill(0, 0, this.width, this.height, 0xA0000000);

        g.fill(dialogX1, dialogY1, dialogX2, dialogY2, opaque(currentPanelColor()));
        drawBorder(g, dialogX1, dialogY1, dialogX2 - dialogX1, dialogY2 - dialogY1, 2, currentAccentColor());
        g.drawCenteredString(this.font, Component.translatable("better_character.unsaved.title"),
                (dialogX1 + dialogX2) / 2, dialogY1 + 12, 0xFFFFFFFF);
        int ly = dialogY1 + 28;
        for (FormattedCharSequence line : wrappedModalMessage(
                "better_character.unsaved.message", dialogX2 - dialogX1 - 40)) {
            g.drawCenteredString(this.font, line, (dialogX1 + dialogX2) / 2, ly, 0xFFDDDDDD);
            ly += this.font.lineHeight + 1;
        }
        dialogSaveButton.render(g, mouseX, mouseY, partial);
        dialogDiscardButton.render(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (closing) {
            return true;
        }

        if (resetConfirmationVisible || confirmingClose) {
            switch (modalNavigation.key(keyCode, this.hasShiftDown())) {
                case CANCEL -> dismissModal();
                case FOCUS -> this.focusModalButton();
                case ACTIVATE -> {
                    ThemedButton button = modalButton(modalNavigation.selected());
                    if (button != null) {
                        button.playDownSound(Minecraft.getInstance().getSoundManager());
                        button.onPress();
                    }
                }
                default -> {
                }
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {

            if (closeClothingTintEditor()) {
                return true;
            }

            this.requestClose();
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && accessoryHexInput != null && accessoryHexInput.isFocused()) {
            applyHexAccessoryColor();
            return true;
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        if (bodyForm != null) {
            bodyForm.revealFocus();
        }
        return handled;
    }

    /**
     * Finishes color dragging before a keyboard/modal transition can intercept its button release.
     */
    private void finishPointerInteraction() {
        for (ColorPickerWidget picker : new ColorPickerWidget[]{
                hairPicker, eyePicker, bodyPicker, clothingPicker, accessoryPicker
        }) {
            if (picker != null) {
                picker.finishPicking();
            }
        }
        previewPointer.cancel();
        this.setDragging(false);
        this.setFocused(null);
    }

    private ThemedButton modalButton(int id) {
        if (resetConfirmationVisible) {
            return id == 0 ? resetDialogConfirmButton : resetDialogCancelButton;
        }
        if (confirmingClose) {
            return id == 0 ? dialogSaveButton : dialogDiscardButton;
        }
        return null;
    }

    private void focusModalButton() {
        this.setFocused(modalButton(modalNavigation.selected()));
    }

    private void dismissModal() {
        resetConfirmationVisible = false;
        confirmingClose = false;
        this.setFocused(null);
        this.setDragging(false);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (confirmingClose || resetConfirmationVisible || closing) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        cancelWithdrawal();
        if (closing) {
            return true;
        }
        if (resetConfirmationVisible) {
            if (clickModalButton(resetDialogConfirmButton, 0, mouseX, mouseY, button)) return true;
            if (clickModalButton(resetDialogCancelButton, 1, mouseX, mouseY, button)) return true;
            return true;
        }
        if (confirmingClose) {
            if (clickModalButton(dialogSaveButton, 0, mouseX, mouseY, button)) return true;
            if (clickModalButton(dialogDiscardButton, 1, mouseX, mouseY, button)) return true;
            return true;
        }

        // Right-clicking a withdrawable catalog piece starts a hold-to-withdraw request.
        if (button == 1) {
            for (ThemedButton piece : clickableCatalogButtons(mouseX, mouseY)) {
                if (piece.active && piece.visible && piece.cosmeticCategory != null
                        && piece.isMouseOver(mouseX, mouseY)
                        && ClientCosmeticAccess.canWithdraw(piece.cosmeticCategory, piece.cosmeticId)) {
                    withdrawalButton = piece;
                    withdrawalEpoch = ClientCosmeticAccess.epoch();
                    piece.withdrawalStarted = Util.getMillis();
                    nextWithdrawalRequest = piece.withdrawalStarted + 5000L;
                    sendWithdrawal(1);
                    return true;
                }
            }
        }

        if (bodyForm != null) {
            bodyForm.position();
            if (bodyForm.beginBar(mouseX, mouseY, button)) {
                this.setFocused(null);
                this.setDragging(true);
                return true;
            }
        }

        List<AbstractWidget> hidden = new ArrayList<>();
        if (bodyForm != null && !bodyForm.contains(mouseX, mouseY)) {
            for (AbstractWidget child : bodyForm.widgets) {
                if (child.visible) {
                    hidden.add(child);
                    child.visible = false;
                }
            }
        }
        boolean handled;
        try {
            handled = super.mouseClicked(mouseX, mouseY, button);
        } finally {
            for (AbstractWidget child : hidden) {
                child.visible = true;
            }
        }

        if (getFocused() != null && !this.children().contains(getFocused())) {
            this.setFocused(null);
            this.setDragging(false);
        }
        if (resetConfirmationVisible || confirmingClose) {
            focusModalButton();
        }
        if (handled) return true;

        if (previewPointer.begin(button, this.isInsidePreview(mouseX, mouseY))) {
            this.setFocused(null);
            this.setDragging(true);
            return true;
        }
        return false;
    }

    private boolean clickModalButton(ThemedButton button, int id, double mouseX, double mouseY, int mouseButton) {
        if (!button.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        modalNavigation.reset(id);
        focusModalButton();
        return button.mouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (bodyForm != null && bodyForm.draggingBar && button == 0) {
            bodyForm.draggingBar = false;
            this.setDragging(false);
            return true;
        }
        if (previewPointer.finish(button)) {
            this.setDragging(false);
            return true;
        }
        if (button == 1 && withdrawalButton != null) {
            cancelWithdrawal();
            return true;
        }
        if (closing) {
            return true;
        }
        if (resetConfirmationVisible) {
            resetDialogConfirmButton.mouseReleased(mouseX, mouseY, button);
            resetDialogCancelButton.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        if (confirmingClose) {
            dialogSaveButton.mouseReleased(mouseX, mouseY, button);
            dialogDiscardButton.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Commits the edited appearance and starts closing once the save has been accepted.
     */
    private void applyAndClose() {
        if (closing || closeCommitted) return;
        Minecraft mc = Minecraft.getInstance();
        boolean sent;
        try {
            sent = AppearanceSaveTransaction.commit(
                    live, ClientCosmeticAccess::sanitize,
                    sanitized -> mc.getConnection() != null
                            ? ClientCustomizationEvents.submitAppearance(sanitized)
                            : PendingCustomizationStorage.trySavePending(sanitized),
                    sanitized -> {
                        LocalPlayer player = mc.player;
                        if (player == null) return;
                        player.getData(CustomizationAttachments.CUSTOMIZATION).copyAppearanceFrom(sanitized);
                        BetterCharacterHeightApi.refresh(player);
                        if (CpmCosmeticCompatibility.isLocalModelActive()) {
                            TextureCompositor.getCpmEquipmentOrSchedule(
                                    player.getUUID(), sanitized,
                                    player.getSkin().model() == PlayerSkin.Model.SLIM);
                        } else if (sanitized.isBetterCharacterEnabled()) {
                            TextureCompositor.getOrSchedule(player.getUUID(), sanitized, null);
                        }
                    });
        } catch (RuntimeException exception) {
            LOGGER.error("[better_character] Appearance commit failed; recovery file is retained", exception);
            sent = false;
        }
        if (!sent) {
            mc.getToasts().addToast(SystemToast.multiline(mc, SystemToast.SystemToastId.WORLD_ACCESS_FAILURE,
                    Component.translatable("better_character.save.failed"),
                    Component.translatable("better_character.save.failed.detail")));
            return;
        }
        ClientPreferenceStorage.saveMusicEnabled(musicEnabled);
        beginClose();
    }

    private void sendWithdrawal(int phase) {
        if (withdrawalButton == null || Minecraft.getInstance().getConnection() == null) return;
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(
                phase, withdrawalEpoch, withdrawalButton.cosmeticCategory.commandName(),
                withdrawalButton.cosmeticId));
    }

    private void cancelWithdrawal() {
        if (withdrawalButton == null) return;
        sendWithdrawal(0);
        withdrawalButton.withdrawalStarted = 0L;
        withdrawalButton = null;
    }

    private void updateWithdrawal(int mouseX, int mouseY) {
        if (withdrawalButton == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (closing || confirmingClose || resetConfirmationVisible || !mc.isWindowActive()
                || GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                        != GLFW.GLFW_PRESS
                || !withdrawalButton.isMouseOver(mouseX, mouseY)
                || !ClientCosmeticAccess.canWithdraw(withdrawalButton.cosmeticCategory, withdrawalButton.cosmeticId)
                || ClientCosmeticAccess.epoch() != withdrawalEpoch) {
            cancelWithdrawal();
            return;
        }
        long now = Util.getMillis();
        // Give up on a hold that has lasted too long.
        if (now - withdrawalButton.withdrawalStarted > 14_000L) {
            cancelWithdrawal();
            return;
        }
        if (now < nextWithdrawalRequest) return;
        sendWithdrawal(2);
        nextWithdrawalRequest = now + 500L;
    }

    @Override
    public void removed() {
        cancelWithdrawal();
        previewPointer.cancel();
        for (AbstractWidget widget : tabWidgets) {
            if (widget instanceof ColorPickerWidget picker) picker.releaseTextures();
            if (widget instanceof ThemedButton button) button.releasePreview();
            if (widget instanceof CatalogScrollPanel panel) panel.releasePreviews();
        }
        super.removed();
    }

    /**
     * Discards unsaved changes, restores the music preference and starts closing.
     */
    private void cancelAndClose() {
        musicEnabled = originalMusicEnabled;
        beginClose();
    }

    private void beginClose() {
        cancelWithdrawal();
        if (closing) return;
        closing = true;
        closeCommitted = false;
        closeStartMillis = Util.getMillis();
    }

    private void updateCloseAnimation() {
        if (!closing) return;
        long elapsed = Util.getMillis() - closeStartMillis;
        if (!closeCommitted && elapsed >= 196L) {
            closeCommitted = true;
            this.onClose();
        }
    }

    private float openCloseOverlayAlpha() {
        if (!closing) return 0f;
        long now = Util.getMillis();
        float t = Math.min(1f, (now - closeStartMillis) / 180f);
        return smootherstep(t);
    }

    /**
     * Opening fade progress: 0 until the preview content is ready, then rising to 1.
     */
    private float openT() {
        if (!openingContentReady) return 0f;
        long elapsed = Util.getMillis() - openStartMillis;
        return Math.min(1f, elapsed / 180f);
    }

    private void updateOpeningReadiness() {
        if (openingContentReady || !openTimerArmed) return;
        long now = Util.getMillis();
        boolean ready = live == null
                || !live.isBetterCharacterEnabled()
                || (TextureCompositor.isReady(previewCacheKey(), live)
                && HairExtensionRenderer.isColorTextureReady(live));
        // Start the fade anyway once the preview has been waited on for too long.
        if (!ready && now - openingWaitStartMillis < 2000L) return;
        openingContentReady = true;
        openStartMillis = now;
    }

    private float openingOverlayAlpha() {
        return 1f - smootherstep(openT());
    }

    private float ownOverlayAlpha() {
        return closing ? openCloseOverlayAlpha() : openingOverlayAlpha();
    }

    private boolean ownFadeActive() {
        return closing || openT() < 1f;
    }

    /**
     * Draws the black overlay of the opening and closing fades over the whole screen.
     */
    private void renderOpenCloseFade(GuiGraphics g) {
        float alpha = ownOverlayAlpha();
        if (alpha <= 0.001f) return;
        int argb = Math.round(alpha * 255f) << 24;
        g.flush();
        RenderSystem.disableDepthTest();
        g.fill(RenderType.guiOverlay(), 0, 0, this.width, this.height, argb);
        g.flush();
    }

    /**
     * Keeps the theme music in step with the screen state.
     */
    private void updateThemeMusic() {
        Minecraft mc = Minecraft.getInstance();

        // While closing, stop the theme music.
        if (closing) {
            ThemeMusicPlayer.stop();
            return;
        }

        // Stop vanilla music at most once per second.
        long now = Util.getMillis();
        if (now - lastVanillaMusicStopMillis > 1000L) {
            mc.getMusicManager().stopPlaying();
            lastVanillaMusicStopMillis = now;
        }

        if (!musicEnabled) {
            ThemeMusicPlayer.stop();
            return;
        }

        ThemeMusicPlayer.ensurePlaying(themeMusicVariantsFor(currentStyle));
    }

    /**
     * Returns the sound pool for a theme; each palette can provide several musical variants.
     */
    private static SoundEvent[] themeMusicVariantsFor(GuiStyle style) {
        List<? extends Supplier<SoundEvent>> pool = switch (style) {
            case PLANICIE -> List.of(ModSounds.THEME_PLANICIE_1, ModSounds.THEME_PLANICIE_2, ModSounds.THEME_PLANICIE_3);
            case CEU -> List.of(ModSounds.THEME_CEU_1, ModSounds.THEME_CEU_2, ModSounds.THEME_CEU_3);
            case ESPACO -> List.of(ModSounds.THEME_ESPACO_1, ModSounds.THEME_ESPACO_2, ModSounds.THEME_ESPACO_3);
            case CHAMAS -> List.of(ModSounds.THEME_CHAMAS_1, ModSounds.THEME_CHAMAS_2, ModSounds.THEME_CHAMAS_3);
        };
        return pool.stream().map(Supplier::get).toArray(SoundEvent[]::new);
    }

}
