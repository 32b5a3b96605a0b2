/*
 * Builds 64x64 thumbnail textures for catalog entries, tinted to the colors held in a
 * CustomizationData, and caches them by image path and color. get first maps the category through
 * ClothingTintCatalog.materialCategory and returns the plain base image whenever no tint applies.
 * Clothing and accessories go through clothing, which tints with a FabricTint palette in
 * tintClothing. Hair, facial hair, eyes, faces and two mark ids are tinted through a mask, a JSON
 * neutral value and an optional overlay. Both paths share one access-ordered cache capped at 96
 * entries, and clear releases every cached texture. Any failure falls back to the base image
 * without caching.
 */
package org.quaroro.kiura.better_character.legacy;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.IResource;
import net.minecraft.util.ResourceLocation;

import org.quaroro.kiura.better_character.client.render.FabricTint;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;

final class LegacyThumbnails {
    // Access-ordered so the least recently used thumbnails are evicted first.
    private static final Map<String, ResourceLocation> CACHE = new LinkedHashMap<String, ResourceLocation>(64, 0.75F, true);

    /**
     * Returns null only when the base image is missing; otherwise it returns the base image itself
     * whenever tinting is skipped or fails.
     */
    static ResourceLocation get(String category, String id, CustomizationData d) {
        String logicalCategory = category;
        category = ClothingTintCatalog.materialCategory(category, id, d.isGenderFemale());
        String path = category + "/" + id;
        // The catalog folder is used only when the material mapping left the category unchanged
        // and it is not accessories; every other case reads from clothing_source.
        ResourceLocation base = EditorScreen.gui((category.equals(logicalCategory) && !logicalCategory.equals("accessories") ? "catalog/" : "clothing_source/") + path);
        if (!LegacyTextures.exists(base)) return null;
        if (category.startsWith("clothes_") || logicalCategory.equals("accessories")) {
            // The top and bottom tints apply only to the item currently worn, while outerwear and
            // accessories look up a tint per id. For example, a clothes_top id other than the
            // shirt id gets -1 and returns the base image untinted.
            int color = logicalCategory.equals("clothes_top") && id.equals(d.getShirtId()) ? d.getTopTint()
                    : logicalCategory.equals("clothes_bottom") && id.equals(d.getPantsId()) ? d.getBottomTint()
                    : logicalCategory.equals("clothes_outer") ? d.getOuterwearTint(id)
                    : logicalCategory.equals("accessories") ? d.getAccessoryTint(id) : -1;
            return color < 0 ? base : clothing(category, id, color, base);
        }
        // Returns untinted unless the category is hair, facial_hair, eyes or faces, or it is marks
        // with id aging_01 or scarring_01.
        if (!category.equals("hair") && !category.equals("facial_hair") && !category.equals("eyes") && !category.equals("faces") && !(category.equals("marks") && (id.equals("aging_01") || id.equals("scarring_01")))) return base;
        ResourceLocation tint = EditorScreen.gui("catalog_tint/" + path);
        if (!LegacyTextures.exists(tint)) return base;
        int color = category.equals("eyes") ? d.getEyeColor()
                : category.equals("hair") || category.equals("facial_hair") ? d.getHairColor() : d.getBodyColor();
        // The color is part of the key, so each color of the same item gets its own cached
        // texture.
        String key = path + ":" + color;
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        Minecraft mc = Minecraft.func_71410_x();
        try {
            BufferedImage image = read(base);
            BufferedImage mask = read(tint);
            float neutral = 128.0F;
            // The neutral value comes from a JSON file beside the tint mask. If that file is
            // missing or has no neutral field, the error drops to the catch and the base image is
            // returned.
            ResourceLocation metadata = new ResourceLocation("better_character", "textures/gui/catalog_tint/" + path + ".json");
            try (Reader reader = new InputStreamReader(mc.func_110442_L().func_110536_a(metadata).func_110527_b(), "UTF-8")) {
                neutral = new JsonParser().parse(reader).getAsJsonObject().get("neutral").getAsFloat();
            }
            boolean irisOnly = category.equals("eyes");
            // Fixed 64 bounds are in range because read rejects any image that is not 64x64.
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    int pixel = mask.getRGB(x, y);
                    // Fully transparent mask pixels leave the base pixel unchanged.
                    if (pixel >>> 24 == 0) continue;
                    int colored = LegacyTextures.tint(pixel, color, neutral);
                    // For eyes, the tinted pixel is blended over the original instead of replacing
                    // it.
                    image.setRGB(x, y, irisOnly ? LegacyTextures.blend(image.getRGB(x, y), colored) : colored);
                }
            }
            // The optional overlay is blended after tinting, so its details sit on top of the
            // tinted color.
            ResourceLocation details = EditorScreen.gui("catalog_overlay/" + path);
            if (LegacyTextures.exists(details)) {
                BufferedImage overlay = read(details);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) image.setRGB(x, y, LegacyTextures.blend(image.getRGB(x, y), overlay.getRGB(x, y)));
                }
            }
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation result = mc.func_110434_K().func_110578_a("bc112_thumbnail", texture);
            CACHE.put(key, result);
            // Access order puts the least recently used key first, so evicting from the iterator's
            // head keeps the 96 most recent textures and releases the others.
            while (CACHE.size() > 96) {
                String first = CACHE.keySet().iterator().next();
                mc.func_110434_K().func_147645_c(CACHE.remove(first));
            }
            return result;
        } catch (Exception ignored) {
            // Nothing is cached on failure, so the same item is tried again on the next call.
            return base;
        }
    }

    /**
     * Returns the fallback when the source or mask is missing, when the four resources come from
     * different packs, or when reading or tinting throws.
     */
    private static ResourceLocation clothing(String category, String id, int color, ResourceLocation fallback) {
        String key = "fabric:" + category + "/" + id + ":" + color;
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        ResourceLocation source = EditorScreen.gui("clothing_source/" + category + "/" + id);
        ResourceLocation mask = EditorScreen.gui("clothing_tint/" + category + "/" + id);
        if (!LegacyTextures.exists(source) || !LegacyTextures.exists(mask)) return fallback;
        Minecraft mc = Minecraft.func_71410_x();
        try (IResource art = mc.func_110442_L().func_110536_a(LegacyTextures.part(category, id));
             IResource atlasMask = mc.func_110442_L().func_110536_a(new ResourceLocation("better_character", "textures/clothing_tint/" + category + "/" + id + ".png"));
             IResource small = mc.func_110442_L().func_110536_a(source);
             IResource marked = mc.func_110442_L().func_110536_a(mask)) {
            // All four images must come from the same resource pack to be combined.
            if (!art.func_177240_d().equals(small.func_177240_d()) || !art.func_177240_d().equals(atlasMask.func_177240_d()) || !art.func_177240_d().equals(marked.func_177240_d())) return fallback;
            // The category's reference tone from ClothingTintCatalog serves as the palette's
            // neutral value.
            BufferedImage image = tintClothing(read(source), read(mask), color, ClothingTintCatalog.referenceTone(category, id));
            ResourceLocation result = mc.func_110434_K().func_110578_a("bc112_fabric_thumbnail", new DynamicTexture(image));
            CACHE.put(key, result);
            while (CACHE.size() > 96) {
                String first = CACHE.keySet().iterator().next();
                mc.func_110434_K().func_147645_c(CACHE.remove(first));
            }
            return result;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Modifies source in place and returns it. Each pixel is recolored using the mask pixel's
     * alpha, 0 to 255. A size mismatch throws, which clothing turns into its fallback.
     */
    static BufferedImage tintClothing(BufferedImage source, BufferedImage mask, int color, float neutral) {
        if (source.getWidth() != mask.getWidth() || source.getHeight() != mask.getHeight()) throw new IllegalArgumentException("Fabric icon size mismatch");
        FabricTint.Palette palette = new FabricTint.Palette(color, neutral);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) source.setRGB(x, y, palette.argb(source.getRGB(x, y), mask.getRGB(x, y) >>> 24));
        }
        return source;
    }

    private static BufferedImage read(ResourceLocation id) throws IOException {
        try (InputStream in = Minecraft.func_71410_x().func_110442_L().func_110536_a(id).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            // Rejects undecodable images and any size other than 64x64, so callers can loop over
            // fixed bounds.
            if (image == null || image.getWidth() != 64 || image.getHeight() != 64) throw new IOException("Invalid thumbnail " + id);
            return image;
        }
    }

    static void clear() {
        // Every cached texture is released before the map is emptied, so no texture is left
        // registered without a cache entry.
        for (ResourceLocation id : CACHE.values()) Minecraft.func_71410_x().func_110434_K().func_147645_c(id);
        CACHE.clear();
    }
}
