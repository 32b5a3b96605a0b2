/*
 * Reports the tint stored for a clothing item only while that item is worn, so previews can show
 * its worn colour.
 */
package org.quaroro.kiura.better_character.client.gui;

import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Tint of a clothing item when it is currently worn, otherwise -1. */
final class ClothingPreviewState {
    private ClothingPreviewState() {
    }

    static boolean isClothing(String category) {
        return category.equals("clothes_top") || category.equals("clothes_bottom")
                || category.equals("clothes_outer") || category.equals("accessories");
    }

    static int tint(String category, String selectedId, CustomizationData appearance) {
        return switch (category) {
            // Tops and bottoms each hold one id, so the item must equal it.
            case "clothes_top" -> selectedId.equals(appearance.getShirtId())
                    ? appearance.getTopTint() : -1;
            case "clothes_bottom" -> selectedId.equals(appearance.getPantsId())
                    ? appearance.getBottomTint() : -1;
            // Outerwear and accessories hold several ids, each with its own tint.
            case "clothes_outer" -> appearance.getOuterwearIds().contains(selectedId)
                    ? appearance.getOuterwearTint(selectedId) : -1;
            case "accessories" -> appearance.getAccessoryIds().contains(selectedId)
                    ? appearance.getAccessoryTint(selectedId) : -1;
            // Other categories, like items that are not worn, give -1.
            default -> -1;
        };
    }
}
