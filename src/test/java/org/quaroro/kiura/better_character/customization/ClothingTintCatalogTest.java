/*
 * Checks that the tint catalog accepts listed ids for each clothing slot, refuses an unknown id
 * and "none", and gives white as the reference colour of a listed top.
 */
package org.quaroro.kiura.better_character.customization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClothingTintCatalogTest {
    @Test
    void listedIdsAreTintableAndUnknownOnesAreNot() {
        assertTrue(ClothingTintCatalog.supportsTop("top_05"));
        assertTrue(ClothingTintCatalog.supportsBottom("bottom_07"));
        assertTrue(ClothingTintCatalog.supportsOuterwear("hood_01"));
        assertTrue(ClothingTintCatalog.supportsAccessories("glasses_01"));
        assertFalse(ClothingTintCatalog.supportsTop("top_99"));
        assertFalse(ClothingTintCatalog.supportsTop("none"));
        // The reference colour is looked up from a layer name and an id; 0xFFFFFF is full white in
        // RGB.
        assertEquals(0xFFFFFF, ClothingTintCatalog.referenceColor("clothes_top", "top_05"));
    }
}
