package org.quaroro.kiura.better_character.client.compat;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Reflective probe for CPM's client API, looked up once.
 * Every failure is treated as "no CPM model".
 */
public final class CpmModelProbe {
  /**
   * Construction throws when any CPM class or member is missing, which disables the probe for the
   * whole session.
   */
  private static final class Api {
    final Method get, current, loader, loadPlayer, definition;
    final String unique;

    Api() throws ReflectiveOperationException {
      Class<?> access = Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
      Class<?> player = Class.forName("com.tom.cpm.shared.config.Player");
      Class<?> definitions = Class.forName("com.tom.cpm.shared.definition.ModelDefinitionLoader");
      get = access.getMethod("get");
      current = access.getMethod("getCurrentClientPlayer");
      loader = access.getMethod("getDefinitionLoader");
      loadPlayer = definitions.getMethod("loadPlayer", Object.class, String.class);
      definition = player.getMethod("getModelDefinition");
      // Static field read with a null receiver; the value is passed on as the player-key argument
      // of loadPlayer.
      unique = (String) definitions.getField("PLAYER_UNIQUE").get(null);
    }
  }

  /**
   * Resolved once when the class loads; if it fails, it is never retried.
   */
  private static final Optional<Api> API = find();

  private CpmModelProbe() {}

  private static Optional<Api> find() {
    try {
      return Optional.of(new Api());
    } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
      return Optional.empty();
    }
  }

  /**
   * Returns whether CPM's current client player has a model definition.
   */
  public static boolean localActive() {
    return active(null);
  }

  /**
   * Returns whether the CPM player loaded for the given game profile has a model definition.
   */
  public static boolean profileActive(Object profile) {
    return active(profile);
  }

  /**
   * A null profile selects the current client player; any other value goes through the definition
   * loader.
   */
  private static boolean active(Object profile) {
    if (API.isEmpty()) {
      return false;
    }
    try {
      Api api = API.get();
      Object access = api.get.invoke(null);
      if (access == null) {
        return false;
      }
      Object player = profile == null
          ? api.current.invoke(access)
          : api.loadPlayer.invoke(api.loader.invoke(access), profile, api.unique);
      return player != null && api.definition.invoke(player) != null;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
      return false;
    }
  }
}
