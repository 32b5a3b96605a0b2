/*
 * Checks that appearance data comes back unchanged after an NBT save and load. It also checks that
 * tags marked with older data versions are migrated: tints stored before version 25 are dropped,
 * version 6 eyebrow offsets flip sign, and version 5 offsets are rescaled and land on the minimum
 * here.
 */
package org.quaroro.kiura.better_character.customization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.client.gui.ShareCodeCodecTest;

class CustomizationDataTest {
    @Test
    void nbtRoundTripKeepsTheAppearance() {
        CustomizationData data = ShareCodeCodecTest.sample();
        CustomizationData loaded = new CustomizationData();
        loaded.deserializeNBT(data.serializeNBT());
        assertTrue(data.hasSameAppearance(loaded));
        // Saving the loaded copy again and comparing whole tags shows that a load followed by a
        // save gives back the same tag.
        assertEquals(data.serializeNBT(), loaded.serializeNBT());
    }

    @Test
    void oldVersionsAreMigrated() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("dataVersion", 5);
        tag.putInt("topTint", 0x123456);
        CustomizationData data = new CustomizationData();
        data.deserializeNBT(tag);
        assertEquals(-1, data.getTopTint(), "tints before version 25 are dropped");

        // The tag is reused, so the topTint from the first step is still present while only the
        // version and the offset change.
        tag.putInt("dataVersion", 6);
        tag.putInt("eyebrowOffsetY", 7);
        data.deserializeNBT(tag);
        assertEquals(-7, data.getEyebrowOffsetY(), "version 6 stored the opposite sign");

        tag.putInt("dataVersion", 5);
        tag.putInt("eyebrowOffsetY", 1);
        data.deserializeNBT(tag);
        assertEquals(CustomizationData.MIN_EYEBROW_OFFSET_Y, data.getEyebrowOffsetY(), "version 5 used a coarser unit");
    }
}
