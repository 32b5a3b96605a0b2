/*
 * Checks the cosmetic access rules: modes set on one id or on a whole category, how they are saved
 * and loaded, and which items are denied given what a player owns. It also covers returned items
 * that a later unlock clears, and how sanitize strips denied pieces and adjusts restricted
 * settings in an appearance.
 */
package org.quaroro.kiura.better_character.unlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class CosmeticAccessRulesTest {
    private static final Set<String> NONE = Set.of();

    @Test
    void modesOnOneIdAndOnAll() {
        CosmeticAccessRules rules = new CosmeticAccessRules();
        rules.set(CosmeticCategory.TOPS, "top_01", CosmeticAccessRules.Mode.LOCKED);
        assertEquals(CosmeticAccessRules.Mode.LOCKED, rules.mode(CosmeticCategory.TOPS, "top_01"));
        assertEquals(CosmeticAccessRules.Mode.OPEN, rules.mode(CosmeticCategory.TOPS, "top_02"));

        rules.set(CosmeticCategory.TOPS, "all", CosmeticAccessRules.Mode.DISABLED);
        assertEquals(CosmeticAccessRules.Mode.DISABLED, rules.mode(CosmeticCategory.TOPS, "top_02"));
        rules.set(CosmeticCategory.TOPS, "top_02", CosmeticAccessRules.Mode.LOCKED);
        // The value is read back through save and load, so this also shows that a per-item lock
        // survives them on top of the category's disable.
        assertEquals(CosmeticAccessRules.Mode.LOCKED, CosmeticAccessRules.load(rules.save()).mode(CosmeticCategory.TOPS, "top_02"), "a lock replaces the disable");
        rules.set(CosmeticCategory.TOPS, "all", CosmeticAccessRules.Mode.OPEN);
        // Setting "all" again clears the per-item rules, so the lock on top_01 is gone and, with
        // everything open, restricted reports false.
        assertEquals(CosmeticAccessRules.Mode.OPEN, rules.mode(CosmeticCategory.TOPS, "top_01"), "all drops the per-item rules");
        assertFalse(rules.restricted());

        // Modes cannot be set for MARKS, or for an id that is not in the category.
        assertThrows(IllegalArgumentException.class, () -> rules.set(CosmeticCategory.MARKS, "scar_01", CosmeticAccessRules.Mode.LOCKED));
        assertThrows(IllegalArgumentException.class, () -> rules.set(CosmeticCategory.TOPS, "top_99", CosmeticAccessRules.Mode.OPEN));
    }

    @Test
    void deniedDependsOnOwnership() {
        CosmeticAccessRules rules = new CosmeticAccessRules();
        rules.set(CosmeticCategory.ACCESSORIES, "glasses_01", CosmeticAccessRules.Mode.LOCKED);
        rules.set(CosmeticCategory.ACCESSORIES, "mask_01", CosmeticAccessRules.Mode.DISABLED);
        // key builds the string used in the owned and denied sets from a category and an id.
        String glasses = CosmeticCategory.ACCESSORIES.key("glasses_01");
        assertTrue(rules.denied(NONE).contains(glasses));
        assertFalse(rules.denied(Set.of(glasses)).contains(glasses));
        assertTrue(rules.denied(Set.of(CosmeticCategory.ACCESSORIES.key("mask_01"))).contains(CosmeticCategory.ACCESSORIES.key("mask_01")),
                "disabled is refused even when owned");
        // With both flags true, disabled items are still denied but locked ones are not.
        assertFalse(rules.denied(NONE, NONE, true, true).contains(glasses), "operators skip the per-item checks");
        assertTrue(rules.denied(NONE, NONE, true, true).contains(CosmeticCategory.ACCESSORIES.key("mask_01")));
    }

    @Test
    void personalLockIsLiftedByALaterUnlock() {
        CosmeticAccessRules rules = new CosmeticAccessRules();
        String key = CosmeticCategory.TOPS.key("top_03");
        rules.set(CosmeticCategory.TOPS, "top_03", CosmeticAccessRules.Mode.OPEN);
        CompoundTag returned = CosmeticOwnership.write(Set.of(key));
        CompoundTag versions = new CompoundTag();
        // The returned item is recorded at the key's current unlock version, so it still counts,
        // and denied refuses it even though its mode is open.
        versions.putLong(key, rules.unlockVersion(key));
        assertEquals(Set.of(key), CosmeticOwnership.effectiveReturned(returned, versions, rules));
        assertTrue(rules.denied(NONE, CosmeticOwnership.effectiveReturned(returned, versions, rules), true).contains(key));

        // Setting the same mode again moves the version on, so the recorded version is now stale
        // and the item no longer counts as returned.
        rules.set(CosmeticCategory.TOPS, "top_03", CosmeticAccessRules.Mode.OPEN);
        assertEquals(NONE, CosmeticOwnership.effectiveReturned(returned, versions, rules));
        CosmeticAccessRules reloaded = CosmeticAccessRules.load(rules.save());
        assertEquals(NONE, CosmeticOwnership.effectiveReturned(returned, versions, reloaded), "versions survive saving");
    }

    @Test
    void sanitizeRemovesDeniedPiecesAndSnapsRestrictedColours() {
        CosmeticAccessRules rules = new CosmeticAccessRules();
        rules.set(CosmeticCategory.TOPS, "top_05", CosmeticAccessRules.Mode.LOCKED);
        // sanitize only gets the denied set, so turning off the body colour picker and limb
        // removal must show up there for sanitize to act on them.
        rules.colorPicker(ColorChannel.BODY, false);
        rules.limbRemovalAllowed(false);
        CustomizationData appearance = new CustomizationData();
        appearance.setShirtId("top_05");
        appearance.setPantsId("bottom_01");
        appearance.setBodyColor(0xF5DED2);
        appearance.setHiddenLimbs(1);
        CosmeticAccessRules.sanitize(appearance, rules.denied(NONE));
        assertEquals("none", appearance.getShirtId());
        assertEquals("bottom_01", appearance.getPantsId());
        // The expected colour is 0xF7DED2, not the 0xF5DED2 that was set, so with the picker off a
        // body colour is moved to another value.
        assertEquals(0xF7DED2, appearance.getBodyColor());
        assertEquals(0, appearance.getHiddenLimbs());
    }
}
