/*
 * Holds one player's character appearance: single-choice ids, capped lists of outerwear, marks,
 * accessories and facial hair with optional per-id tints, colours, body shape values and display
 * options. Every setter runs its input through catalog checks and legacy-id migration, so the
 * stored state stays valid after each call. Changing shirt or pants resets that garment's tint and
 * drops outerwear the new pair no longer supports, and switching to female drops the accessory
 * female characters cannot use. copyFrom and deserializeNBT rebuild state only through those same
 * setters, with clothing set before outerwear and gender set before accessories. serializeNBT
 * stamps DATA_VERSION, and deserializeNBT uses the stored version to decide which fields to trust
 * and which migrations to apply.
 */
package org.quaroro.kiura.better_character.customization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Implements the NeoForge INBTSerializable contract; the overloads that take a
 * HolderLookup.Provider ignore it and use the plain tag methods.
 */
public class CustomizationData implements INBTSerializable<CompoundTag> {
    /**
     * Format versions written as dataVersion. deserializeNBT reads a field only when the stored
     * version is at least the one that introduced it: a tag with dataVersion 26 gets hiddenLimbs 0
     * and no outerwear tints, because both need 27.
     */
    public static final int BODY_SHAPE_VERSION = 24;
    public static final int CLOTHING_TINT_VERSION = 25;
    public static final int SHARE_EQUIPMENT_VERSION = 26;
    public static final int LIMBS_AND_OUTERWEAR_TINT_VERSION = 27;
    public static final int ACCESSORY_TINT_VERSION = 28;
    /**
     * Always the newest version constant; a new format step needs its own constant and this
     * pointed at it.
     */
    public static final int DATA_VERSION = ACCESSORY_TINT_VERSION;
    public static final int MIN_FEMALE_CURVES = -100;
    public static final int MAX_FEMALE_CURVES = 100;
    public static final int MAX_FEMALE_CHEST_SIZE = 100;
    public static final int DEFAULT_FEMALE_CHEST_SIZE = 50;
    public static final int MAX_MARKS = 3;
    public static final int MAX_ACCESSORIES = 3;
    public static final int MAX_FACIAL_HAIR = 3;
    public static final int MAX_OUTERWEAR = 3;
    public static final float MIN_HEIGHT_SCALE = 0.875F;
    public static final float MAX_HEIGHT_SCALE = 1.125F;
    public static final int MIN_EYEBROW_OFFSET_Y = -20;
    public static final int MAX_EYEBROW_OFFSET_Y = 20;
    /**
     * "none" is the empty choice, the same value getOuterwearId and getFacialHairId return for an
     * empty list.
     */
    private String hairId = "none";
    private String eyesId = "none";
    private String facesId = "none";
    private String shirtId = "none";
    private String pantsId = "none";
    /**
     * -1 means untinted; serializeNBT omits the key in that case, and a missing key reads back as
     * -1.
     */
    private int topTint = -1;
    private int bottomTint = -1;
    private final List<String> outerwearIds = new ArrayList<>();
    /**
     * Keys are kept a subset of outerwearIds: every path that removes an outerwear id also removes
     * its tint.
     */
    private final Map<String, Integer> outerwearTints = new LinkedHashMap<>();
    /**
     * Bit set built from BodyLimb.mask() values and passed through BodyLimb.normalizeMask on every
     * write.
     */
    private int hiddenLimbs;
    private final List<String> markIds = new ArrayList<>();
    private final List<String> accessoryIds = new ArrayList<>();
    private final Map<String, Integer> accessoryTints = new LinkedHashMap<>();
    private final List<String> facialHairIds = new ArrayList<>();
    /**
     * Colours hold 24-bit RGB only; their setters mask off the top byte.
     */
    private int bodyColor = 0xFFFFFF;
    private int hairColor = 0x3B2E2A;
    private int eyeColor = 0x4E342E;
    private int eyebrowOffsetY = 0;
    private boolean slimModel = false;
    private boolean genderFemale = false;
    /**
     * One shape is kept per gender so switching gender back restores the earlier choice;
     * getBodyShape picks by genderFemale.
     */
    private BodyShape maleBodyShape = BodyShape.CLASSIC;
    private BodyShape femaleBodyShape = BodyShape.CLASSIC;
    private int femaleCurves = 0;
    private int femaleChestSize = DEFAULT_FEMALE_CHEST_SIZE;
    private boolean betterCharacterEnabled = true;
    private boolean cosmeticEquipmentEnabled = false;

    public boolean isCosmeticEquipmentEnabled() {
        return cosmeticEquipmentEnabled;
    }

    public void setCosmeticEquipmentEnabled(boolean value) {
        this.cosmeticEquipmentEnabled = value;
    }

    private float heightScale = 1.0F;
    private String backgroundStyle = "planicie";
    /**
     * Never negative through the setters; advanceAppearanceRevision stops at Long.MAX_VALUE.
     */
    private long appearanceRevision;

    public String getHairId() {
        return hairId;
    }

    public void setHairId(String value) {
        // The legacy id "curto_09" is remapped here on every call, not only while loading NBT.
        hairId = CustomizationCatalog.single(
                "curto_09".equals(value) ? "medium_17" : value,
                CustomizationCatalog.HAIR);
    }

    public String getEyesId() {
        return eyesId;
    }

    public void setEyesId(String value) {
        eyesId = CustomizationCatalog.single(value, CustomizationCatalog.EYES);
    }

    public String getFacesId() {
        return facesId;
    }

    public void setFacesId(String value) {
        // Legacy face ids are renamed before the catalog lookup.
        facesId = CustomizationCatalog.single(migrateLegacyFace(value), CustomizationCatalog.FACES);
    }

    public String getShirtId() {
        return shirtId;
    }

    public void setShirtId(String value) {
        String next = CustomizationCatalog.single(value, CustomizationCatalog.SHIRTS);
        // The tint is reset only when the shirt really changes, so reselecting the same shirt
        // keeps its tint; outerwear is then re-checked because its support depends on the shirt
        // and pants pair.
        if (!this.shirtId.equals(next)) {
            this.topTint = -1;
        }
        this.shirtId = next;
        normalizeOuterwear();
    }

    public String getPantsId() {
        return pantsId;
    }

    public void setPantsId(String value) {
        String next = CustomizationCatalog.single(value, CustomizationCatalog.PANTS);
        if (!this.pantsId.equals(next)) {
            this.bottomTint = -1;
        }
        this.pantsId = next;
        normalizeOuterwear();
    }

    public List<String> getOuterwearIds() {
        // Read-only views; changes must go through the add, toggle and clear methods, which
        // enforce caps and keep the tint maps in step.
        return Collections.unmodifiableList(outerwearIds);
    }

    public Map<String, Integer> getOuterwearTints() {
        return Collections.unmodifiableMap(outerwearTints);
    }

    public int getOuterwearTint(String id) {
        // Looks up by migrated id, so a legacy outerwear name still finds its tint; -1 when none
        // is stored.
        return outerwearTints.getOrDefault(migrateLegacyOuterwear(id), -1);
    }

    public void setOuterwearTint(String id, int color) {
        id = migrateLegacyOuterwear(id);
        int normalized = ClothingTintCatalog.normalize(color);
        // A tint is kept only when normalize gives something other than -1, the id is currently
        // worn and the catalog allows tinting it; otherwise any old entry is removed, so passing
        // -1 clears it. The outerwear must be added before its tint is set.
        if (normalized == -1 || !outerwearIds.contains(id) || !ClothingTintCatalog.supportsOuterwear(id)) {
            outerwearTints.remove(id);
        } else {
            outerwearTints.put(id, normalized);
        }
    }

    public void clearClothingTints() {
        bottomTint = -1;
        topTint = -1;
        outerwearTints.clear();
    }

    public int getHiddenLimbs() {
        return hiddenLimbs;
    }

    public void setHiddenLimbs(int mask) {
        hiddenLimbs = BodyLimb.normalizeMask(mask);
    }

    public boolean isLimbHidden(BodyLimb limb) {
        // A null limb counts as not hidden.
        return limb != null && (hiddenLimbs & limb.mask()) != 0;
    }

    public void setLimbHidden(BodyLimb limb, boolean hidden) {
        if (limb != null) {
            // Sets or clears one bit: with mask 0b0101, clearing a limb whose mask is 0b0100
            // leaves 0b0001, which then goes through normalizeMask.
            setHiddenLimbs(hidden ? hiddenLimbs | limb.mask() : hiddenLimbs & ~limb.mask());
        }
    }

    public int getTopTint() {
        return topTint;
    }

    public int getBottomTint() {
        return bottomTint;
    }

    public void setTopTint(int rgb) {
        // Depends on the current shirt, so the shirt has to be set first; a shirt that does not
        // support tinting forces -1 whatever rgb is.
        topTint = ClothingTintCatalog.supportsTop(shirtId) ? ClothingTintCatalog.normalize(rgb) : -1;
    }

    public void setBottomTint(int rgb) {
        bottomTint = ClothingTintCatalog.supportsBottom(pantsId) ? ClothingTintCatalog.normalize(rgb) : -1;
    }

    public String getOuterwearId() {
        // The first list entry stands in for the single outerwear id that serializeNBT also writes
        // under "outerwearId".
        return outerwearIds.isEmpty() ? "none" : outerwearIds.get(0);
    }

    public void setOuterwearId(String value) {
        // Replaces the whole list; if the value is rejected the list is left empty.
        clearOuterwear();
        addOuterwear(value);
    }

    public void clearOuterwear() {
        outerwearIds.clear();
        outerwearTints.clear();
    }

    public boolean addOuterwear(String value) {
        String normalized = migrateLegacyOuterwear(value);
        // Rejects ids the catalog does not offer, ids the current shirt and pants cannot carry,
        // duplicates, and any add once MAX_OUTERWEAR entries exist; a rejected add changes nothing
        // and returns false.
        if (!CustomizationCatalog.selectable(normalized, CustomizationCatalog.OUTERWEAR)
                || !CustomizationCatalog.supportsOuterwear(shirtId, pantsId, normalized)
                || outerwearIds.contains(normalized)
                || outerwearIds.size() >= MAX_OUTERWEAR) {
            return false;
        }
        outerwearIds.add(normalized);
        return true;
    }

    public boolean toggleOuterwear(String value) {
        String normalized = migrateLegacyOuterwear(value);
        // Removal also drops the tint. Returns true on removal or on a successful add, and false
        // only when the add is rejected.
        if (outerwearIds.remove(normalized)) {
            outerwearTints.remove(normalized);
            return true;
        }
        return addOuterwear(normalized);
    }

    public boolean canUseOuterwear() {
        return CustomizationCatalog.supportsOuterwear(shirtId, pantsId);
    }

    public boolean canUseOuterwear(String id) {
        return CustomizationCatalog.supportsOuterwear(shirtId, pantsId, id);
    }

    public List<String> getFacialHairIds() {
        return Collections.unmodifiableList(facialHairIds);
    }

    public List<String> getMarkIds() {
        return Collections.unmodifiableList(markIds);
    }

    public List<String> getAccessoryIds() {
        return Collections.unmodifiableList(accessoryIds);
    }

    public String getFacialHairId() {
        return facialHairIds.isEmpty() ? "none" : facialHairIds.get(0);
    }

    public void clearFacialHair() {
        facialHairIds.clear();
    }

    public void clearMarks() {
        markIds.clear();
    }

    public void clearAccessories() {
        accessoryIds.clear();
        accessoryTints.clear();
    }

    public Map<String, Integer> getAccessoryTints() {
        return Collections.unmodifiableMap(accessoryTints);
    }

    public int getAccessoryTint(String id) {
        return accessoryTints.getOrDefault(migrateLegacyAccessory(id), -1);
    }

    public void setAccessoryTint(String id, int color) {
        id = migrateLegacyAccessory(id);
        int normalized = ClothingTintCatalog.normalize(color);
        if (normalized == -1 || !accessoryIds.contains(id) || !ClothingTintCatalog.supportsAccessories(id)) {
            accessoryTints.remove(id);
        } else {
            accessoryTints.put(id, normalized);
        }
    }

    public void clearAccessoryTints() {
        accessoryTints.clear();
    }

    private void normalizeAccessoryTints() {
        // Drops tints whose accessory is no longer selected; needed after removeIf calls that
        // bypass setAccessoryTint.
        accessoryTints.keySet().removeIf(id -> !accessoryIds.contains(id));
    }

    public boolean addFacialHair(String id) {
        // Canonicalised before the checks so group detection and duplicate removal see the same
        // form that is stored.
        id = TextureIds.canonical("facial_hair", id);
        if (!CustomizationCatalog.selectable(id, CustomizationCatalog.FACIAL_HAIR)) {
            return false;
        }
        // Only one entry per facial hair group (eyebrow, beard, mustache) is kept.
        String group = facialHairGroup(id);
        // The same-group entry is removed before the cap check, so a full list of eyebrow, beard
        // and mustache can still swap its beard. Re-adding a selected id removes it and appends it
        // again at the end. Ids outside the known prefixes all share the "unknown" group and
        // replace one another.
        facialHairIds.removeIf(selected -> facialHairGroup(selected).equals(group));
        if (facialHairIds.size() >= MAX_FACIAL_HAIR) {
            return false;
        }
        facialHairIds.add(id);
        return true;
    }

    public boolean addMark(String id) {
        // Marks have no group rule: migration, then addUnique with the MAX_MARKS cap and duplicate
        // check.
        return addUnique(markIds, migrateLegacyMark(id), MAX_MARKS, CustomizationCatalog.MARKS);
    }

    public boolean addAccessory(String id) {
        String normalized = migrateLegacyAccessory(id);
        // An accessory the current gender cannot use is refused before any group handling, so
        // nothing is removed on that path.
        if (!CustomizationCatalog.selectable(normalized, CustomizationCatalog.ACCESSORIES) || !canUseAccessory(normalized)) {
            return false;
        }
        // Necklaces, earrings, masks and gloves allow one each: an already selected id in such a
        // group returns false, and any other member of the group is removed along with its tint
        // before adding. Ids outside these groups go straight to addUnique.
        String group = exclusiveAccessoryGroup(normalized);
        if (group != null) {
            if (accessoryIds.contains(normalized)) {
                return false;
            }
            accessoryIds.removeIf(selected -> group.equals(exclusiveAccessoryGroup(selected)));
            normalizeAccessoryTints();
        }
        // addUnique canonicalises again and enforces the catalog, duplicate and MAX_ACCESSORIES
        // rules.
        return addUnique(accessoryIds, normalized, MAX_ACCESSORIES, CustomizationCatalog.ACCESSORIES);
    }

    public void setFacialHairId(String id) {
        clearFacialHair();
        // Migrates with DATA_VERSION, so the id is treated as already in the current format.
        addFacialHair(migrateLegacyFacialHair(id, DATA_VERSION));
    }

    public boolean toggleFacialHair(String id) {
        id = TextureIds.canonical("facial_hair", id);
        // A selected id is removed; otherwise addFacialHair applies the group and cap rules.
        if (facialHairIds.remove(id)) {
            return true;
        }
        return addFacialHair(id);
    }

    public boolean toggleMark(String id) {
        return toggle(markIds, migrateLegacyMark(id), MAX_MARKS, CustomizationCatalog.MARKS);
    }

    public boolean toggleAccessory(String id) {
        String normalized = migrateLegacyAccessory(id);
        // A disallowed accessory is removed with its tint rather than toggled on, and the call
        // returns false even if something was removed.
        if (!canUseAccessory(normalized)) {
            accessoryIds.remove(normalized);
            accessoryTints.remove(normalized);
            return false;
        }
        if (accessoryIds.remove(normalized)) {
            accessoryTints.remove(normalized);
            return true;
        }
        return addAccessory(normalized);
    }

    @Deprecated
    public String getEyebrowsId() {
        return getFacialHairId();
    }

    @Deprecated
    public void setEyebrowsId(String id) {
        setFacialHairId(id);
    }

    public int getBodyColor() {
        return bodyColor;
    }

    public void setBodyColor(int value) {
        // Example: 0xFF123456 becomes 0x123456.
        bodyColor = value & 0xFFFFFF;
    }

    public int getHairColor() {
        return hairColor;
    }

    public void setHairColor(int value) {
        hairColor = value & 0xFFFFFF;
    }

    public int getEyeColor() {
        return eyeColor;
    }

    public void setEyeColor(int value) {
        eyeColor = value & 0xFFFFFF;
    }

    public int getEyebrowOffsetY() {
        return eyebrowOffsetY;
    }

    public void setEyebrowOffsetY(int value) {
        // Clamped to -20..20: 35 becomes 20 and -50 becomes -20.
        eyebrowOffsetY = Math.max(MIN_EYEBROW_OFFSET_Y, Math.min(MAX_EYEBROW_OFFSET_Y, value));
    }

    public boolean isSlimModel() {
        return slimModel;
    }

    public void setSlimModel(boolean value) {
        slimModel = value;
    }

    public boolean isGenderFemale() {
        return genderFemale;
    }

    public BodyShape getBodyShape() {
        // Reads and writes the shape of the current gender only; the other gender's shape stays
        // untouched.
        return genderFemale ? femaleBodyShape : maleBodyShape;
    }

    public void setBodyShape(BodyShape value) {
        if (genderFemale) {
            setFemaleBodyShape(value);
        } else {
            setMaleBodyShape(value);
        }
    }

    public BodyShape getMaleBodyShape() {
        return maleBodyShape;
    }

    public void setMaleBodyShape(BodyShape value) {
        maleBodyShape = value == null ? BodyShape.CLASSIC : value;
    }

    public BodyShape getFemaleBodyShape() {
        return femaleBodyShape;
    }

    public void setFemaleBodyShape(BodyShape value) {
        femaleBodyShape = value == null ? BodyShape.CLASSIC : value;
    }

    public int getFemaleCurves() {
        return femaleCurves;
    }

    public void setFemaleCurves(int value) {
        // Clamped to -100..100; setFemaleChestSize clamps to 0..100 the same way.
        femaleCurves = Math.max(MIN_FEMALE_CURVES, Math.min(MAX_FEMALE_CURVES, value));
    }

    public int getFemaleChestSize() {
        return femaleChestSize;
    }

    public void setFemaleChestSize(int value) {
        femaleChestSize = Math.max(0, Math.min(MAX_FEMALE_CHEST_SIZE, value));
    }

    public void setGenderFemale(boolean value) {
        genderFemale = value;
        // Switching to female removes the cartridge pouch and its tint; switching to male removes
        // nothing.
        normalizeGenderAccessories();
    }

    public boolean isBetterCharacterEnabled() {
        return betterCharacterEnabled;
    }

    public void setBetterCharacterEnabled(boolean value) {
        betterCharacterEnabled = value;
    }

    public boolean canUseAccessory(String id) {
        // The only accessory rule tied to gender: cartridge_pouch_01 is refused for female
        // characters, including legacy ids that migrate to it.
        return !genderFemale || !"cartridge_pouch_01".equals(migrateLegacyAccessory(id));
    }

    public float getHeightScale() {
        return heightScale;
    }

    public void setHeightScale(float value) {
        heightScale = clampHeightScale(value);
    }

    public String getBackgroundStyle() {
        return backgroundStyle;
    }

    public void setBackgroundStyle(String value) {
        // Lower-cased with Locale.ROOT so matching does not depend on the system locale; null is
        // treated as an empty string, and any value not in BACKGROUNDS falls back to "planicie".
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        backgroundStyle = CustomizationCatalog.BACKGROUNDS.contains(normalized) ? normalized : "planicie";
    }

    public long getAppearanceRevision() {
        // Reports at least 0 even if the field were negative.
        return Math.max(0L, appearanceRevision);
    }

    public void setAppearanceRevision(long revision) {
        appearanceRevision = Math.max(0L, revision);
    }

    public long advanceAppearanceRevision() {
        // Saturates instead of wrapping, so the revision never turns negative.
        if (appearanceRevision < Long.MAX_VALUE) {
            appearanceRevision++;
        }
        return appearanceRevision;
    }

    public static float clampHeightScale(float value) {
        // NaN and infinities fall back to 1.0; finite values are clamped, so 2.0 becomes 1.125 and
        // 0.5 becomes 0.875.
        if (!Float.isFinite(value)) {
            return 1.0F;
        }
        return Math.max(MIN_HEIGHT_SCALE, Math.min(MAX_HEIGHT_SCALE, value));
    }

    public CustomizationData copy() {
        CustomizationData result = new CustomizationData();
        result.copyFrom(this);
        return result;
    }

    public void copyFrom(CustomizationData other) {
        // Copying onto itself is skipped: replaceOuterwear and the other replace helpers clear
        // this object's lists, which would also be the source lists.
        if (other == null || other == this) {
            return;
        }
        setHairId(other.hairId);
        setEyesId(other.eyesId);
        setFacesId(other.facesId);
        // Order matters: shirt and pants come before their tints and outerwear because those
        // setters check the current clothing, outerwear ids before their tints, and gender before
        // accessories so canUseAccessory sees the copied gender.
        setShirtId(other.shirtId);
        setPantsId(other.pantsId);
        setTopTint(other.topTint);
        setBottomTint(other.bottomTint);
        replaceOuterwear(other.outerwearIds);
        // Tints go through setOuterwearTint, so only tints for outerwear that survived
        // replaceOuterwear are copied.
        other.outerwearTints.forEach((id, color) -> setOuterwearTint(id, color));
        setHiddenLimbs(other.hiddenLimbs);
        setGenderFemale(other.genderFemale);
        setMaleBodyShape(other.maleBodyShape);
        setFemaleBodyShape(other.femaleBodyShape);
        setFemaleCurves(other.femaleCurves);
        setFemaleChestSize(other.femaleChestSize);
        setBetterCharacterEnabled(other.betterCharacterEnabled);
        setCosmeticEquipmentEnabled(other.cosmeticEquipmentEnabled);
        replaceFacialHair(other.facialHairIds);
        replaceMarks(other.markIds);
        replaceAccessories(other.accessoryIds);
        other.accessoryTints.forEach((id, color) -> setAccessoryTint(id, color));
        setBodyColor(other.bodyColor);
        setHairColor(other.hairColor);
        setEyeColor(other.eyeColor);
        setEyebrowOffsetY(other.eyebrowOffsetY);
        // Assigned directly; there is no value to validate.
        this.slimModel = other.slimModel;
        setHeightScale(other.heightScale);
        setBackgroundStyle(other.backgroundStyle);
        // The revision is copied too; copyAppearanceFrom restores its own afterwards.
        setAppearanceRevision(other.appearanceRevision);
    }

    public void copyAppearanceFrom(CustomizationData other) {
        if (other == null) {
            return;
        }
        // Takes every appearance field from other but keeps this object's revision.
        long authoritativeRevision = appearanceRevision;
        copyFrom(other);
        appearanceRevision = authoritativeRevision;
    }

    public boolean hasSameAppearance(CustomizationData other) {
        if (other == null) {
            return false;
        }
        // Field-by-field comparison; appearanceRevision is left out, so copies that differ only in
        // revision count as the same. List order matters, and height uses Float.compare for an
        // exact match.
        return hairId.equals(other.hairId)
                && eyesId.equals(other.eyesId)
                && facesId.equals(other.facesId)
                && shirtId.equals(other.shirtId)
                && pantsId.equals(other.pantsId)
                && topTint == other.topTint
                && bottomTint == other.bottomTint
                && outerwearIds.equals(other.outerwearIds)
                && outerwearTints.equals(other.outerwearTints)
                && hiddenLimbs == other.hiddenLimbs
                && markIds.equals(other.markIds)
                && accessoryIds.equals(other.accessoryIds)
                && accessoryTints.equals(other.accessoryTints)
                && facialHairIds.equals(other.facialHairIds)
                && bodyColor == other.bodyColor
                && hairColor == other.hairColor
                && eyeColor == other.eyeColor
                && eyebrowOffsetY == other.eyebrowOffsetY
                && slimModel == other.slimModel
                && genderFemale == other.genderFemale
                && maleBodyShape == other.maleBodyShape
                && femaleBodyShape == other.femaleBodyShape
                && femaleCurves == other.femaleCurves
                && femaleChestSize == other.femaleChestSize
                && betterCharacterEnabled == other.betterCharacterEnabled
                && cosmeticEquipmentEnabled == other.cosmeticEquipmentEnabled
                && Float.compare(heightScale, other.heightScale) == 0
                && backgroundStyle.equals(other.backgroundStyle);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("dataVersion", DATA_VERSION);
        tag.putString("hairId", hairId);
        // Lists are stored as comma-joined strings and split on commas when read; an empty list
        // becomes an empty string.
        tag.putString("facialHairIds", String.join(",", facialHairIds));
        tag.putString("eyesId", eyesId);
        tag.putString("facesId", facesId);
        tag.putString("shirtId", shirtId);
        tag.putString("pantsId", pantsId);
        // Untinted clothing (-1) leaves no key, and deserializeNBT reads a missing key as -1.
        if (topTint != -1) {
            tag.putInt("topTint", topTint);
        }
        if (bottomTint != -1) {
            tag.putInt("bottomTint", bottomTint);
        }
        tag.putString("outerwearIds", String.join(",", outerwearIds));
        var extraTints = new CompoundTag();
        // Tints go into a nested compound keyed by outerwear id, written only when at least one
        // exists.
        outerwearTints.forEach(extraTints::putInt);
        if (!extraTints.isEmpty()) {
            tag.put("outerwearTints", extraTints);
        }
        tag.putInt("hiddenLimbs", hiddenLimbs);
        // Also written as a single id, which deserializeNBT reads when "outerwearIds" is absent.
        tag.putString("outerwearId", getOuterwearId());
        tag.putString("markIds", String.join(",", markIds));
        tag.putString("accessoryIds", String.join(",", accessoryIds));
        var accessoryColors = new CompoundTag();
        accessoryTints.forEach(accessoryColors::putInt);
        if (!accessoryColors.isEmpty()) {
            tag.put("accessoryTints", accessoryColors);
        }
        tag.putInt("bodyColor", bodyColor);
        tag.putInt("hairColor", hairColor);
        tag.putInt("eyeColor", eyeColor);
        tag.putInt("eyebrowOffsetY", eyebrowOffsetY);
        tag.putBoolean("slimModel", slimModel);
        tag.putBoolean("genderFemale", genderFemale);
        tag.putString("maleBodyShape", maleBodyShape.id());
        tag.putString("femaleBodyShape", femaleBodyShape.id());
        tag.putInt("femaleCurves", femaleCurves);
        tag.putInt("femaleChestSize", femaleChestSize);
        tag.putBoolean("betterCharacterEnabled", betterCharacterEnabled);
        tag.putBoolean("cosmeticEquipmentEnabled", cosmeticEquipmentEnabled);
        tag.putFloat("heightScale", heightScale);
        tag.putString("backgroundStyle", backgroundStyle);
        tag.putLong("appearanceRevision", getAppearanceRevision());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        if (tag == null) {
            return;
        }
        // A missing dataVersion reads as 0, which disables every version-gated field; the eyebrow
        // offset conversions below require a version above 0, so version 0 skips them.
        int storedVersion = tag.contains("dataVersion") ? tag.getInt("dataVersion") : 0;
        // Most fields are applied only when present, so loading into an existing object keeps
        // current values for absent keys.
        if (tag.contains("hairId")) {
            setHairId(migrateLegacyHair(tag.getString("hairId"), storedVersion));
        }
        if (tag.contains("eyesId")) {
            setEyesId(migrateLegacyEyes(tag.getString("eyesId"), storedVersion));
        }
        if (tag.contains("facesId")) {
            setFacesId(tag.getString("facesId"));
        }
        // Shirt and pants are set before the tints and outerwear that depend on them.
        if (tag.contains("shirtId")) {
            setShirtId(tag.getString("shirtId"));
        }
        if (tag.contains("pantsId")) {
            setPantsId(tag.getString("pantsId"));
        }
        // Tints stored before version 25 are ignored and reset to -1; the key must also hold an
        // int tag.
        boolean tinted = storedVersion >= CLOTHING_TINT_VERSION;
        setTopTint(tinted && tag.contains("topTint", Tag.TAG_INT) ? tag.getInt("topTint") : -1);
        setBottomTint(tinted && tag.contains("bottomTint", Tag.TAG_INT) ? tag.getInt("bottomTint") : -1);
        // Prefers the list key, then the single-id key, else "". "".split(",") yields one empty
        // string, which replaceOuterwear skips as blank.
        String outerwear = tag.contains("outerwearIds") ? tag.getString("outerwearIds")
                : tag.contains("outerwearId") ? tag.getString("outerwearId") : "";
        replaceOuterwear(Arrays.stream(outerwear.split(",")).map(id ->
                storedVersion < 22 ? migrateLegacyOuterwear(id, shirtId) : id).toList());
        // Only tints for ids that survived replaceOuterwear are read; stray keys in the compound
        // are ignored.
        if (storedVersion >= LIMBS_AND_OUTERWEAR_TINT_VERSION) {
            var extraTints = tag.getCompound("outerwearTints");
            for (String id : outerwearIds) {
                if (extraTints.contains(id, Tag.TAG_INT)) {
                    setOuterwearTint(id, extraTints.getInt(id));
                }
            }
        }
        // Before version 27 limbs are forced visible; a missing key reads as 0 from
        // CompoundTag.getInt.
        setHiddenLimbs(storedVersion >= LIMBS_AND_OUTERWEAR_TINT_VERSION ? tag.getInt("hiddenLimbs") : 0);
        // Gender is applied before accessories so the gender rule filters them as they are added.
        if (tag.contains("genderFemale")) {
            setGenderFemale(tag.getBoolean("genderFemale"));
        }
        // Before version 24 both shapes reset to CLASSIC and curves to 0, even if keys are
        // present.
        boolean shaped = storedVersion >= BODY_SHAPE_VERSION;
        setMaleBodyShape(shaped ? BodyShape.fromId(tag.getString("maleBodyShape")) : BodyShape.CLASSIC);
        setFemaleBodyShape(shaped ? BodyShape.fromId(tag.getString("femaleBodyShape")) : BodyShape.CLASSIC);
        setFemaleCurves(shaped ? tag.getInt("femaleCurves") : 0);
        // Chest size needs a numeric tag and version 24 or later; otherwise it is 50.
        setFemaleChestSize(shaped && tag.contains("femaleChestSize", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("femaleChestSize") : DEFAULT_FEMALE_CHEST_SIZE);
        // Read unconditionally, so a missing key gives false, unlike betterCharacterEnabled, which
        // keeps its current value when absent.
        setCosmeticEquipmentEnabled(tag.getBoolean("cosmeticEquipmentEnabled"));
        if (tag.contains("betterCharacterEnabled")) {
            setBetterCharacterEnabled(tag.getBoolean("betterCharacterEnabled"));
        }
        // Three keys are tried in order, newest first, and the first one present wins.
        String facial = tag.contains("facialHairIds") ? tag.getString("facialHairIds")
                : tag.contains("facialHairId") ? tag.getString("facialHairId")
                : tag.contains("eyebrowsId") ? tag.getString("eyebrowsId") : "";
        // Migrated with the stored version, and blank pieces are skipped in replaceFacialHair.
        replaceFacialHair(Arrays.asList(facial.split(",")), storedVersion);
        // A missing key gives "", so the list ends up empty after blank entries are skipped.
        replaceMarks(Arrays.asList(tag.getString("markIds").split(",")));
        replaceAccessories(Arrays.asList(tag.getString("accessoryIds").split(",")));
        // Accessory tints exist only from version 28 and are read only for accessories that were
        // accepted.
        if (storedVersion >= ACCESSORY_TINT_VERSION) {
            var accessoryColors = tag.getCompound("accessoryTints");
            for (String id : accessoryIds) {
                if (accessoryColors.contains(id, Tag.TAG_INT)) {
                    setAccessoryTint(id, accessoryColors.getInt(id));
                }
            }
        }
        if (tag.contains("bodyColor")) {
            setBodyColor(tag.getInt("bodyColor"));
        }
        if (tag.contains("hairColor")) {
            setHairColor(tag.getInt("hairColor"));
        }
        if (tag.contains("eyeColor")) {
            setEyeColor(tag.getInt("eyeColor"));
        }
        if (tag.contains("eyebrowOffsetY")) {
            // Older versions stored the offset in a coarser unit and with the opposite sign.
            int storedOffset = tag.getInt("eyebrowOffsetY");
            // Version 5 stored 1 becomes 32, then -32, then clamps to -20; version 6 stored 3 only
            // flips to -3; version 7 and later are used as stored.
            if (storedVersion > 0 && storedVersion < 6) {
                storedOffset *= 32;
            }
            if (storedVersion > 0 && storedVersion < 7) {
                storedOffset = -storedOffset;
            }
            setEyebrowOffsetY(storedOffset);
        }
        if (tag.contains("slimModel")) {
            // Assigned directly; there is no setter check to run.
            slimModel = tag.getBoolean("slimModel");
        }
        if (tag.contains("heightScale")) {
            setHeightScale(tag.getFloat("heightScale"));
        }
        if (tag.contains("backgroundStyle")) {
            setBackgroundStyle(tag.getString("backgroundStyle"));
        }
        if (tag.contains("appearanceRevision")) {
            setAppearanceRevision(tag.getLong("appearanceRevision"));
        }
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return serializeNBT();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        deserializeNBT(tag);
    }

    public static String migrateLegacyEyebrow(String id) {
        // null, blank and "none" all collapse to "none"; two old names map to fixed ids and
        // anything else is canonicalised.
        if (id == null || id.isBlank() || id.equals("none")) {
            return "none";
        }
        if (id.equals("default")) {
            return "eyebrows_01";
        }
        if (id.equals("casual_01")) {
            return "eyebrows_02";
        }
        return TextureIds.canonical("facial_hair", id);
    }

    public static String migrateLegacyEyes(String id, int storedVersion) {
        return TextureIds.eyes(id, storedVersion);
    }

    public static String migrateLegacyFace(String id) {
        // Two renamed face ids are mapped; any other id passes through unchanged.
        if ("face_12".equals(id)) {
            return "face_style_14";
        }
        return "face_19".equals(id) ? "face_style_19" : id;
    }

    public static String migrateLegacyFacialHair(String id, int storedVersion) {
        return TextureIds.facialHair(id, storedVersion);
    }

    public static String migrateLegacyHair(String id, int storedVersion) {
        return TextureIds.hair(id, storedVersion);
    }

    public static String migrateLegacyAccessory(String id) {
        // Fixed renames for old accessory ids; "tapa_olho_03" maps to "none", so it is dropped
        // when added.
        if ("mochila_01".equals(id)) {
            return "cartridge_pouch_01";
        }
        if ("chapeu_01".equals(id)) {
            return "eyepatch_01";
        }
        if ("pulseira_01".equals(id)) {
            return "bandage_01";
        }
        if ("tapa_olho_03".equals(id)) {
            return "none";
        }
        return TextureIds.canonical("accessories", id);
    }

    public static String migrateLegacyMark(String id) {
        // "belly_01" maps to "none", dropping it; "marca_facial_01" is renamed just before
        // canonicalisation below.
        if ("ruga_01".equals(id)) {
            return "aging_01";
        }
        if ("pinta_01".equals(id)) {
            return "scarring_01";
        }
        if ("belly_01".equals(id)) {
            return "none";
        }
        return TextureIds.canonical("marks", "marca_facial_01".equals(id) ? "chest_mark_01" : id);
    }

    public static String migrateLegacyOuterwear(String id) {
        return TextureIds.canonical("clothes_outer", "manga_destacavel_01".equals(id) ? "sleeve_01" : id);
    }

    public static String migrateLegacyOuterwear(String id, String shirtId) {
        String migrated = migrateLegacyOuterwear(id);
        // Only deserializeNBT calls this, for versions below 22.
        return "cape_01".equals(migrated) && "top_27".equals(shirtId) ? "cape_02" : migrated;
    }

    private void normalizeOuterwear() {
        // Drops outerwear the current shirt and pants cannot carry, then drops tints whose
        // outerwear is gone.
        outerwearIds.removeIf(id -> !CustomizationCatalog.supportsOuterwear(shirtId, pantsId, id));
        outerwearTints.keySet().removeIf(id -> !outerwearIds.contains(id));
    }

    private void normalizeGenderAccessories() {
        if (genderFemale) {
            // Only the cartridge pouch is removed; tint cleanup runs for either gender.
            accessoryIds.remove("cartridge_pouch_01");
        }
        normalizeAccessoryTints();
    }

    private static boolean toggle(List<String> target, String id, int max, List<String> allowed) {
        // Removal uses the id as given, while an add goes through addUnique's canonicalisation.
        if (target.remove(id)) {
            return true;
        }
        return addUnique(target, id, max, allowed);
    }

    private static boolean addUnique(List<String> target, String id, int max, List<String> allowed) {
        // Canonicalised against the allowed list first, then refused if not selectable, already
        // present or at the cap.
        id = CustomizationCatalog.canonical(id, allowed);
        if (!CustomizationCatalog.selectable(id, allowed) || target.contains(id) || target.size() >= max) {
            return false;
        }
        target.add(id);
        return true;
    }

    /**
     * Clears target and adds each entry through addUnique, so duplicates and entries beyond max
     * are dropped without notice.
     */
    private static void replace(List<String> target, List<String> source,
            int max, List<String> allowed, boolean migrateEyebrows) {
        target.clear();
        for (String raw : source) {
            String id = migrateEyebrows ? migrateLegacyEyebrow(raw) : raw;
            addUnique(target, id, max, allowed);
        }
    }

    private void replaceFacialHair(List<String> source) {
        replaceFacialHair(source, DATA_VERSION);
    }

    /**
     * Entries go through addFacialHair, so later ids replace earlier ones of the same group:
     * "beard_01,beard_02" keeps only beard_02.
     */
    private void replaceFacialHair(List<String> source, int storedVersion) {
        facialHairIds.clear();
        for (String raw : source) {
            if (raw != null && !raw.isBlank()) {
                addFacialHair(migrateLegacyFacialHair(raw, storedVersion));
            }
        }
    }

    private void replaceMarks(List<String> source) {
        markIds.clear();
        for (String id : source) {
            if (id != null && !id.isBlank()) {
                addMark(id);
            }
        }
    }

    /**
     * Skips null, blank and "none" entries; the rest are checked by addOuterwear against the
     * current clothing.
     */
    private void replaceOuterwear(List<String> source) {
        clearOuterwear();
        for (String id : source) {
            if (id != null && !id.isBlank() && !"none".equals(id)) {
                addOuterwear(id);
            }
        }
    }

    /**
     * Each id goes through addAccessory, so a later member of an exclusive group replaces an
     * earlier one and the cap drops the rest.
     */
    private void replaceAccessories(List<String> source) {
        clearAccessories();
        for (String id : source) {
            addAccessory(id);
        }
    }

    /**
     * Groups by id prefix; "cavanhaque_" counts as a beard, and unrecognised prefixes share
     * "unknown".
     */
    private static String facialHairGroup(String id) {
        if (id != null && id.startsWith("eyebrows_")) {
            return "eyebrow";
        }
        if (id != null && (id.startsWith("beard_") || id.startsWith("cavanhaque_"))) {
            return "beard";
        }
        if (id != null && id.startsWith("mustache_")) {
            return "mustache";
        }
        return "unknown";
    }

    /**
     * null means the accessory belongs to no exclusive group and has no one-per-group limit.
     */
    private static String exclusiveAccessoryGroup(String id) {
        if (id == null) {
            return null;
        }
        if (id.startsWith("necklace_")) {
            return "necklace";
        }
        if (id.startsWith("earring_")) {
            return "earring";
        }
        if (id.startsWith("mask_")) {
            return "mask";
        }
        if (id.startsWith("glove_")) {
            return "glove";
        }
        return null;
    }
}
