/*
 * Detects whether a player is currently transformed by calling the Walkers
 * PlayerShape.getCurrentShape method through reflection, so the mod still loads when that library
 * is absent. The method is looked up once, lazily, and a null result disables the check. Results
 * are cached per player UUID for a single game tick, so repeated checks within that tick skip the
 * reflective call.
 */
package org.quaroro.kiura.better_character.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** Ligação reflexiva ao Walkers; ausência da API desativa o ponto de integração. */
public final class MorphCompatibility {
    private static final int MAX_CACHE_SIZE = 512;

    /**
     * Keyed by UUID alone, so every Player object with that UUID shares one entry, and a hit also
     * needs the same game time.
     */
    private static final Map<UUID, CachedMorph> CACHE = new ConcurrentHashMap<>();
    private static volatile boolean resolved;
    private static volatile Method currentShape;

    private MorphCompatibility() {
    }

    public static boolean isMorphed(Player player) {
        Method method = currentShapeMethod();
        if (method == null || player == null) {
            return false;
        }
        long tick = player.level().getGameTime();
        CachedMorph cached = CACHE.get(player.getUUID());
        if (cached != null && cached.tick() == tick) {
            return cached.morphed();
        }
        try {
            // A non-null shape means morphed; the shape itself is not kept.
            boolean morphed = method.invoke(null, player) != null;
            if (CACHE.size() >= MAX_CACHE_SIZE && !CACHE.containsKey(player.getUUID())) {
                // Evicts whichever key the map iterates first, not the oldest one, to hold the
                // size near 512.
                CACHE.remove(CACHE.keySet().iterator().next());
            }
            CACHE.put(player.getUUID(), new CachedMorph(tick, morphed));
            return morphed;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Method currentShapeMethod() {
        if (!resolved) {
            synchronized (MorphCompatibility.class) {
                if (!resolved) {
                    try {
                        // Passing false skips the class's static initialization during the probe;
                        // catching LinkageError covers a library that is present but incompatible.
                        Class<?> type = Class.forName("dev.tocraft.walkers.api.PlayerShape", false, MorphCompatibility.class.getClassLoader());
                        currentShape = type.getMethod("getCurrentShape", Player.class);
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        currentShape = null;
                    }
                    // Set even when lookup fails, so a missing library is probed only once.
                    resolved = true;
                }
            }
        }
        return currentShape;
    }

    private record CachedMorph(long tick, boolean morphed) {
    }
}
