/*
 * Normalizes a copy of a draft appearance, hands a second copy to persist, and publishes only when
 * persist succeeds.
 */
package org.quaroro.kiura.better_character.customization;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Só publica a aparência depois de persistida com sucesso. */
public final class AppearanceSaveTransaction {
    private AppearanceSaveTransaction() {
    }

    public static boolean commit(
            CustomizationData draft,
            Consumer<CustomizationData> normalize,
            Predicate<CustomizationData> persist,
            Consumer<CustomizationData> publish
    ) {
        if (draft == null) {
            return false;
        }
        // Working on a copy keeps normalize from changing the caller's draft.
        CustomizationData snapshot = draft.copy();
        normalize.accept(snapshot);
        // Persist gets its own copy, so nothing it changes reaches what is published. A false
        // result returns without publishing, and exceptions from the callbacks propagate.
        if (!persist.test(snapshot.copy())) {
            return false;
        }
        publish.accept(snapshot);
        return true;
    }
}
