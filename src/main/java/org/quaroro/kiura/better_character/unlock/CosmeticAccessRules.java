/*
 * Holds the server's cosmetic access policy: per-item and per-category wildcard modes, a set of
 * disabled keys, restricted colour pickers, a limb-removal flag, a force-enabled flag and a
 * counter that stamps each opening. mode resolves an item by checking the disabled set first, then
 * the item's own rule, then the category wildcard, and falls back to OPEN. allows and the denied
 * overloads turn this into the set of keys a player may not use, and sanitize strips those keys
 * from an appearance. save writes the state to NBT, and load reads it back after migrateKeys has
 * run, also accepting an older hardLocks list.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.customization.TextureIds;

public final class CosmeticAccessRules {
    /**
     * As allows uses them, OPEN lets anyone use an item, LOCKED only players who own its key, and
     * DISABLED no one.
     */
    public enum Mode { OPEN, LOCKED, DISABLED }

    /**
     * Keyed by category.key(id), or by category.key("*") for a whole-category wildcard.
     */
    private final Map<String, Mode> rules = new HashMap<>();
    /**
     * Maps a cosmetic key to the sequence number of the last time it was set to OPEN; 0 means it
     * has never been opened.
     */
    private final Map<String, Long> unlockVersions = new HashMap<>();
    private long unlockSequence;

    public long unlockVersion(String key) { return unlockVersions.getOrDefault(key, 0L); }
    /**
     * For example, with a LOCKED wildcard and an OPEN rule for one id, that id resolves to OPEN
     * and the rest to LOCKED, unless the id is in the disabled set.
     */
    public Mode mode(CosmeticCategory category, String id) {
        if (disabled.contains(category.key(id))) return Mode.DISABLED;
        return rules.getOrDefault(category.key(id), rules.getOrDefault(category.key("*"), Mode.OPEN));
    }

    /**
     * The id "all" applies the mode to every id in the category; any other id must be one the
     * category knows.
     */
    public void set(CosmeticCategory category, String id, Mode mode) {
        if (mode == Mode.LOCKED && !category.lockable()) throw new IllegalArgumentException("Lock only supports clothes and accessories");
        if (!"all".equals(id) && !category.contains(id)) throw new IllegalArgumentException("Unknown cosmetic: " + id);
        for (String selected : "all".equals(id) ? category.ids() : Collections.singletonList(id)) {
            // Any mode other than DISABLED takes the selected keys out of the disabled set, so
            // setting LOCKED or OPEN also re-enables them.
            if (mode == Mode.DISABLED) disabled.add(category.key(selected)); else disabled.remove(category.key(selected));
        }
        if (mode == Mode.OPEN) {
            // Each OPEN call takes the next sequence number, and every id opened by one "all" call
            // shares that number.
            long version = ++unlockSequence;
            for (String selected : "all".equals(id) ? category.ids() : List.of(id)) unlockVersions.put(category.key(selected), version);
        }
        if ("all".equals(id)) {
            // An "all" call first clears the category's existing per-item rules; OPEN then stores
            // no wildcard, so mode falls back to its OPEN default.
            rules.keySet().removeIf(key -> key.startsWith(category.commandName() + "/"));
            if (mode != Mode.OPEN) rules.put(category.key("*"), mode);
        } else {
            if (!category.contains(id)) throw new IllegalArgumentException("Unknown cosmetic: " + id);
            rules.put(category.key(id), mode);
        }
    }

    public boolean limbRemovalAllowed() { return limbRemovalAllowed; }
    /**
     * Marks the choice as explicit, so configureLimbRemovalDefault will not override it
     * afterwards.
     */
    public void limbRemovalAllowed(boolean value) {
        limbRemovalAllowed = value;
        limbRemovalExplicit = true;
    }

    // Applies the default only while no explicit choice was made; returns true only when the value changed.
    public boolean configureLimbRemovalDefault(boolean singleplayer) {
        if (limbRemovalExplicit || limbRemovalAllowed == singleplayer) return false;
        limbRemovalAllowed = singleplayer;
        return true;
    }

    public void forceEnabled(boolean value) { forceEnabled = value; }
    public boolean forceEnabled() { return forceEnabled; }

    /**
     * Accepts any known item that is not command-only and not DISABLED; a LOCKED item still passes
     * because ownership is not checked here.
     */
    public boolean canUseItem(CosmeticCategory category, String id, boolean systemEnabled) {
        return category.contains(id)
                && !category.commandOnly(id)
                && mode(category, id) != Mode.DISABLED;
    }

    /**
     * True as soon as any setting differs from fully open, for example when one wildcard is LOCKED
     * or one colour picker is restricted.
     */
    public boolean restricted() {
        return !limbRemovalAllowed || forceEnabled || !disabled.isEmpty() || !restrictedColors.isEmpty()
                || rules.values().stream().anyMatch(mode -> mode != Mode.OPEN);
    }


    /**
     * These policy keys go into denied sets next to cosmetic and colour keys, and sanitize reads
     * them back.
     */
    public static final String FORCE_ENABLED = "policy/force_enabled";
    public static final String LIMB_REMOVAL_DISABLED = "policy/limb_removal_disabled";

    private boolean limbRemovalAllowed = true;
    private boolean limbRemovalExplicit;
    private boolean forceEnabled;            // keeps the system enabled for all players
    private final Set<String> disabled = new HashSet<>(); // cosmetic keys that are unavailable entirely
    /**
     * Holds the "colors/<id>" keys of channels whose picker is not allowed.
     */
    private final Set<String> restrictedColors = new HashSet<>();

    public void colorPicker(ColorChannel channel, boolean allow) {
        if (allow) restrictedColors.remove(channel.key()); else restrictedColors.add(channel.key());
    }
    public boolean colorPickerAllowed(ColorChannel channel) { return !restrictedColors.contains(channel.key()); }

    /** Whether the key names a known policy flag, colour channel or cosmetic. */
    public static boolean validPolicyKey(String key) {
        return FORCE_ENABLED.equals(key) || LIMB_REMOVAL_DISABLED.equals(key) || ColorChannel.validKey(key) || CosmeticCategory.validKey(key);
    }

    /**
     * true maps to LOCKED and false to OPEN, so unlocking through this method also records an
     * unlock version and re-enables the item.
     */
    @Deprecated
    public void setHardLock(CosmeticCategory category, String id, boolean locked) {
        set(category, id, locked ? Mode.LOCKED : Mode.OPEN);
    }

    /**
     * "none" is always allowed. A command-only item also needs an owned key or an OPEN setting
     * recorded in unlockVersions before its mode is checked.
     */
    public boolean allows(CosmeticCategory category, String id, Set<String> owned) {
        if ("none".equals(id)) return true;
        if (!category.contains(id)) return false;
        if (category.commandOnly(id) && !owned.contains(category.key(id)) && unlockVersion(category.key(id)) == 0) return false;
        Mode mode = mode(category, id);
        return mode == Mode.OPEN || (mode == Mode.LOCKED && owned.contains(category.key(id)));
    }




    /**
     * Collects the restricted colours, the set policy flags and every item that allows rejects for
     * this owned set; the result is immutable.
     */
    public Set<String> denied(Set<String> owned) {
        Set<String> result = new HashSet<>(restrictedColors);
        if (!limbRemovalAllowed) result.add(LIMB_REMOVAL_DISABLED);
        if (forceEnabled) result.add(FORCE_ENABLED);
        for (CosmeticCategory category : CosmeticCategory.values()) for (String id : category.ids()) {
            if (!allows(category, id, owned)) result.add(category.key(id));
        }
        return Set.copyOf(result);
    }

    /**
     * Same as the four-argument form with operator set to false.
     */
    public Set<String> denied(Set<String> owned, Set<String> returned, boolean enabled) {
        return denied(owned, returned, enabled, false);
    }

    public Set<String> denied(Set<String> owned, Set<String> returned, boolean enabled, boolean operator) {
        // Only a non-operator with enabled true gets the full per-item list; otherwise the steps
        // below add disabled items, command-only items that are not allowed, and the flags.
        Set<String> result = new HashSet<>(enabled && !operator ? denied(owned) : Collections.emptySet());
        if (!limbRemovalAllowed) result.add(LIMB_REMOVAL_DISABLED);
        result.addAll(restrictedColors);
        if (forceEnabled) result.add(FORCE_ENABLED);
        for (CosmeticCategory category : CosmeticCategory.values()) for (String id : category.ids()) if (mode(category, id) == Mode.DISABLED) result.add(category.key(id));
        for (CosmeticCategory category : CosmeticCategory.values()) {
            for (String id : category.ids()) if (category.commandOnly(id) && !allows(category, id, owned)) result.add(category.key(id));
        }
        // Lockable keys in returned that are not owned are denied for an enabled non-operator; the
        // two hisoka_01 keys are denied in every case, including operators.
        for (String key : returned) {
            if (!CosmeticCategory.lockableKey(key) || owned.contains(key)) continue;
            if ((enabled && !operator)
                    || key.equals(CosmeticCategory.TOPS.key("hisoka_01")) || key.equals(CosmeticCategory.BOTTOMS.key("hisoka_01"))) result.add(key);
        }
        return Set.copyOf(result);
    }

    /**
     * Rule entries are stored as top-level tags under their own keys next to the fixed flag names;
     * the disabled and restricted sets are stored as comma-joined strings.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        rules.forEach((key, mode) -> tag.putString(key, mode.name()));
        tag.putBoolean("forceEnabled", forceEnabled);
        tag.putBoolean("limbRemovalAllowed", limbRemovalAllowed);
        tag.putBoolean("limbRemovalExplicit", limbRemovalExplicit);
        tag.putString("disabled", String.join(",", disabled));
        tag.putString("restrictedColors", String.join(",", restrictedColors));
        tag.putLong("unlockSequence", unlockSequence);
        CompoundTag versions = new CompoundTag();
        unlockVersions.forEach(versions::putLong);
        tag.put("unlockVersions", versions);
        return tag;
    }

    // Rewrites keys to their canonical form; an entry already stored under the canonical key wins.
    public static CompoundTag migrateKeys(CompoundTag source) {
        CompoundTag tag = source.copy();
        for (String key : new ArrayList<>(tag.getAllKeys())) {
            String canonical = TextureIds.key(key);
            if (canonical.equals(key)) continue;
            if (!tag.contains(canonical)) tag.put(canonical, tag.get(key).copy());
            tag.remove(key);
        }
        return tag;
    }

    public static CosmeticAccessRules load(CompoundTag tag) {
        // Keys are migrated first, so the lookups below all use canonical keys.
        tag = migrateKeys(tag);
        CosmeticAccessRules rules = new CosmeticAccessRules();
        rules.forceEnabled = tag.getBoolean("forceEnabled");
        // Saves without the flag default to allowing limb removal.
        rules.limbRemovalAllowed = !tag.contains("limbRemovalAllowed") || tag.getBoolean("limbRemovalAllowed");
        // The choice counts as explicit if the flag is stored true, or if an older save has no
        // explicit flag but stored limb removal as false.
        rules.limbRemovalExplicit = tag.getBoolean("limbRemovalExplicit")
                || (!tag.contains("limbRemovalExplicit") && tag.contains("limbRemovalAllowed") && !tag.getBoolean("limbRemovalAllowed"));
        // Each entry is made canonical, and entries that validKey rejects are dropped.
        for (String key : tag.getString("disabled").split(",")) {
            key = TextureIds.key(key);
            if (CosmeticCategory.validKey(key)) rules.disabled.add(key);
        }
        for (String key : tag.getString("restrictedColors").split(",")) {
            if (ColorChannel.validKey(key)) rules.restrictedColors.add(key);
        }
        // Negative values are clamped to 0, and the sequence is raised to at least the largest
        // loaded version, so the next OPEN gets a higher number.
        rules.unlockSequence = Math.max(0, tag.getLong("unlockSequence"));
        CompoundTag versions = migrateKeys(tag.getCompound("unlockVersions"));
        for (String key : versions.getAllKeys()) if (CosmeticCategory.validKey(key)) {
            long version = Math.max(0, versions.getLong(key));
            rules.unlockVersions.put(key, version);
            rules.unlockSequence = Math.max(rules.unlockSequence, version);
        }
        // Per-item and wildcard rules.
        for (CosmeticCategory category : CosmeticCategory.values()) {
            // Only known ids and each category wildcard are read; other top-level tags are
            // ignored.
            for (String id : category.ids()) rules.readRule(tag, category.key(id));
            rules.readRule(tag, category.key("*"));
        }
        // In the older hardLocks list, each lockable key becomes LOCKED unless that item already
        // resolves to DISABLED.
        for (String key : tag.getString("hardLocks").split(",")) {
            key = TextureIds.key(key);
            if (!CosmeticCategory.lockableKey(key)) continue;
            for (CosmeticCategory category : CosmeticCategory.values()) if (key.startsWith(category.commandName() + "/")) {
                String id = key.substring(key.indexOf('/') + 1);
                if (rules.mode(category, id) != Mode.DISABLED) rules.rules.put(key, Mode.LOCKED);
            }
        }
        // Rules loaded as DISABLED are added to the disabled set, so set and save see them there
        // as well.
        for (CosmeticCategory category : CosmeticCategory.values()) for (String id : category.ids()) if (rules.mode(category, id) == Mode.DISABLED) rules.disabled.add(category.key(id));
        return rules;
    }

    /**
     * A stored LOCKED on a "marks/" key is skipped, and an unknown mode name is stored as
     * DISABLED.
     */
    private void readRule(CompoundTag tag, String key) {
        if (!tag.contains(key)) return;
        try {
            Mode mode = Mode.valueOf(tag.getString(key));
            // Marks are never loaded as locked.
            if (mode != Mode.LOCKED || !key.startsWith("marks/")) rules.put(key, mode);
        } catch (IllegalArgumentException ignored) {
            // Fail closed if an import contains an unknown state.
            rules.put(key, Mode.DISABLED);
        }
    }

    /** Removes or resets everything in the appearance that the denied set forbids. */
    public static void sanitize(CustomizationData appearance, Set<String> denied) {
        // Policy flags come first, then restricted colour channels are enforced, then denied
        // cosmetics are removed.
        if (denied.contains(LIMB_REMOVAL_DISABLED)) appearance.setHiddenLimbs(0);
        if (denied.contains(FORCE_ENABLED)) appearance.setBetterCharacterEnabled(true);
        for (ColorChannel channel : ColorChannel.values()) if (denied.contains(channel.key())) channel.enforce(appearance);
        // A denied shirt or pants id is reset to "none", which allows always accepts.
        if (denied.contains(CosmeticCategory.TOPS.key(appearance.getShirtId()))) appearance.setShirtId("none");
        if (denied.contains(CosmeticCategory.BOTTOMS.key(appearance.getPantsId()))) appearance.setPantsId("none");
        // Each loop walks a copy of the list because toggling changes it; toggle is called only
        // for ids found in the denied set.
        for (String id : List.copyOf(appearance.getMarkIds())) if (denied.contains(CosmeticCategory.MARKS.key(id))) appearance.toggleMark(id);
        for (String id : List.copyOf(appearance.getAccessoryIds())) if (denied.contains(CosmeticCategory.ACCESSORIES.key(id))) appearance.toggleAccessory(id);
        for (String id : List.copyOf(appearance.getOuterwearIds())) if (denied.contains(CosmeticCategory.EXTRAS.key(id))) appearance.toggleOuterwear(id);
    }
}
