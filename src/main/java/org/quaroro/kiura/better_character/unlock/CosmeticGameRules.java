/*
 * Registers the betterCharacterLock gamerule, which defaults to true, and reads its value for a
 * server. Registration runs when the class initializes, so calling the empty register method is
 * enough to trigger it.
 */
package org.quaroro.kiura.better_character.unlock;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public final class CosmeticGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> LOCK_SYSTEM =
            GameRules.register("betterCharacterLock", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(true, (server, value) -> {
                        // Refresh every online player as soon as the gamerule changes.
                        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                            // The true flag is passed for every player when the value changes, in
                            // either direction.
                            CosmeticUnlockService.refresh(player, true);
                        }
                    }));

    private CosmeticGameRules() {}

    public static void register() {}

    public static boolean enabled(MinecraftServer server) {
        return server.getGameRules().getBoolean(LOCK_SYSTEM);
    }
}
