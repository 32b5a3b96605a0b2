/*
 * Produces tinted 64-square GUI preview images for clothing colour choices, keyed by category,
 * colour name and colour value. get returns the neutral preview when tinting is not wanted or not
 * supported, or when resources are missing, come from mismatched packs or have the wrong size.
 * Otherwise it builds the tinted copy synchronously on the calling thread, registers it as a
 * dynamic texture and caches its name. The cache is least-recently-used and bounded at 48 entries,
 * and clear releases all of them.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;

final class ClothingPreviewTextures {
    /**
     * Access order is on, so each cache hit moves its entry to the end and eviction removes the
     * least recently used preview.
     */
    private static final Map<String, ResourceLocation> CACHE = new LinkedHashMap<>(48, 0.75f, true);
    /**
     * Incremented per registered preview, so each dynamic texture gets a distinct name.
     */
    private static int serial;

    private ClothingPreviewTextures() {
    }

    static ResourceLocation get(String category, String color, int colorValue) {
        // Accessory categories and names ending in _male or _female take their neutral image from
        // clothing_source, all others from catalog; for example, "tops_female" resolves under
        // clothing_source.
        String directory = category.startsWith("accessories") || category.endsWith("_male")
                || category.endsWith("_female") ? "clothing_source" : "catalog";
        ResourceLocation neutral = location("textures/gui/" + directory + "/" + category + "/" + color + ".png");
        // A negative colour value, or a combination the catalog does not support, returns the
        // neutral image without touching the cache.
        if (colorValue < 0 || !ClothingTintCatalog.supports(category, color)) return neutral;
        // The key includes the numeric colour, so "shirts/red:255" and "shirts/red:256" are cached
        // as separate previews.
        String cacheKey = category + '/' + color + ':' + colorValue;
        ResourceLocation cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Optional<Resource> sourceResource = resources.getResource(
                location("textures/gui/clothing_source/" + category + "/" + color + ".png"));
        Optional<Resource> maskResource = resources.getResource(
                location("textures/gui/clothing_tint/" + category + "/" + color + ".png"));
        Optional<Resource> contentResource = resources.getResource(
                location("textures/customization/" + category + "/" + color + ".png"));
        Optional<Resource> contentCoverage = resources.getResource(
                location("textures/clothing_tint/" + category + "/" + color + ".png"));
        // All four resources must exist. Source, mask and content must come from one pack, and
        // coverage must match content; content and coverage are only checked here, never read.
        if (sourceResource.isEmpty() || maskResource.isEmpty() || contentResource.isEmpty()
                || contentCoverage.isEmpty()
                || !sourceResource.get().sourcePackId().equals(maskResource.get().sourcePackId())
                || !sourceResource.get().sourcePackId().equals(contentResource.get().sourcePackId())
                || !contentResource.get().sourcePackId().equals(contentCoverage.get().sourcePackId())) {
            return neutral;
        }
        try (InputStream sourceStream = sourceResource.get().open();
                InputStream maskStream = maskResource.get().open();
                NativeImage source = NativeImage.read(sourceStream);
                NativeImage controlledMask = NativeImage.read(maskStream)) {
            // Only 64 by 64 images are tinted; other sizes return the neutral image uncached, so
            // the check repeats on each call.
            if (source.getWidth() != 64 || source.getHeight() != 64 || controlledMask.getWidth() != 64
                    || controlledMask.getHeight() != 64) return neutral;
            NativeImage preview = new NativeImage(64, 64, true);
            try {
                FabricTint.Palette palette = new FabricTint.Palette(colorValue,
                        ClothingTintCatalog.referenceTone(category, color));
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        // The mask pixel's top byte, its alpha in NativeImage's ABGR packing, is
                        // the per-pixel tint weight.
                        preview.setPixelRGBA(x, y, palette.abgr(source.getPixelRGBA(x, y),
                                controlledMask.getPixelRGBA(x, y) >>> 24));
                    }
                }
                ResourceLocation dynamic = location("runtime_cloth_preview/" + serial++);
                Minecraft.getInstance().getTextureManager().register(dynamic, new DynamicTexture(preview));
                // Nulling preview after registration hands the image to the DynamicTexture, so the
                // finally block closes it only when registration was never reached.
                preview = null;
                CACHE.put(cacheKey, dynamic);
                // Beyond 48 entries, the least recently used preview is removed and its texture
                // released.
                while (CACHE.size() > 48) {
                    Iterator<Map.Entry<String, ResourceLocation>> expired = CACHE.entrySet().iterator();
                    ResourceLocation evicted = expired.next().getValue();
                    expired.remove();
                    Minecraft.getInstance().getTextureManager().release(evicted);
                }
                return dynamic;
            } finally {
                if (preview != null) preview.close();
            }
        } catch (Exception ignored) {
            // Any read or tint failure returns the neutral image and caches nothing.
            return neutral;
        }
    }

    /**
     * Releases every cached dynamic texture and empties the cache, while serial keeps counting up.
     */
    static void clear() {
        for (ResourceLocation location : CACHE.values()) Minecraft.getInstance().getTextureManager().release(location);
        CACHE.clear();
    }

    private static ResourceLocation location(String path) {
        return ResourceLocation.fromNamespaceAndPath("better_character", path);
    }
}
