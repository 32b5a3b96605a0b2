/*
 * Builds tinted copies of breast clothing override textures off the render thread and caches them
 * by original texture. get records the wanted colour in REQUESTED and, for a newly requested
 * colour, queues build on one daemon worker. build reads the 2048-square source and its mask,
 * measures a neutral tone under the mask, and writes a half-resolution 1024-square tinted image.
 * The client thread then registers that image. A generation counter bumped by clear, together with
 * the REQUESTED colour, makes any build whose request has changed discard its image. READY keeps
 * at most four finished entries in insertion order.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class ClothingOverrideTextures {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Better Character clothing details");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Latest wanted colour per original, written by get and read by the worker's staleness checks.
     */
    private static final Map<ResourceLocation, Integer> REQUESTED = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry> READY = new LinkedHashMap<>();
    /**
     * Changed only by clear; each queued build carries the value seen when it was queued.
     */
    private static volatile int generation;
    /**
     * Gives each registered texture a fresh name; it is incremented only inside the task run on
     * the client thread.
     */
    private static int serial;

    private record Entry(int color, ResourceLocation location) {}

    private ClothingOverrideTextures() {
    }

    static ResourceLocation get(ResourceLocation original, String category, String detail, int color) {
        // A negative colour means no tint: the request is dropped, so in-flight builds turn stale,
        // and the untinted original is returned.
        if (color < 0) {
            REQUESTED.remove(original);
            return original;
        }
        Integer previous = REQUESTED.put(original, color);
        Entry old = READY.get(original);
        if (old != null && old.color() == color) return old.location();
        // A build is queued only when the requested colour changed, so repeated calls do not queue
        // duplicates. Example: a first call with 0x336699 finds no previous value, queues a build
        // and returns null. The next call sees previous equal to 0x336699 and just returns
        // whatever READY holds.
        if (previous == null || previous != color) {
            int epoch = generation;
            WORKER.submit(() -> build(original, category, detail, color, epoch));
        }
        // While a new colour builds, the caller keeps getting the texture for the previous colour,
        // or null if there is none.
        return old == null ? null : old.location();
    }

    private static void build(ResourceLocation original, String category, String detail, int color, int epoch) {
        // Checked before loading, to skip work that is already superseded.
        if (stale(original, color, epoch)) return;
        NativeImage tinted = null;
        // Any exception is swallowed while the request stays in REQUESTED, so later calls with the
        // same colour do not queue another attempt.
        try {
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            Optional<Resource> source = resources.getResource(original);
            Optional<Resource> mask = resources.getResource(location(
                    "textures/clothing_tint/breast_overrides/" + category + "/" + detail + ".png"));
            // Source and mask must both exist and come from the same pack, so a pack that replaces
            // only one of them gets no tint.
            if (source.isEmpty() || mask.isEmpty()
                    || !source.get().sourcePackId().equals(mask.get().sourcePackId())) {
                return;
            }
            try (InputStream sourceStream = source.get().open();
                    InputStream maskStream = mask.get().open();
                    NativeImage image = NativeImage.read(sourceStream);
                    NativeImage maskImage = NativeImage.read(maskStream)) {
                // If either image is not 2048 by 2048, the build is abandoned silently.
                if (image.getWidth() != 2048 || image.getHeight() != 2048
                        || maskImage.getWidth() != 2048 || maskImage.getHeight() != 2048) return;
                FabricTint.Mask maskBounds = new FabricTint.Mask(2048, 2048, maskImage::getPixelRGBA);
                FabricTint.Neutral tone = new FabricTint.Neutral();
                // Each pixel inside the mask's min/max range is fed to the tone accumulator
                // together with the mask's alpha there.
                for (int y = maskBounds.minY; y < maskBounds.maxY; y++) {
                for (int x = maskBounds.minX; x < maskBounds.maxX; x++) {
                    tone.addAbgr(image.getPixelRGBA(x, y), maskBounds.alpha(x, y));
                }}
                FabricTint.Palette palette = new FabricTint.Palette(color, tone.value());
                tinted = new NativeImage(1024, 1024, true);
                // The output samples every second source pixel: output (x, y) reads source (2x,
                // 2y), so output (511, 3) reads (1022, 6).
                for (int y = 0; y < 1024; y++) {
                for (int x = 0; x < 1024; x++) {
                    tinted.setPixelRGBA(x, y, palette.abgr(image.getPixelRGBA(x * 2, y * 2),
                            maskBounds.alpha(x * 2, y * 2)));
                }}
            }
            // Rechecked after the costly loops; a stale image is closed here because nothing else
            // will own it.
            if (stale(original, color, epoch)) {
                tinted.close();
                return;
            }
            NativeImage completed = tinted;
            // Clearing tinted hands ownership to the scheduled task, so the finally block does not
            // close an image that is still pending.
            tinted = null;
            Minecraft.getInstance().execute(() -> {
                // Checked again on the client thread, since clear or a new colour may arrive while
                // the task waits.
                if (stale(original, color, epoch)) {
                    completed.close();
                    return;
                }
                ResourceLocation resource = location("runtime_clothing_detail/" + serial++);
                Minecraft.getInstance().getTextureManager().register(resource, new DynamicTexture(completed));
                Entry replaced = READY.put(original, new Entry(color, resource));
                // An older entry for the same original is released as soon as it is replaced.
                if (replaced != null) Minecraft.getInstance().getTextureManager().release(replaced.location());
                // Eviction drops the oldest-inserted originals beyond four and also forgets their
                // requests, so a later get queues a rebuild.
                while (READY.size() > 4) {
                    ResourceLocation expired = READY.keySet().iterator().next();
                    Minecraft.getInstance().getTextureManager().release(READY.remove(expired).location());
                    REQUESTED.remove(expired);
                }
            });
        } catch (Exception ignored) {
        } finally {
            // Only non-null here when building failed after the output image was allocated.
            if (tinted != null) tinted.close();
        }
    }

    private static boolean stale(ResourceLocation original, int color, int epoch) {
        return epoch != generation || !Integer.valueOf(color).equals(REQUESTED.get(original));
    }

    /**
     * Bumps the generation first so in-flight builds see themselves as stale, then releases every
     * registered texture.
     */
    static void clear() {
        generation++;
        REQUESTED.clear();
        for (Entry entry : READY.values()) Minecraft.getInstance().getTextureManager().release(entry.location());
        READY.clear();
    }

    private static ResourceLocation location(String path) {
        return ResourceLocation.fromNamespaceAndPath("better_character", path);
    }
}
