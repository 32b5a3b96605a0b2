/*
 * Maps legacy texture ids to their current names within named groups, and migrates saved ids whose
 * meaning depends on a data version. A static block fills one insertion-ordered old-to-current map
 * per group when the class loads, and add and alias are the only writers. canonical does a single
 * lookup and passes unknown ids through; key applies it to slash-prefixed keys, legacyIds runs the
 * maps backwards, and hair, eyes and facialHair apply version-bound remaps before falling back to
 * canonical.
 */
package org.quaroro.kiura.better_character.customization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextureIds {
    /**
     * Outer keys are group names and inner maps keep insertion order, which fixes the order
     * legacyIds returns. The same old id can mean different pieces per group, e.g. faixa_01 is
     * sash_01 under clothes_outer but headband_01 under accessories.
     */
    private static final Map<String, Map<String, String>> ALIASES = new HashMap<>();

    private TextureIds() {
    }

    static {
        // Each add call takes old, current pairs in turn; here medio_16 maps to short_09, and
        // medio_17 and medio_18 map to medium_16 and medium_17, so the number in a legacy name
        // need not match its current one.
        add("hair", "curto_01", "short_01", "curto_02", "short_02", "curto_03", "short_03",
                "curto_04", "short_04", "curto_05", "short_05", "curto_06", "short_06",
                "curto_07", "short_07", "curto_08", "short_08", "medio_01", "medium_01",
                "medio_02", "medium_02", "medio_03", "medium_03", "medio_04", "medium_04",
                "medio_05", "medium_05", "medio_06", "medium_06", "medio_07", "medium_07",
                "medio_08", "medium_08", "medio_09", "medium_09", "medio_10", "medium_10",
                "medio_11", "medium_11", "medio_12", "medium_12", "medio_13", "medium_13",
                "medio_14", "medium_14", "medio_15", "medium_15", "medio_16", "short_09",
                "medio_17", "medium_16", "medio_18", "medium_17", "longo_01", "long_01",
                "longo_02", "long_02", "longo_03", "long_03", "longo_04", "long_04",
                "longo_05", "long_05", "longo_06", "long_06", "longo_07", "long_07",
                "longo_08", "long_08");
        add("facial_hair", "sobrancelha_01", "eyebrows_01", "sobrancelha_02", "eyebrows_02",
                "sobrancelha_03", "eyebrows_03", "sobrancelha_04", "eyebrows_04",
                "sobrancelha_05", "eyebrows_05", "sobrancelha_06", "eyebrows_06",
                "sobrancelha_07", "eyebrows_07", "sobrancelha_08", "eyebrows_08",
                "sobrancelha_09", "eyebrows_09", "sobrancelha_10", "eyebrows_10",
                "barba_01", "beard_01", "barba_02", "beard_02", "barba_03", "beard_03",
                "barba_04", "beard_04", "bigode_01", "mustache_01", "bigode_02",
                "mustache_02");
        add("eyes", "default", "eyes_01", "grande_01", "eyes_02", "eye_01", "eyes_03",
                "eye_02", "eyes_04", "eye_03", "eyes_05", "eye_04", "eyes_06", "eye_05",
                "eyes_07", "eye_06", "eyes_08", "eye_07", "eyes_09", "eye_08", "eyes_10",
                "eye_09", "eyes_11", "eye_10", "eyes_12", "eye_11", "eyes_13", "eye_12",
                "eyes_14", "eye_13", "eyes_15", "eye_14", "eyes_16", "eye_15", "eyes_17",
                "eye_16", "eyes_18", "eye_17", "eyes_19", "eye_18", "eyes_20", "eye_19",
                "eyes_21", "eye_20", "eyes_22");
        add("faces", "default", "face_style_01", "casual_01", "face_style_02", "face_01",
                "face_style_03", "face_02", "face_style_04", "face_03", "face_style_05",
                "face_04", "face_style_06", "face_05", "face_style_07", "face_06",
                "face_style_08", "face_07", "face_style_09", "face_08", "face_style_10",
                "face_09", "face_style_11", "face_10", "face_style_12", "face_11",
                "face_style_13", "face_20", "face_style_14", "face_13", "face_style_15",
                "face_14", "face_style_16", "face_15", "face_style_17", "face_16",
                "face_style_18", "face_17", "face_style_19", "face_18", "face_style_20",
                "face_21", "face_style_21");
        // default and casual_01 also appear in the eyes, faces and clothes_bottom groups with
        // other targets; only the group argument keeps them apart.
        add("clothes_top", "default", "open_black_jacket_01", "casual_01",
                "green_long_sleeve_shirt_01");
        add("clothes_bottom", "default", "black_pants_01", "casual_01", "gray_pants_02");
        add("clothes_outer", "capuz_01", "hood_01", "capuz_02", "hood_02", "gola_01",
                "collar_01", "gola_02", "collar_02", "gola_03", "collar_03", "manga_01",
                "sleeve_01", "babado_01", "ruffle_01", "babado_02", "ruffle_02", "manto_01",
                "cloak_01", "capa_01", "cape_01", "capa_02", "cape_02", "gola_04",
                "collar_04", "faixa_01", "sash_01", "tunica_01", "tunic_01", "tunica_02",
                "tunic_02", "capa_03", "cape_03", "capa_04", "cape_04", "capuz_03",
                "hood_03", "tunica_03", "tunic_03", "capa_05", "cape_05");
        add("marks", "sarda_01", "freckles_01", "cicatriz_01", "scar_01", "cicatriz_02",
                "scar_02", "cicatriz_03", "scar_03", "cicatriz_04", "scar_04", "cicatriz_05",
                "scar_05", "cicatriz_06", "scar_06", "tatuagem_01", "tattoo_dragon_01",
                "tatuagem_02", "tattoo_02", "tatuagem_03", "tattoo_chrollo_03",
                "tatuagem_04", "tattoo_gaara_04", "tatuagem_05", "tattoo_ban_05",
                "marca_peitoral_01", "chest_mark_01", "maquiagem_01", "makeup_01",
                "cicatrizacao_01", "scarring_01", "envelhecimento_01", "aging_01",
                "sangramento_01", "bleeding_01", "cicatriz_07", "scar_07",
                "sangramento_02", "bleeding_02", "sangramento_03", "bleeding_03");
        add("accessories", "colar_01", "necklace_01", "colar_02", "necklace_02",
                "colar_03", "necklace_03", "brinco_01", "earring_01", "brinco_02",
                "earring_02", "brinco_03", "earring_03", "oculos_01", "glasses_01",
                "atadura_01", "bandage_01", "atadura_ocular_01", "eye_bandage_01",
                "mascara_01", "mask_01", "mascara_02", "mask_02", "mascara_03", "mask_03",
                "braco_ferro_01", "iron_arm_01", "bracadeira_01", "armband_01",
                "tapa_olho_01", "eyepatch_01", "tapa_olho_02", "eyepatch_02",
                "cartucheira_01", "cartridge_pouch_01", "bolsa_cintura_01", "waist_pouch_01",
                "luva_01", "glove_01", "luva_02", "glove_02", "luva_03", "glove_03",
                "luva_04", "glove_04", "atadura_02", "bandage_02", "faixa_01", "headband_01",
                "cigarro_01", "cigarette_01", "oculos_02", "glasses_02");
        // These single aliases run after the bulk adds, so they sit last in their group's order
        // and would replace any earlier target for the same old id; face_12 joins face_20 as a
        // legacy name for face_style_14.
        alias("hair", "curto_09", "medium_17");
        alias("faces", "face_12", "face_style_14");
        alias("faces", "face_19", "face_style_19");
        alias("facial_hair", "default", "eyebrows_01");
        alias("facial_hair", "casual_01", "eyebrows_02");
    }

    /**
     * Reads arguments two at a time; an odd-length argument list throws
     * ArrayIndexOutOfBoundsException on the last index.
     */
    private static void add(String group, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            alias(group, pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Creates the group's map on first use; a repeated old id keeps its first insertion position
     * but takes the new target.
     */
    private static void alias(String group, String old, String current) {
        ALIASES.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(old, current);
    }

    /**
     * A null id yields "none", and an unknown group or an unaliased id comes back unchanged. Only
     * one lookup is done, so a target is never itself remapped.
     */
    public static String canonical(String group, String id) {
        if (id == null) {
            return "none";
        }
        Map<String, String> map = ALIASES.get(group);
        return map == null ? id : map.getOrDefault(id, id);
    }

    /**
     * Only the first slash splits, so "a/b/c" has the texture part "b/c"; a key without a slash is
     * returned as is, and a null key throws.
     */
    public static String key(String key) {
        int slash = key.indexOf('/');
        if (slash < 0) {
            return key;
        }
        String group = key.substring(0, slash);
        // The tops, bottoms and extras prefixes select the clothing groups for lookup, but the
        // original prefix is kept in the output: "tops/default" becomes
        // "tops/open_black_jacket_01" and "hair/curto_03" becomes "hair/short_03".
        String texture = group.equals("tops") ? "clothes_top" : group.equals("bottoms")
                ? "clothes_bottom" : group.equals("extras") ? "clothes_outer" : group;
        return group + "/" + canonical(texture, key.substring(slash + 1));
    }

    /**
     * Scans every entry of the group because the maps are keyed by old id; the faces group with
     * face_style_14 gives [face_20, face_12] in insertion order, and an unknown group or id gives
     * an empty list.
     */
    public static List<String> legacyIds(String group, String id) {
        List<String> result = new ArrayList<>();
        Map<String, String> map = ALIASES.get(group);
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getValue().equals(id)) {
                    result.add(e.getKey());
                }
            }
        }
        return result;
    }

    /**
     * A null or blank id gives "none", and curto_09 always gives medium_17 before any version
     * rule. Below version 10 the two tranca ids become longo_03 and medio_03; below 8, default and
     * the first two short ids move up one step, and the else-if chain shifts an id only once:
     * hair("curto_01", 7) is "short_02", while at version 8 it stays "short_01".
     */
    public static String hair(String id, int version) {
        if (id == null || id.trim().isEmpty()) {
            return "none";
        }
        if ("curto_09".equals(id)) {
            return "medium_17";
        }
        if (version < 10) {
            if ("tranca_01".equals(id)) id = "longo_03";
            else if ("tranca_02".equals(id)) id = "medio_03";
            else if (version < 8) {
                if ("default".equals(id)) id = "curto_01";
                else if ("curto_01".equals(id) || "short_01".equals(id)) id = "curto_02";
                else if ("curto_02".equals(id) || "short_02".equals(id)) id = "curto_03";
            }
        }
        return canonical("hair", id);
    }

    /**
     * Below version 22, eye_15 and its current form eyes_17 are dropped to "none"; from 22 on they
     * resolve normally. A null id reaches canonical and gives "none".
     */
    public static String eyes(String id, int version) {
        if (version < 22 && ("eye_15".equals(id) || "eyes_17".equals(id))) {
            return "none";
        }
        return canonical("eyes", id);
    }

    /**
     * barba_03 and beard_03 become mustache_02 only below version 11, whereas cavanhaque_01 and
     * bigode_03 are remapped at every version because the alias table has no entry for them.
     */
    public static String facialHair(String id, int version) {
        if (version < 11 && ("barba_03".equals(id) || "beard_03".equals(id))) {
            return "mustache_02";
        }
        if ("cavanhaque_01".equals(id)) return "mustache_02";
        if ("bigode_03".equals(id)) return "mustache_01";
        return canonical("facial_hair", id);
    }
}
