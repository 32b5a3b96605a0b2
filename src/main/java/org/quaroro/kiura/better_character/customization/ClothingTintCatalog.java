/*
 * Reads clothing-materials.properties from the mod's assets once, at class load, and answers which
 * clothing ids can be tinted and what reference colour and tone each has. Keys take the form
 * category/id for a hex colour and category/id.tone for a tone, and categories ending in _female
 * or _male override the plain one where they list the id. If the resource is absent or unreadable
 * the table is empty, so every supports check is false and every lookup returns its default.
 */
package org.quaroro.kiura.better_character.customization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Metadados de tintura lidos de clothing-materials.properties. */
public final class ClothingTintCatalog {
    /**
     * The sentinel -1 lies outside the 24-bit colour range, so it cannot clash with a real colour.
     */
    public static final int ORIGINAL = -1;
    /**
     * Must stay above the id sets, because static fields initialize in source order and ids reads
     * MATERIALS.
     */
    private static final Properties MATERIALS = load();
    private static final Set<String> TOPS = ids("clothes_top");
    private static final Set<String> BOTTOMS = ids("clothes_bottom");
    private static final Set<String> OUTERWEAR = ids("clothes_outer");
    private static final Set<String> ACCESSORIES = ids("accessories");

    private ClothingTintCatalog() {
    }

    private static Properties load() {
        Properties result = new Properties();
        // A null stream means the resource is missing; that case and read errors both leave the
        // table empty.
        try (InputStream input = ClothingTintCatalog.class.getResourceAsStream("/assets/better_character/clothing-materials.properties")) {
            if (input != null) {
                result.load(input);
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    private static Set<String> ids(String category) {
        Set<String> result = new LinkedHashSet<>();
        String prefix = category + "/";
        // Keys are sorted first and then collected into an insertion-ordered set, so ids iterate
        // alphabetically. Tone keys are skipped so each id appears once.
        for (String key : new TreeSet<>(MATERIALS.stringPropertyNames())) {
            if (key.startsWith(prefix) && !key.endsWith(".tone")) {
                result.add(key.substring(prefix.length()));
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public static Set<String> topIds() {
        return TOPS;
    }

    public static Set<String> bottomIds() {
        return BOTTOMS;
    }

    public static Set<String> outerwearIds() {
        return OUTERWEAR;
    }

    public static Set<String> accessoryIds() {
        return ACCESSORIES;
    }

    /**
     * Rebuilt from the table on every call, unlike the cached sets above.
     */
    public static Set<String> idsForCategory(String category) {
        return ids(category);
    }

    public static Set<String> materialCategories() {
        Set<String> categories = new TreeSet<>();
        for (String key : MATERIALS.stringPropertyNames()) {
            // Takes the text before the first slash, so gendered variants appear as categories of
            // their own.
            if (key.contains("/")) {
                categories.add(key.substring(0, key.indexOf('/')));
            }
        }
        return Collections.unmodifiableSet(categories);
    }

    public static boolean supportsTop(String id) {
        return TOPS.contains(id);
    }

    public static boolean supportsBottom(String id) {
        return BOTTOMS.contains(id);
    }

    public static boolean supportsOuterwear(String id) {
        return OUTERWEAR.contains(id);
    }

    public static boolean supportsAccessories(String id) {
        return ACCESSORIES.contains(id);
    }

    public static boolean supports(String category, String id) {
        // Matches only the colour key, so an id that has just a tone entry counts as unsupported.
        return MATERIALS.containsKey(category + "/" + id);
    }

    public static String materialCategory(String category, String id, boolean female) {
        // For category clothes_top and a female look, uses clothes_top_female if that category
        // lists the id, and clothes_top otherwise.
        String variant = category + (female ? "_female" : "_male");
        return supports(variant, id) ? variant : category;
    }

    public static int referenceColor(String category, String id, boolean female) {
        return referenceColor(materialCategory(category, id, female), id);
    }

    public static int referenceColor(String category, String id) {
        try {
            // Parsed as hex, so "FF0000" gives 0xFF0000; a missing key or an unparsable value
            // yields 0xFFFFFF.
            return Integer.parseInt(MATERIALS.getProperty(category + "/" + id, "FFFFFF"), 16);
        } catch (NumberFormatException invalid) {
            return 0xFFFFFF;
        }
    }

    public static float referenceTone(String category, String id) {
        try {
            float value = Float.parseFloat(MATERIALS.getProperty(category + "/" + id + ".tone", "128"));
            // Clamped to 0–255, with non-finite values replaced by 128: "300" gives 255 and "NaN"
            // gives 128.
            return Float.isFinite(value) ? Math.max(0.0F, Math.min(255.0F, value)) : 128.0F;
        } catch (NumberFormatException invalid) {
            return 128.0F;
        }
    }

    public static int normalize(int rgb) {
        // Keeps values from 0 to 0xFFFFFF and maps anything else, including ORIGINAL itself, to
        // ORIGINAL.
        return rgb >= 0 && rgb <= 0xFFFFFF ? rgb : ORIGINAL;
    }
}
