/*
 * Swaps denied clothing for random allowed choices. Shirt and pants are replaced in place. Each
 * denied outerwear piece is removed and then refilled with one random allowed piece not already
 * worn.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.quaroro.kiura.better_character.customization.CustomizationData;

public final class JoinClothingFallback {
    private JoinClothingFallback() {
    }

    public static void replaceDenied(CustomizationData data, Set<String> denied, Random random) {
        if (denied.contains(CosmeticCategory.TOPS.key(data.getShirtId())))
            data.setShirtId(choose(CosmeticCategory.TOPS, data, denied, random));
        if (denied.contains(CosmeticCategory.BOTTOMS.key(data.getPantsId())))
            data.setPantsId(choose(CosmeticCategory.BOTTOMS, data, denied, random));
        List<String> removed = new ArrayList<>();
        // Iterates over a copy, because toggleOuterwear changes the list during the loop.
        for (String id : new ArrayList<>(data.getOuterwearIds())) {
            if (denied.contains(CosmeticCategory.EXTRAS.key(id))) {
                data.toggleOuterwear(id);
                removed.add(id);
            }
        }
        // Replacements are picked after all denied pieces are removed. Because worn outerwear is
        // excluded, each pick is new, and the loop stops adding once nothing allowed remains.
        for (String old : removed) {
            String replacement = choose(CosmeticCategory.EXTRAS, data, denied, random);
            if (!"none".equals(replacement)) data.addOuterwear(replacement);
        }
    }

    private static String choose(CosmeticCategory category, CustomizationData data, Set<String> denied, Random random) {
        List<String> candidates = new ArrayList<>();
        for (String id : category.visibleIds()) {
            if (denied.contains(category.key(id))) continue;
            if (category == CosmeticCategory.EXTRAS && (data.getOuterwearIds().contains(id) || !data.canUseOuterwear(id))) continue;
            candidates.add(id);
        }
        // Returns "none" when no candidate is left. For shirt and pants, "none" is set directly as
        // the id.
        return candidates.isEmpty() ? "none" : candidates.get(random.nextInt(candidates.size()));
    }
}
