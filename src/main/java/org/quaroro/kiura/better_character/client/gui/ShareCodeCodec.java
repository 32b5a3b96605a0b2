/*
 * Converts a CustomizationData to a text share code and back. encode writes key=value lines with
 * URL-encoded values, Base64url-encodes them without padding, and puts "BC3-" in front. decode
 * picks a format from the prefix: BC1- and BC2- go to a pipe-separated positional format, BC3-
 * goes to the key/value payload, and anything else is rejected. Both decoders fill a new
 * CustomizationData through shared helpers that migrate old ids, check them against catalog lists
 * and throw IllegalArgumentException on a bad value instead of skipping it. In BC3 payloads,
 * missing keys take fixed defaults, and keys gated behind a later version than the payload's are
 * not read.
 */
package org.quaroro.kiura.better_character.client.gui;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;

public final class ShareCodeCodec {
    /**
     * encode writes this prefix, while decode recognises BC3 through its general "BC<digits>-"
     * check rather than through this constant.
     */
    private static final String CURRENT_PREFIX = "BC3-";
    /**
     * Checked against the whole code before any Base64 decoding, so oversized input is rejected
     * early.
     */
    private static final int MAX_CODE_LENGTH = 8192;

    private ShareCodeCodec() {}

    public static String encode(CustomizationData data) {
        // Insertion order fixes the order of the payload lines; the decoder looks fields up by
        // key, so it does not rely on that order.
        Map<String, String> fields = new LinkedHashMap<>();
        // The decoder uses this version to choose migrations and to decide which later-added
        // fields to read.
        fields.put("version", Integer.toString(CustomizationData.DATA_VERSION));
        fields.put("hair", data.getHairId());
        // An empty list becomes an empty value, which addKnown treats as no entries.
        fields.put("facialHair", String.join(",", data.getFacialHairIds()));
        fields.put("eyes", data.getEyesId());
        fields.put("face", data.getFacesId());
        fields.put("shirt", data.getShirtId());
        fields.put("pants", data.getPantsId());
        // A negative tint means unset, so the key is left out and the decoder keeps the default.
        // toHexString drops leading zeros (0x00FF00 gives "ff00"), and parseColor accepts one to
        // six hex digits.
        if (data.getTopTint() >= 0) fields.put("topTint", Integer.toHexString(data.getTopTint()));
        if (data.getBottomTint() >= 0) fields.put("bottomTint", Integer.toHexString(data.getBottomTint()));
        fields.put("outerwear", String.join(",", data.getOuterwearIds()));
        fields.put("hiddenLimbs", Integer.toString(data.getHiddenLimbs()));
        if (!data.getOuterwearTints().isEmpty()) {
            StringJoiner tints = new StringJoiner(",");
            // Each entry is id:hex, and the decoder requires exactly one colon per entry.
            data.getOuterwearTints().forEach((id, color) -> tints.add(id + ":" + Integer.toHexString(color)));
            fields.put("outerwearTints", tints.toString());
        }
        fields.put("bodyColor", Integer.toHexString(data.getBodyColor()));
        fields.put("hairColor", Integer.toHexString(data.getHairColor()));
        fields.put("eyeColor", Integer.toHexString(data.getEyeColor()));
        fields.put("eyebrowY", Integer.toString(data.getEyebrowOffsetY()));
        fields.put("slim", Boolean.toString(data.isSlimModel()));
        fields.put("female", Boolean.toString(data.isGenderFemale()));
        fields.put("maleBodyShape", data.getMaleBodyShape().id());
        fields.put("femaleBodyShape", data.getFemaleBodyShape().id());
        fields.put("femaleCurves", Integer.toString(data.getFemaleCurves()));
        fields.put("femaleChestSize", Integer.toString(data.getFemaleChestSize()));
        fields.put("enabled", Boolean.toString(data.isBetterCharacterEnabled()));
        fields.put("cosmeticEquipment", Boolean.toString(data.isCosmeticEquipmentEnabled()));
        // Float.toString gives text such as "1.0", which parseHeight reads back with
        // Float.parseFloat.
        fields.put("height", Float.toString(data.getHeightScale()));
        fields.put("marks", String.join(",", data.getMarkIds()));
        fields.put("accessories", String.join(",", data.getAccessoryIds()));
        if (!data.getAccessoryTints().isEmpty()) {
            StringJoiner tints = new StringJoiner(",");
            data.getAccessoryTints().forEach((id, color) -> tints.add(id + ":" + Integer.toHexString(color)));
            fields.put("accessoryTints", tints.toString());
        }
        fields.put("background", data.getBackgroundStyle());

        StringBuilder payload = new StringBuilder();
        // URL-encoding each value keeps any newline inside a value from splitting a record when
        // the decoder splits lines on '\n'.
        fields.forEach((key, value) -> payload.append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('\n'));
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the code, and
        // decodeBase64 uses the matching URL decoder.
        return CURRENT_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static CustomizationData decode(String code) {
        // A null, blank or over-long code fails here, before any prefix or Base64 work.
        if (code == null || code.isBlank() || code.length() > MAX_CODE_LENGTH) {
            throw new IllegalArgumentException("invalid code length");
        }
        // The legacy prefixes are checked first, and substring(4) removes the four-character
        // "BCn-".
        if (code.startsWith("BC2-")) return decodeLegacy(code.substring(4), 2);
        if (code.startsWith("BC1-")) return decodeLegacy(code.substring(4), 1);

        // Example: for "BC3-xyz" the separator is at 3, "BC3" matches, version 3 is parsed and
        // "xyz" is decoded. "BC4-..." falls through to the error. "BC03-" also parses as 3.
        // separator > 2 requires at least one digit.
        int separator = code.indexOf('-');
        if (separator > 2 && code.substring(0, separator).matches("BC[0-9]+")) {
            int envelopeVersion = parseInt(code.substring(2, separator));
            if (envelopeVersion == 3) return decodeCurrent(code.substring(separator + 1));
        }
        throw new IllegalArgumentException("unsupported code version");
    }

    private static CustomizationData decodeCurrent(String encoded) {
        String payload = decodeBase64(encoded);
        Map<String, String> fields = new LinkedHashMap<>();
        // Lines with no '=' or with '=' first are skipped, and a repeated key overwrites the
        // earlier value.
        for (String line : payload.split("\\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                fields.put(line.substring(0, separator), URLDecoder.decode(line.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        // A missing version becomes 0 and fails the check, and payloads newer than this build's
        // DATA_VERSION are rejected.
        int version = parseInt(fields.getOrDefault("version", "0"));
        if (version < 3 || version > CustomizationData.DATA_VERSION) {
            throw new IllegalArgumentException("unsupported BC3 payload version");
        }
        CustomizationData data = new CustomizationData();
        // Hair and eyes migration depends on the stored version, but face migration does not.
        setKnown(data::setHairId, CustomizationData.migrateLegacyHair(fields.getOrDefault("hair", "none"), version), CustomizationCatalog.HAIR);
        addKnown(fields.getOrDefault("facialHair", ""), CustomizationCatalog.FACIAL_HAIR, CustomizationData.MAX_FACIAL_HAIR, data::addFacialHair, true, version);
        setKnown(data::setEyesId, CustomizationData.migrateLegacyEyes(fields.getOrDefault("eyes", "none"), version), CustomizationCatalog.EYES);
        setKnown(data::setFacesId, CustomizationData.migrateLegacyFace(fields.getOrDefault("face", "none")), CustomizationCatalog.FACES);
        setKnown(data::setShirtId, fields.getOrDefault("shirt", "none"), CustomizationCatalog.SHIRTS);
        setKnown(data::setPantsId, fields.getOrDefault("pants", "none"), CustomizationCatalog.PANTS);
        // Payloads older than CLOTHING_TINT_VERSION keep the default tints even if these keys are
        // present.
        if (version >= CustomizationData.CLOTHING_TINT_VERSION) {
            if (fields.containsKey("topTint")) data.setTopTint(parseColor(fields.get("topTint")));
            if (fields.containsKey("bottomTint")) data.setBottomTint(parseColor(fields.get("bottomTint")));
        }
        // This must run after the shirt is set, because migration for versions before 22 reads
        // data.getShirtId(). It must also run before the tints, which are checked against the
        // outerwear already added.
        addKnownOuterwear(fields.getOrDefault("outerwear", ""), data, version);
        if (version >= CustomizationData.LIMBS_AND_OUTERWEAR_TINT_VERSION) {
            data.setHiddenLimbs(parseShapeValue(fields.getOrDefault("hiddenLimbs", "0"), 0, BodyLimb.ALL_MASK));
            String tintFields = fields.getOrDefault("outerwearTints", "");
            if (!tintFields.isBlank()) {
                // The -1 limit keeps empty entries, so a trailing comma as in "a:1," produces an
                // empty entry that fails the colon check instead of being dropped.
                String[] tints = tintFields.split(",", -1);
                if (tints.length > CustomizationData.MAX_OUTERWEAR) throw new IllegalArgumentException("Too many outerwear colors");
                HashSet<String> seen = new HashSet<>();
                for (String tint : tints) {
                    int separator = tint.indexOf(':');
                    // The entry needs a non-empty id and exactly one colon: "hood:ff0000" passes,
                    // while ":ff" and "a:b:c" throw.
                    if (separator < 1 || separator != tint.lastIndexOf(':')) {
                        throw new IllegalArgumentException("Invalid outerwear color");
                    }
                    String id = tint.substring(0, separator);
                    // Each tinted id may appear only once and must be one of the outerwear ids
                    // added above.
                    if (!seen.add(id) || !data.getOuterwearIds().contains(id)) {
                        throw new IllegalArgumentException("Invalid tinted outerwear");
                    }
                    data.setOuterwearTint(id, parseColor(tint.substring(separator + 1)));
                }
            }
        }
        // These defaults apply only when the key is missing, and a present but malformed value
        // still throws.
        data.setBodyColor(parseColor(fields.getOrDefault("bodyColor", "ffffff")));
        data.setHairColor(parseColor(fields.getOrDefault("hairColor", "3b2e2a")));
        data.setEyeColor(parseColor(fields.getOrDefault("eyeColor", "4e342e")));
        // The stored version decides how the offset is rescaled and whether it is clamped or
        // range-checked.
        data.setEyebrowOffsetY(parseEyebrowOffset(fields.getOrDefault("eyebrowY", "0"), version));
        data.setSlimModel(parseBoolean(fields.getOrDefault("slim", "false")));
        data.setGenderFemale(parseBoolean(fields.getOrDefault("female", "false")));
        if (version >= CustomizationData.BODY_SHAPE_VERSION) {
            data.setMaleBodyShape(parseBodyShape(fields.getOrDefault("maleBodyShape", "classic")));
            data.setFemaleBodyShape(parseBodyShape(fields.getOrDefault("femaleBodyShape", "classic")));
            data.setFemaleCurves(parseShapeValue(fields.getOrDefault("femaleCurves", "0"), CustomizationData.MIN_FEMALE_CURVES, CustomizationData.MAX_FEMALE_CURVES));
            data.setFemaleChestSize(parseShapeValue(fields.getOrDefault("femaleChestSize", Integer.toString(CustomizationData.DEFAULT_FEMALE_CHEST_SIZE)), 0, CustomizationData.MAX_FEMALE_CHEST_SIZE));
        }
        // A payload without this key decodes as enabled.
        data.setBetterCharacterEnabled(parseBoolean(fields.getOrDefault("enabled", "true")));
        if (version >= CustomizationData.SHARE_EQUIPMENT_VERSION) data.setCosmeticEquipmentEnabled(parseBoolean(fields.getOrDefault("cosmeticEquipment", "false")));
        data.setHeightScale(parseHeight(fields.getOrDefault("height", "1.0")));
        addKnown(fields.getOrDefault("marks", ""), CustomizationCatalog.MARKS, CustomizationData.MAX_MARKS, data::addMark, false, version);
        // The returned set holds retired accessory ids that were dropped, so tints for them can be
        // skipped below rather than rejected.
        Set<String> retiredAccessories = addKnownAccessories(fields.getOrDefault("accessories", ""), data);
        if (version >= CustomizationData.ACCESSORY_TINT_VERSION) {
            String encodedTints = fields.getOrDefault("accessoryTints", "");
            if (!encodedTints.trim().isEmpty()) {
                String[] tints = encodedTints.split(",", -1);
                if (tints.length > CustomizationData.MAX_ACCESSORIES) throw new IllegalArgumentException("Too many accessory colors");
                HashSet<String> seen = new HashSet<>();
                for (String tint : tints) {
                    int separator = tint.indexOf(':');
                    if (separator < 1 || separator != tint.lastIndexOf(':')) throw new IllegalArgumentException("Invalid accessory color");
                    String id = tint.substring(0, separator);
                    if (!seen.add(id)) throw new IllegalArgumentException("Duplicate tinted accessory");
                    // The color is parsed before the retired check, so a malformed color fails
                    // even for a dropped accessory.
                    int color = parseColor(tint.substring(separator + 1));
                    if (retiredAccessories.contains(id)) continue;
                    if (!data.getAccessoryIds().contains(id)) throw new IllegalArgumentException("Invalid tinted accessory");
                    data.setAccessoryTint(id, color);
                }
            }
        }
        // The background value is stored as given, with no catalog check.
        data.setBackgroundStyle(fields.getOrDefault("background", "planicie"));
        return data;
    }

    private static CustomizationData decodeLegacy(String encoded, int expectedVersion) {
        // The -1 limit keeps trailing empty fields, so the field count below is exact.
        String[] p = decodeBase64(encoded).split("\\|", -1);
        // Version 1 allows 15 or 16 fields and version 2 allows exactly 15, and p[0] must match
        // the expected version.
        boolean validLength = expectedVersion == 1 ? p.length == 15 || p.length == 16 : p.length == 15;
        if (!validLength || !Integer.toString(expectedVersion).equals(p[0])) throw new IllegalArgumentException("invalid legacy fields");
        // A 16-field version-1 code has one extra field at index 5, so shirt and everything after
        // it shift by one (the shirt comes from p[6]). Fields that legacy codes do not carry keep
        // CustomizationData defaults.
        int offset = expectedVersion == 1 && p.length == 16 ? 1 : 0;
        CustomizationData data = new CustomizationData();
        setKnown(data::setHairId, CustomizationData.migrateLegacyHair(p[1], expectedVersion), CustomizationCatalog.HAIR);
        addKnown(p[2], CustomizationCatalog.FACIAL_HAIR, CustomizationData.MAX_FACIAL_HAIR, data::addFacialHair, true, expectedVersion);
        setKnown(data::setEyesId, CustomizationData.migrateLegacyEyes(p[3], expectedVersion), CustomizationCatalog.EYES);
        setKnown(data::setFacesId, CustomizationData.migrateLegacyFace(p[4]), CustomizationCatalog.FACES);
        setKnown(data::setShirtId, p[5 + offset], CustomizationCatalog.SHIRTS);
        setKnown(data::setPantsId, p[6 + offset], CustomizationCatalog.PANTS);
        data.setBodyColor(parseColor(p[7 + offset]));
        data.setHairColor(parseColor(p[8 + offset]));
        data.setEyeColor(parseColor(p[9 + offset]));
        data.setSlimModel(parseBoolean(p[10 + offset]));
        data.setGenderFemale(parseBoolean(p[11 + offset]));
        data.setHeightScale(parseHeight(p[12 + offset]));
        addKnown(p[13 + offset], CustomizationCatalog.MARKS, CustomizationData.MAX_MARKS, data::addMark, false, expectedVersion);
        // The retired set is not needed here because legacy codes carry no accessory tints.
        addKnownAccessories(p[14 + offset], data);
        return data;
    }

    private static String decodeBase64(String value) {
        try {
            // Invalid Base64 is rethrown with its own message, and undecodable UTF-8 bytes are
            // replaced rather than rejected by this String constructor.
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("invalid base64", exception);
        }
    }

    private static void setKnown(Consumer<String> setter, String id, List<String> allowed) {
        // The id is first canonicalised, and a retired id becomes "none". Whatever remains must be
        // in the allowed list, or decoding fails.
        id = CustomizationCatalog.canonical(id, allowed);
        if (CustomizationCatalog.isRetired(id, allowed)) id = "none";
        if (!allowed.contains(id)) throw new IllegalArgumentException("unknown id");
        setter.accept(id);
    }

    private static void addKnown(String joined, List<String> allowed, int max, Predicate<String> adder, boolean migrateFacialHair, int storedVersion) {
        // Null, blank or "none" means the list has no entries.
        if (joined == null || joined.isBlank() || joined.equals("none")) return;
        int count = 0;
        for (String raw : joined.split(",")) {
            String id = migrateFacialHair
                ? CustomizationData.migrateLegacyFacialHair(raw, storedVersion)
                : CustomizationData.migrateLegacyMark(raw);
            // Entries that migrate to "none" are skipped and do not count toward max.
            if ("none".equals(id)) continue;
            id = CustomizationCatalog.canonical(id, allowed);
            // The count rises only for allowed ids, and a false return from the adder also aborts.
            // Example: with max 2, "a,b,c" throws on c.
            if (!allowed.contains(id) || ++count > max || !adder.test(id)) {
                throw new IllegalArgumentException("invalid list id");
            }
        }
    }

    private static void addKnownOuterwear(String joined, CustomizationData data, int version) {
        if (joined == null || joined.isBlank() || joined.equals("none")) return;
        int count = 0;
        for (String raw : joined.split(",")) {
            // Outerwear ids are not canonicalised against the catalog, unlike in addKnown.
            String id = version < 22
                ? CustomizationData.migrateLegacyOuterwear(raw, data.getShirtId())
                : CustomizationData.migrateLegacyOuterwear(raw);
            if ("none".equals(id)) continue;
            if (!CustomizationCatalog.OUTERWEAR.contains(id) || ++count > CustomizationData.MAX_OUTERWEAR || !data.addOuterwear(id)) {
                throw new IllegalArgumentException("invalid outerwear id");
            }
        }
    }

    private static Set<String> addKnownAccessories(String joined, CustomizationData data) {
        if (joined == null || joined.isBlank() || joined.equals("none")) return Collections.emptySet();
        Set<String> retired = new HashSet<>();
        int count = 0;
        for (String raw : joined.split(",")) {
            String id = CustomizationData.migrateLegacyAccessory(raw);
            if ("none".equals(id)) continue;
            // Retired entries count toward the limit even though they are not added.
            if (++count > CustomizationData.MAX_ACCESSORIES) throw new IllegalArgumentException("Too many accessories");
            if (CustomizationCatalog.isRetired(id, CustomizationCatalog.ACCESSORIES)) {
                // Retired ids are not added to data, and a retired id listed twice is rejected.
                if (!retired.add(id)) throw new IllegalArgumentException("Duplicate retired accessory");
            } else if (
                !CustomizationCatalog.ACCESSORIES.contains(id) || !data.addAccessory(id)
            ) {
                throw new IllegalArgumentException("invalid accessory id");
            }
        }
        return retired;
    }

    private static int parseColor(String value) {
        // One to six hex digits with no sign keep the result within 0..0xFFFFFF. "fff" gives
        // 0x000FFF, not 0xFFFFFF.
        if (value == null || !value.matches("[0-9a-fA-F]{1,6}")) throw new IllegalArgumentException("invalid color");
        return Integer.parseInt(value, 16);
    }

    private static boolean parseBoolean(String value) {
        // Only exact lowercase "true" or "false" is accepted, although Boolean.parseBoolean alone
        // would also take "TRUE".
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("invalid boolean");
        return Boolean.parseBoolean(value);
    }

    private static float parseHeight(String value) {
        final float result;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("invalid height", exception);
        }
        // isFinite rejects NaN, which would otherwise pass both range comparisons because
        // comparisons with NaN are false.
        if (!Float.isFinite(result) || result < CustomizationData.MIN_HEIGHT_SCALE || result > CustomizationData.MAX_HEIGHT_SCALE) throw new IllegalArgumentException("height out of range");
        return result;
    }

    private static int parseEyebrowOffset(String value, int version) {
        int result = parseInt(value);
        // Before version 6 the stored value is multiplied by 32, and before version 7 its sign is
        // flipped and the result is clamped rather than rejected. Example: version 5 value 1
        // becomes 32, then -32, then is clamped to the min/max range.
        if (version < 6) result *= 32;
        if (version < 7) result = -result;
        if (version < 7) return Math.max(CustomizationData.MIN_EYEBROW_OFFSET_Y, Math.min(CustomizationData.MAX_EYEBROW_OFFSET_Y, result));
        if (result < CustomizationData.MIN_EYEBROW_OFFSET_Y || result > CustomizationData.MAX_EYEBROW_OFFSET_Y) throw new IllegalArgumentException("eyebrow offset out of range");
        return result;
    }

    private static BodyShape parseBodyShape(String value) {
        var shape = BodyShape.fromId(value);
        // The shape returned must carry exactly the given id, so an id that fromId maps to a
        // different shape is rejected.
        if (!shape.id().equals(value)) throw new IllegalArgumentException("unknown body shape");
        return shape;
    }

    private static int parseShapeValue(String value, int min, int max) {
        int result = parseInt(value);
        if (result < min || result > max) throw new IllegalArgumentException("body shape value out of range");
        return result;
    }

    private static int parseInt(String value) {
        // All integer fields use this parser, so every integer parse failure carries this message.
        try { return Integer.parseInt(value); } catch (NumberFormatException exception) { throw new IllegalArgumentException("invalid version", exception); }
    }
}
