/*
 * Holds the fixed id lists for each character customization slot and the checks that validate a
 * stored or incoming id against them. An id is first passed through TextureIds.canonical under an
 * alias group chosen by which list constant was given, then tested for membership in that list, so
 * legacy ids resolve to their current names before the check. Further rules name retired shirt and
 * accessory ids, the accessories that hide hair, and which outerwear ids are accepted or count as
 * tunics.
 */
package org.quaroro.kiura.better_character.customization;

import java.util.List;
import java.util.Set;

public final class CustomizationCatalog {
    /**
     * "none" comes first so that single can fall back to a listed value, and short_09 sits among
     * the medium ids in list order.
     */
    public static final List<String> HAIR = List.of(
            "none",
            "short_01", "short_02", "short_03", "short_04", "short_05", "short_06", "short_07", "short_08",
            "medium_01", "medium_02", "medium_03", "medium_04", "medium_05", "medium_06", "medium_07", "medium_08",
            "medium_09", "medium_10", "medium_11", "medium_12", "medium_13", "medium_14", "medium_15", "short_09",
            "medium_16", "medium_17",
            "long_01", "long_02", "long_03", "long_04", "long_05", "long_06", "long_07", "long_08"
    );
    /**
     * Has no "none" entry, like MARKS and ACCESSORIES, so single returns "none" for these lists
     * even though it is not one of their members.
     */
    public static final List<String> FACIAL_HAIR = List.of("eyebrows_01", "eyebrows_02", "eyebrows_03", "eyebrows_04",
            "eyebrows_05", "eyebrows_06", "eyebrows_07", "eyebrows_08", "eyebrows_09", "eyebrows_10", "beard_01",
            "beard_02", "beard_03", "beard_04", "mustache_01", "mustache_02");
    public static final List<String> EYES = List.of("none", "eyes_01", "eyes_02", "eyes_03", "eyes_04", "eyes_05",
            "eyes_06", "eyes_07", "eyes_08", "eyes_09", "eyes_10", "eyes_11", "eyes_12", "eyes_13", "eyes_14",
            "eyes_15", "eyes_16", "eyes_17", "eyes_18", "eyes_19", "eyes_20", "eyes_21", "eyes_22", "eyes_23");
    public static final List<String> FACES = List.of("none", "face_style_01", "face_style_02", "face_style_03",
            "face_style_04", "face_style_05", "face_style_06", "face_style_07", "face_style_08", "face_style_09",
            "face_style_10", "face_style_11", "face_style_12", "face_style_13", "face_style_14", "face_style_15",
            "face_style_16", "face_style_17", "face_style_18", "face_style_19", "face_style_20", "face_style_21",
            "face_style_22");
    /**
     * Omits top_30 and open_black_jacket_01, which isRetired names; since TextureIds maps
     * "default" to open_black_jacket_01, single("default", SHIRTS) yields "none".
     */
    public static final List<String> SHIRTS = List.of(
            "none",
            "green_long_sleeve_shirt_01",
            "top_01", "top_02",
            "top_03", "top_04", "top_05", "top_06", "top_07", "top_08", "top_09", "top_10",
            "top_11", "top_12", "top_13", "top_14", "top_15", "top_16", "top_17", "top_18",
            "top_19", "top_20", "top_21", "top_22", "top_23", "top_24", "top_25", "top_26",
            "top_27", "top_28", "top_29",
            "top_31", "top_32", "top_33", "top_34", "top_35", "top_36",
            "hisoka_01");
    public static final List<String> PANTS = List.of(
            "none", "black_pants_01", "gray_pants_02", 
            "bottom_01", "bottom_02", "bottom_03", "bottom_04", "bottom_05", "bottom_06", "bottom_07", "bottom_08", 
            "bottom_09", "bottom_10", "bottom_11", "bottom_12", "bottom_13", "bottom_14", "bottom_15", "bottom_16", 
            "bottom_17", "bottom_18", "bottom_19", "bottom_20", "bottom_21", "bottom_22", "bottom_23", "bottom_24", 
            "bottom_25", "bottom_26", "bottom_27", "bottom_28", "bottom_29", "bottom_30", "bottom_31", "bottom_32",
            "bottom_33", "bottom_34",
            "hisoka_01"
    );            
    public static final List<String> OUTERWEAR = List.of("none", "hood_01", "hood_02", "collar_01", "collar_02",
            "collar_03", "sleeve_01", "ruffle_01", "ruffle_02", "cloak_01", "cape_01", "cape_02", "collar_04",
            "sash_01", "tunic_01", "tunic_02", "cape_03", "cape_04", "hood_03", "tunic_03", "cape_05");
    public static final List<String> MARKS = List.of("cheek_01", "freckles_01", "scar_01", "scar_02", "scar_03",
            "scar_04", "scar_05", "scar_06", "tattoo_dragon_01", "tattoo_02", "tattoo_chrollo_03", "tattoo_gaara_04",
            "tattoo_ban_05", "chest_mark_01", "makeup_01", "scarring_01", "aging_01", "bleeding_01","scar_07","bleeding_02",
            "bleeding_03","bleeding_04");
    public static final List<String> ACCESSORIES = List.of("necklace_01", "necklace_02", "necklace_03", "earring_01",
            "earring_02", "earring_03", "glasses_01", "bandage_01", "eye_bandage_01", "mask_01", "mask_02", "mask_03",
            "iron_arm_01", "armband_01", "eyepatch_01", "eyepatch_02", "cartridge_pouch_01", "waist_pouch_01", "glove_03",
            "glove_04","bandage_02","headband_01", "cigarette_01", "glasses_02");
    /**
     * Unlike the other lists this is a Set and has no alias group of its own; passed to canonical
     * it would fall through to the accessories group.
     */
    public static final Set<String> BACKGROUNDS = Set.of("planicie", "ceu", "espaco", "chamas");

    private CustomizationCatalog() {
    }

    /**
     * Matches only exact current ids, so a legacy name such as mascara_01 must be canonicalized
     * first; a null list throws.
     */
    public static boolean hidesHair(List<String> accessories) {
        return accessories.contains("mask_01") || accessories.contains("mask_03");
    }

    public static String canonical(String value, List<String> allowed) {
        // Chooses the alias group by reference identity, so only these exact constants select
        // their group; a copied or filtered list, or any other collection, is looked up as
        // accessories.
        String group = allowed == HAIR ? "hair" : allowed == FACIAL_HAIR ? "facial_hair"
                : allowed == EYES ? "eyes" : allowed == FACES ? "faces" : allowed == SHIRTS ? "clothes_top"
                        : allowed == PANTS ? "clothes_bottom" : allowed == OUTERWEAR ? "clothes_outer"
                                : allowed == MARKS ? "marks" : "accessories";
        return TextureIds.canonical(group, value);
    }

    public static String single(String value, List<String> allowed) {
        // A null value becomes "none" here and a legacy id becomes its current one: "curto_03"
        // with HAIR becomes "short_03", which is listed and returned, while an unaliased unknown
        // id such as "tranca_01" is not listed, so the result is "none".
        value = canonical(value, allowed);
        return value != null && allowed.contains(value) ? value : "none";
    }

    /**
     * Does no alias lookup, so a legacy id like "capuz_01" is rejected here even though single
     * would map it to hood_01; "none" never counts as selectable.
     */
    public static boolean selectable(String value, List<String> allowed) {
        return value != null && !value.equals("none") && allowed.contains(value);
    }

    /**
     * Also compares lists by identity; only SHIRTS and ACCESSORIES have retired ids, and glove_01
     * and glove_02 are alias targets in TextureIds that ACCESSORIES does not list.
     */
    public static boolean isRetired(String id, List<String> catalog) {
        if (catalog == SHIRTS)
            return "top_30".equals(id) || "open_black_jacket_01".equals(id);
        return catalog == ACCESSORIES && ("glove_01".equals(id) || "glove_02".equals(id));
    }

    /**
     * Accepts every shirt and pants pair.
     */
    public static boolean supportsOuterwear(String shirtId, String pantsId) {
        return true;
    }

    /**
     * The result depends only on outerwearId: "none" or a listed outerwear id passes, while a
     * legacy or null id fails.
     */
    public static boolean supportsOuterwear(String shirtId, String pantsId, String outerwearId) {
        return "none".equals(outerwearId) || selectable(outerwearId, OUTERWEAR);
    }

    /**
     * Tunic ids are told apart by prefix alone; null gives false.
     */
    public static boolean isBottomOuterwear(String outerwearId) {
        return outerwearId != null && outerwearId.startsWith("tunic_");
    }
}
