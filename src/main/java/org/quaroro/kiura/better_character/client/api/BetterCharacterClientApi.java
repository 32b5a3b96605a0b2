package org.quaroro.kiura.better_character.client.api;

import java.util.UUID;

import org.quaroro.kiura.better_character.client.compat.PlayerAppearanceCompatibility;

/**
 * Public client API for other mods.
 * Aliases only affect which player's textures are used for rendering.
 */
public final class BetterCharacterClientApi {
  /**
   * Static entry points only; no instances are created.
   */
  private BetterCharacterClientApi() {}

  /** Renders {@code renderedPlayerId} with the complete skin texture set of {@code sourcePlayerId}. */
  public static void registerAppearanceAlias(UUID renderedPlayerId, UUID sourcePlayerId) {
    // Null ids are ignored, and once 512 aliases exist an arbitrary existing alias is evicted to
    // make room.
    PlayerAppearanceCompatibility.registerAlias(renderedPlayerId, sourcePlayerId);
  }

  /** Removes the alias of {@code renderedPlayerId} together with its cached detected source. */
  public static void removeAppearanceAlias(UUID renderedPlayerId) {
    PlayerAppearanceCompatibility.removeAlias(renderedPlayerId);
  }
}
