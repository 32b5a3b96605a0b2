/*
 * Gives a clothing id's draw weight: 3 when female is true and the id is one of six favored
 * pieces, otherwise 2.
 */
package org.quaroro.kiura.better_character.customization;

import java.util.Set;

/** Peso de sorteio das peças compartilhadas por gênero. */
public final class GenerationWeights {
    private static final Set<String> FEMALE_FAVORED =
            Set.of("top_05", "top_08", "top_26", "top_34", "top_35", "bottom_33");

    private GenerationWeights() {
    }

    public static int clothing(String id, boolean female) {
        return female && FEMALE_FAVORED.contains(id) ? 3 : 2;
    }
}
