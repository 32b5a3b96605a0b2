/*
 * Finds whose skin a player is displaying by asking Skin Shifter's SkinShifter.getCurrentSkin
 * through reflection when that library is present. Otherwise it falls back to the player's own
 * UUID. The reflective method is resolved once under a lock and then reused.
 */
package org.quaroro.kiura.better_character.compat;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** Ligação reflexiva ao Skin Shifter. */
public final class SkinCopyCompatibility {
    private static volatile boolean resolved;
    private static volatile Method currentSkin;

    private SkinCopyCompatibility() {
    }

    public static UUID resolveSource(Player player) {
        if (player == null) return null;
        Method method = currentSkinMethod();
        if (method != null) {
            try {
                Object result = method.invoke(null, player);
                // A non-UUID result, including null, or a failed call falls through to the
                // player's own id, so any non-null player gets a non-null answer.
                if (result instanceof UUID sourceId) return sourceId;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return player.getUUID();
    }

    private static Method currentSkinMethod() {
        if (!resolved) {
            synchronized (SkinCopyCompatibility.class) {
                if (!resolved) {
                    try {
                        Class<?> type = Class.forName(
                                "dev.tocraft.skinshifter.SkinShifter",
                                false,
                                SkinCopyCompatibility.class.getClassLoader());
                        currentSkin = type.getMethod("getCurrentSkin", Player.class);
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        currentSkin = null;
                    }
                    // Marked resolved even on failure, so a missing library is not looked up
                    // again.
                    resolved = true;
                }
            }
        }
        return currentSkin;
    }
}
