/*
 * Tracks which players use the alternative body model mode. Server-side and client-side state are
 * kept in separate per-UUID maps, where a key being present means the mode is active. Server state
 * changes through setServer, or through reportServer, which throttles repeated reports per player.
 * Client state changes through setClient, and the client can also install its own probe. usesCpm
 * picks the side from the player's level, and the forget and clear methods drop state on logout or
 * shutdown.
 */
package org.quaroro.kiura.better_character.compat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/** Mode cliente derivado no servidor e pergunta local no cliente. */
public final class BodyModelCompatibility {
    /**
     * Only true is ever stored, so absence means inactive and containsKey is the real test.
     */
    private static final Map<UUID, Boolean> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> CLIENT = new ConcurrentHashMap<>();
    /**
     * Game tick of the last accepted report per player, which reportServer uses to ignore bursts.
     */
    private static final Map<UUID, Long> LAST_REPORT = new ConcurrentHashMap<>();
    /**
     * Rejects every player until the client installs its own test.
     */
    private static volatile Predicate<Object> clientProbe = player -> false;

    private BodyModelCompatibility() {
    }

    public static void clientProbe(Predicate<Object> probe) {
        clientProbe = probe;
    }

    public static boolean usesCpm(Player player) {
        if (player == null) {
            return false;
        }
        // On the client, either the probe or a received entry counts; the server uses only its own
        // map.
        return (player.level().isClientSide() ? clientProbe.test(player) || CLIENT.containsKey(player.getUUID()) : SERVER.containsKey(player.getUUID()));
    }

    public static boolean serverMode(UUID player) {
        return SERVER.containsKey(player);
    }

    public static boolean clientMode(UUID player) {
        return CLIENT.containsKey(player);
    }

    public static boolean setServer(UUID player, boolean active) {
        return update(SERVER, player, active);
    }

    public static boolean reportServer(UUID player, boolean active, long tick) {
        if (player == null) {
            return false;
        }
        Long previous = LAST_REPORT.get(player);
        // Ignores a report less than 10 ticks after the last accepted one: with previous 100, tick
        // 105 is dropped and tick 110 passes. A tick below previous, such as after a time reset,
        // is always accepted.
        if (previous != null && tick >= previous && tick - previous < 10) {
            return false;
        }
        // Stops recording new players once there are 512 entries but still updates known ones, so
        // an unrecorded player is never throttled.
        if (LAST_REPORT.size() < 512 || previous != null) {
            LAST_REPORT.put(player, tick);
        }
        return setServer(player, active);
    }

    public static boolean setClient(UUID player, boolean active) {
        return update(CLIENT, player, active);
    }

    private static boolean update(Map<UUID, Boolean> modes, UUID player, boolean active) {
        if (player == null) {
            return false;
        }
        boolean previous = modes.containsKey(player);
        if (active) {
            // At 512 entries a new active player is not added and the call reports no change,
            // while existing entries are still rewritten.
            if (modes.size() < 512 || previous) {
                modes.put(player, true);
            }
        } else {
            modes.remove(player);
        }
        // True only when membership actually changed, so callers can skip redundant updates.
        return previous != modes.containsKey(player);
    }

    public static void forgetServer(UUID player) {
        SERVER.remove(player);
        LAST_REPORT.remove(player);
    }

    public static void clearServer() {
        SERVER.clear();
        LAST_REPORT.clear();
    }

    public static void clearClient() {
        CLIENT.clear();
    }
}
