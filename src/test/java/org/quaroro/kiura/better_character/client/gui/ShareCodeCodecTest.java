/*
 * Tests the share code round trip. sample() fills a CustomizationData with non-default values
 * across appearance, tints, body shape, height and limbs. The first test encodes and decodes the
 * sample and compares the result. The second test feeds the decoder codes damaged in different
 * ways and expects IllegalArgumentException each time.
 */
package org.quaroro.kiura.better_character.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;

public class ShareCodeCodecTest {
    public static CustomizationData sample() {
        CustomizationData data = new CustomizationData();
        data.setGenderFemale(true);
        data.setSlimModel(true);
        data.setHairId("long_03");
        data.setHairColor(0xB5502F);
        data.setEyesId("eyes_07");
        data.setEyeColor(0x3B6EA5);
        data.setFacesId("face_style_04");
        data.setShirtId("top_05");
        data.setTopTint(0x336699);
        data.setPantsId("bottom_07");
        data.setBottomTint(0x112233);
        data.addOuterwear("hood_01");
        data.setOuterwearTint("hood_01", 0x445566);
        data.addMark("freckles_01");
        data.addAccessory("glasses_01");
        data.setAccessoryTint("glasses_01", 0x778899);
        // Clearing first leaves eyebrows_03 as the only facial hair entry, whatever the
        // constructor put there.
        data.clearFacialHair();
        data.addFacialHair("eyebrows_03");
        data.setEyebrowOffsetY(-5);
        data.setBodyColor(0xC68F68);
        // The last BodyShape here and the first BodyLimb below are picked by position, so the
        // sample follows the enums without naming constants.
        data.setFemaleBodyShape(BodyShape.values()[BodyShape.values().length - 1]);
        data.setFemaleCurves(40);
        data.setFemaleChestSize(70);
        data.setHeightScale(1.1F);
        data.setLimbHidden(BodyLimb.values()[0], true);
        data.setCosmeticEquipmentEnabled(true);
        return data;
    }

    @Test
    void encodeThenDecodeKeepsEveryField() {
        CustomizationData data = sample();
        CustomizationData decoded = ShareCodeCodec.decode(ShareCodeCodec.encode(data));
        // hasSameAppearance is followed by separate checks on the tint maps, the hidden limbs and
        // the height. Height gets a 0.001 tolerance because it is a float.
        assertTrue(data.hasSameAppearance(decoded));
        assertEquals(data.getAccessoryTints(), decoded.getAccessoryTints());
        assertEquals(data.getOuterwearTints(), decoded.getOuterwearTints());
        assertEquals(data.getHiddenLimbs(), decoded.getHiddenLimbs());
        assertEquals(data.getHeightScale(), decoded.getHeightScale(), 0.001F);
    }

    @Test
    void damagedCodesAreRefused() {
        String code = ShareCodeCodec.encode(sample());
        // The eleventh character is replaced with '*', which lies outside the URL-safe Base64
        // alphabet.
        assertThrows(IllegalArgumentException.class, () -> ShareCodeCodec.decode(code.substring(0, 10) + "*" + code.substring(11)));
        // A well-formed payload that names an unknown hair id is built by hand, so the refusal
        // shows the decoder checks ids and not only the encoding.
        String unknownHair = java.util.Base64.getUrlEncoder().encodeToString("version=28\nhair=bogus_01\n".getBytes());
        assertThrows(IllegalArgumentException.class, () -> ShareCodeCodec.decode("BC3-" + unknownHair));
        // Only the first three characters change to BC9. The payload stays intact, so the refusal
        // comes from the prefix alone.
        assertThrows(IllegalArgumentException.class, () -> ShareCodeCodec.decode("BC9" + code.substring(3)));
        // An empty code is refused as well.
        assertThrows(IllegalArgumentException.class, () -> ShareCodeCodec.decode(""));
    }
}
