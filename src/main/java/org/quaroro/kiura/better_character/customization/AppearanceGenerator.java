/*
 * Fills a CustomizationData with a random look: gender and slim model first, then hair, facial
 * hair, eyes, face, clothing and colours, and optionally one mark and one accessory. Clothing,
 * marks and accessories pass through the caller's permission predicate and the command-only rule;
 * hair, eyes, faces and facial hair do not. All draws come from the supplied Random in a fixed
 * order, so a seeded Random gives a repeatable result, and reordering the steps changes that
 * result.
 */
package org.quaroro.kiura.better_character.customization;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;

import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

/** Gera aparências aleatórias. */
public final class AppearanceGenerator {
    /**
     * Six-entry palettes, each drawn uniformly by index.
     */
    private static final int[] BODY = {0xF7DED2, 0xF0CBB4, 0xE0B393, 0xC68F68, 0x9C6B45, 0x5E3B1E};
    private static final int[] HAIR = {0xE8C275, 0x8B5A2B, 0x4A2C17, 0x1A1310, 0xB5502F, 0x9B9B9B};
    private static final int[] EYE = {0x4E342E, 0x3B6EA5, 0x4C7A4C, 0x8A6B3D, 0x8C8C8C, 0xB5762F};

    private AppearanceGenerator() {
    }

    public static void randomize(CustomizationData data, Random random, BiPredicate<CosmeticCategory, String> allowed) {
        boolean female = random.nextBoolean();
        data.setGenderFemale(female);
        // A female look always gets the slim model; otherwise it is slim for 25% of draws.
        data.setSlimModel(female || random.nextFloat() < 0.25F);

        // With a null category only "none" is removed, and the permission predicate is never
        // consulted for hair.
        List<String> hair = eligible(CustomizationCatalog.HAIR, null, allowed);
        if (female) {
            float roll = random.nextFloat();
            // A roll below 0.55 picks group 2, below 0.85 picks group 1, and otherwise picks group
            // 0, giving 55%, 30% and 15%.
            int group = roll < 0.55F ? 2 : roll < 0.85F ? 1 : 0;
            List<String> preferred = new ArrayList<>();
            for (String id : hair) {
                if (HairCatalog.group(id) == group) {
                    preferred.add(id);
                }
            }
            // Falls back to all eligible hair if the chosen group has none.
            if (!preferred.isEmpty()) {
                hair = preferred;
            }
        }
        data.setHairId(choose(hair, random));
        data.clearFacialHair();
        // Every look gets one eyebrow style; for non-female looks a beard (15%) and a mustache
        // (10%) are drawn independently.
        data.addFacialHair(choose(prefix(CustomizationCatalog.FACIAL_HAIR, "eyebrows_"), random));
        if (!female) {
            if (random.nextFloat() < 0.15F) {
                data.addFacialHair(choose(prefix(CustomizationCatalog.FACIAL_HAIR, "beard_"), random));
            }
            if (random.nextFloat() < 0.10F) {
                data.addFacialHair(choose(prefix(CustomizationCatalog.FACIAL_HAIR, "mustache_"), random));
            }
        }
        data.setEyebrowOffsetY(0);
        data.setEyesId(choose(eligible(CustomizationCatalog.EYES, null, allowed), random));
        data.setFacesId(choose(eligible(CustomizationCatalog.FACES, null, allowed), random));
        data.setShirtId(clothing(CustomizationCatalog.SHIRTS, CosmeticCategory.TOPS, female, random, allowed));
        // Bottoms come from the category's visible ids rather than a catalog list, and both
        // clothing pieces use gender-dependent weights.
        data.setPantsId(clothing(CosmeticCategory.BOTTOMS.visibleIds(), CosmeticCategory.BOTTOMS, female, random, allowed));
        data.clearOuterwear();

        data.setBodyColor(BODY[random.nextInt(BODY.length)]);
        data.setHairColor(HAIR[random.nextInt(HAIR.length)]);
        data.setEyeColor(EYE[random.nextInt(EYE.length)]);

        data.clearMarks();
        data.clearAccessories();
        if (random.nextFloat() < 0.25F) {
            data.addMark(choose(eligible(CustomizationCatalog.MARKS, CosmeticCategory.MARKS, allowed), random));
        }
        if (random.nextFloat() < 0.30F) {
            List<String> accessories = eligible(CustomizationCatalog.ACCESSORIES, CosmeticCategory.ACCESSORIES, allowed);
            // eligible returns a fresh list, so pruning accessories the data cannot use leaves the
            // catalog untouched.
            accessories.removeIf(id -> !data.canUseAccessory(id));
            data.addAccessory(choose(accessories, random));
        }
    }

    /**
     * Weighted pick: sums each candidate's weight, rolls in [0, total), then subtracts weights in
     * order until the roll goes below zero. With weights 3 and 1, total is 4; rolls 0 to 2 give
     * the first id and roll 3 gives the second. The summed weights must be positive, since
     * Random.nextInt rejects a bound of zero or less.
     */
    private static String clothing(List<String> ids, CosmeticCategory category, boolean female, Random random,
                                   BiPredicate<CosmeticCategory, String> allowed) {
        List<String> candidates = eligible(ids, category, allowed);
        if (candidates.isEmpty()) {
            return "none";
        }
        int total = 0;
        for (String id : candidates) {
            total += GenerationWeights.clothing(id, female);
        }
        int roll = random.nextInt(total);
        for (String id : candidates) {
            roll -= GenerationWeights.clothing(id, female);
            if (roll < 0) {
                return id;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Always drops "none"; when a category is given, it also drops command-only ids and ids the
     * predicate rejects.
     */
    private static List<String> eligible(
            List<String> ids,
            CosmeticCategory category,
            BiPredicate<CosmeticCategory, String> allowed
    ) {
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            if (!"none".equals(id)
                    && (category == null
                    || (!category.commandOnly(id) && allowed.test(category, id)))) {
                result.add(id);
            }
        }
        return result;
    }

    private static List<String> prefix(List<String> ids, String prefix) {
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            if (id.startsWith(prefix)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * An empty list yields "none" instead of a draw.
     */
    private static String choose(List<String> ids, Random random) {
        return ids.isEmpty() ? "none" : ids.get(random.nextInt(ids.size()));
    }
}
