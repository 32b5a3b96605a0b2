/*
 * Checks that limb hiding acts on a player model only for the length of one scope. Parts whose
 * limb is hidden draw nothing and are made invisible, other parts still draw, and closing restores
 * visibility once without showing a part that was hidden beforehand. It also checks how the mask
 * and the per-arm checks follow the settings, including when the features are turned off.
 */
package org.quaroro.kiura.better_character.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.model.ModelPlayer;
import net.minecraft.util.EnumHandSide;
import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class LegacyLimbVisibilityTest {
    @Test
    void hiddenLimbsAndTheirLayersAreSkippedForOneDraw() {
        CustomizationData data = new CustomizationData();
        data.setLimbHidden(BodyLimb.LEFT_ARM, true);
        data.setLimbHidden(BodyLimb.RIGHT_LEG, true);
        ModelPlayer model = new ModelPlayer(0.0F, false);
        // This layer is hidden before the scope opens, so the last check shows that closing does
        // not show what it did not hide.
        model.field_178731_d.field_78806_j = false;
        try (LegacyLimbVisibility.Scope scope = LegacyLimbVisibility.hide(model, LegacyLimbVisibility.mask(data))) {
            // Each part is drawn once: the two left-arm parts add nothing to their draw counts,
            // while the third part is not hidden and counts one.
            model.field_178724_i.func_78785_a(1);
            model.field_178734_a.func_78785_a(1);
            model.field_178723_h.func_78785_a(1);
            assertEquals(0, model.field_178724_i.timesDrawn + model.field_178734_a.timesDrawn);
            assertEquals(1, model.field_178723_h.timesDrawn);
            assertFalse(model.field_178721_j.field_78806_j);
            // Closing by hand and then hiding a part lets the automatic close at the end of the
            // block show that a second close restores nothing.
            scope.close();
            model.field_178721_j.field_78806_j = false;
        }
        assertTrue(model.field_178724_i.field_78806_j && model.field_178734_a.field_78806_j);
        assertFalse(model.field_178721_j.field_78806_j, "a second close changes nothing");
        assertFalse(model.field_178731_d.field_78806_j, "a layer hidden before stays hidden");
    }

    @Test
    void masksFollowTheSettings() {
        CustomizationData data = new CustomizationData();
        data.setLimbHidden(BodyLimb.RIGHT_ARM, true);
        assertTrue(LegacyLimbVisibility.hiddenArm(data, EnumHandSide.RIGHT));
        assertFalse(LegacyLimbVisibility.hiddenArm(data, EnumHandSide.LEFT));
        assertTrue(LegacyLimbVisibility.hidden(LegacyLimbVisibility.mask(data), "right_arm_wide_overlay"));
        assertFalse(LegacyLimbVisibility.hidden(LegacyLimbVisibility.mask(data), "body"));

        data.setBetterCharacterEnabled(false);
        assertEquals(0, LegacyLimbVisibility.mask(data));
        // With the features off the mask is 0, yet passing true as the extra flag still reports
        // the right arm as hidden.
        assertTrue(LegacyLimbVisibility.hiddenArm(data, EnumHandSide.RIGHT, true), "a CPM skin keeps them hidden");
    }
}
