package org.quaroro.kiura.better_character.client;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Fades between screens through black. The 1.12.2 LegacyRevealScreen is the same fade in the old
 * API: 220 ms, eased, keys ignored meanwhile.
 */
public final class ScreenTransition {
    /**
     * The length of each fade in milliseconds, used for both fade out and fade in.
     */
    private static final float FADE_MS = 220.0F;

    private ScreenTransition() {
    }

    /**
     * Fades the current screen to black while the prewarm runs off the client thread, then opens
     * the screen the factory makes. That screen starts under its own black (the editor's opening
     * fade) and reports its first frame through {@link #finishOpeningHandoff}.
     */
    public static void fadeOutThenOpenAsync(Screen from, Supplier<Screen> factory,
                                            Supplier<? extends CompletableFuture<?>> prewarm) {
        // The prewarm starts at once, so it runs during the fade out.
        Minecraft.getInstance().setScreen(new FadeScreen(from, false, factory, prewarm.get()));
    }

    /**
     * Called every frame by the opened screen. The fade out ends on black and the opened screen
     * draws its own black until its content is ready, so once it has drawn no black of the
     * transition is left to lift; repeat calls do nothing.
     */
    public static void finishOpeningHandoff(Screen screen) {
    }

    /** Opens the destination (null: back to the game) under black that lifts over it. */
    public static void fadeInTo(Supplier<Screen> destination) {
        // This is evaluated once, before the fade starts. With null, the fade screen draws only
        // black and then sets no screen, returning to the game.
        Screen target = destination.get();
        // The future is already done, so only the 220 ms timer gates the switch.
        Minecraft.getInstance().setScreen(new FadeScreen(target, true, () -> target, CompletableFuture.completedFuture(null)));
    }

    private static float ease(float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        // A smoothstep curve, 3t² − 2t³. Example: t 0.25 gives 0.15625, and t 0.5 gives 0.5.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /** Draws a screen under a black overlay that darkens (fade out) or lifts (fade in), then switches. */
    private static final class FadeScreen extends Screen {
        private final Screen underneath;
        private final boolean lifting;
        private final Supplier<Screen> next;
        private final CompletableFuture<?> ready;
        /**
         * -1 means not started. init runs again on resize, and the first start is kept so the fade
         * does not restart.
         */
        private long start = -1L;

        FadeScreen(Screen underneath, boolean lifting, Supplier<Screen> next, CompletableFuture<?> ready) {
            super(Component.empty());
            this.underneath = underneath;
            this.lifting = lifting;
            this.next = next;
            this.ready = ready;
        }

        @Override
        protected void init() {
            // The screen faded in is built at full size first so it can draw beneath the black.
            if (lifting && underneath != null) underneath.init(minecraft, width, height);
            if (start < 0L) start = Util.getMillis();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The pointer is kept off the screen beneath so it shows no hover while fading.
            if (underneath != null) underneath.render(graphics, -100, -100, partialTick);
            float t = ease((Util.getMillis() - start) / FADE_MS);
            // The alpha goes in the top byte with black RGB. Example: t 0.5 gives 128 << 24, that
            // is 0x80000000.
            graphics.fill(0, 0, width, height, Math.round(255.0F * (lifting ? 1.0F - t : t)) << 24);
            // The switch waits for the prewarm, so the new screen opens with its textures ready.
            if (t >= 1.0F && ready.isDone()) minecraft.setScreen(next.get());
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Every key is swallowed, Escape included, so the fade cannot be cut short.
            return true;
        }

        @Override
        public boolean isPauseScreen() {
            // The game keeps running during the fade.
            return false;
        }
    }
}
