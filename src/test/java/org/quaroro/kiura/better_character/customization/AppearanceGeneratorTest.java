/*
 * Checks over 200 fixed seeds that random appearance generation obeys an access filter built from
 * cosmetic rules. With all tops disabled and all accessories locked for a player who owns nothing,
 * the shirt must stay "none", no accessory may be picked, and the pants must never be a
 * command-only bottom.
 */
package org.quaroro.kiura.better_character.customization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;

class AppearanceGeneratorTest {
    @Test
    void seededRunsNeverPickWhatIsRefused() {
        CosmeticAccessRules rules = new CosmeticAccessRules();
        rules.set(CosmeticCategory.TOPS, "all", CosmeticAccessRules.Mode.DISABLED);
        rules.set(CosmeticCategory.ACCESSORIES, "all", CosmeticAccessRules.Mode.LOCKED);
        // A seeded Random makes any failing run repeatable, and each message names its seed.
        for (long seed = 0; seed < 200; seed++) {
            CustomizationData data = new CustomizationData();
            AppearanceGenerator.randomize(data, new Random(seed),
                    (category, id) -> rules.allows(category, id, java.util.Set.of()));
            assertTrue(data.getShirtId().equals("none"), "seed " + seed + " picked " + data.getShirtId());
            assertTrue(data.getAccessoryIds().isEmpty(), "seed " + seed);
            assertFalse(CosmeticCategory.BOTTOMS.commandOnly(data.getPantsId()), "seed " + seed);
        }
    }
}
