/*
 * A manual alias always wins over detection. A detected source is reused only while the player's
 * level game time matches the tick it was stored at.
 */
package org.quaroro.kiura.better_character.client.compat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

import org.quaroro.kiura.better_character.compat.SkinCopyCompatibility;

/**
 * Resolves which player's complete texture set is used to render each player.
 * Manually registered aliases are kept until removed or the session is cleared;
 * detected sources are cached for one game tick. Both maps are capped at {@link #MAX_ALIASES}.
 */
public final class PlayerAppearanceCompatibility {
  private static final int MAX_ALIASES = 512;

  private record CachedSource(long tick, UUID sourceId) {}

  private static final Map<UUID, UUID> MANUAL_ALIASES = new ConcurrentHashMap<>();
  private static final Map<UUID, CachedSource> DETECTED_SOURCES = new ConcurrentHashMap<>();

  private PlayerAppearanceCompatibility() {}

  public static UUID resolveSource(Player player) {
    UUID id = player.getUUID();
    UUID manual = MANUAL_ALIASES.get(id);
    if (manual != null) {
      return manual;
    }
    // A cached entry with a null source still counts as a hit for the same tick.
    long tick = player.level().getGameTime();
    CachedSource cached = DETECTED_SOURCES.get(id);
    if (cached != null && cached.tick() == tick) {
      return cached.sourceId();
    }
    UUID source = SkinCopyCompatibility.resolveSource(player);
    // Eviction removes whichever key the iterator yields first, not the oldest one. Replacing an
    // existing key never evicts.
    if (DETECTED_SOURCES.size() >= MAX_ALIASES && !DETECTED_SOURCES.containsKey(id)) {
      DETECTED_SOURCES.remove(DETECTED_SOURCES.keySet().iterator().next());
    }
    DETECTED_SOURCES.put(id, new CachedSource(tick, source));
    return source;
  }

  public static void registerAlias(UUID renderedPlayerId, UUID sourcePlayerId) {
    // A null id on either side is ignored without error.
    if (renderedPlayerId == null || sourcePlayerId == null) {
      return;
    }
    if (MANUAL_ALIASES.size() >= MAX_ALIASES && !MANUAL_ALIASES.containsKey(renderedPlayerId)) {
      MANUAL_ALIASES.remove(MANUAL_ALIASES.keySet().iterator().next());
    }
    MANUAL_ALIASES.put(renderedPlayerId, sourcePlayerId);
  }

  public static void removeAlias(UUID renderedPlayerId) {
    if (renderedPlayerId != null) {
      MANUAL_ALIASES.remove(renderedPlayerId);
      // The detected entry is dropped too, so the next resolve detects again.
      DETECTED_SOURCES.remove(renderedPlayerId);
    }
  }

  public static void clearSession() {
    MANUAL_ALIASES.clear();
    DETECTED_SOURCES.clear();
  }
}
