package org.quaroro.kiura.better_character.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Detects whether CPM has a model bound to a player or a player model.
 * A CPM holder counts as active only when it is swapped in and has a non-null definition.
 */
public final class CpmCosmeticCompatibility {
  private record Access(Method holder, Field definition, Field bound) {}

  /**
   * Caches reflection lookups per ModelPart class; classes outside CPM's package are never
   * reflected.
   */
  private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
    @Override
    protected Optional<Access> computeValue(Class<?> type) {
      if (!type.getName().startsWith("com.tom.cpm.")) {
        return Optional.empty();
      }
      try {
        // The holder's type is the getHolder return type, so the fields are read from that
        // declared type.
        Method holder = type.getMethod("getHolder");
        return Optional.of(new Access(holder, holder.getReturnType().getField("def"),
            holder.getReturnType().getField("swappedIn")));
      } catch (ReflectiveOperationException exception) {
        return Optional.empty();
      }
    }
  };

  private CpmCosmeticCompatibility() {}

  /** Whether the local player currently has a CPM model definition. */
  public static boolean isLocalModelActive() {
    return CpmModelProbe.localActive();
  }

  /** Checks the local player directly and other client players through their game profile. */
  public static boolean isPlayerModelActive(Object player) {
    if (player instanceof AbstractClientPlayer client) {
      // The local player is checked through CPM's current client player, because a profile lookup
      // is needed only for other players.
      return client == Minecraft.getInstance().player
          ? isLocalModelActive()
          : CpmModelProbe.profileActive(client.getGameProfile());
    }
    return false;
  }

  public static boolean isActive(PlayerModel<?> model) {
    return isActive(model.body);
  }

  private static boolean isActive(ModelPart part) {
    Optional<Access> access = ACCESS.get(part.getClass());
    if (access.isEmpty()) {
      return false;
    }
    try {
      Access api = access.get();
      Object holder = api.holder().invoke(part);
      // All three conditions must hold: a holder exists, it is swapped in, and its definition is
      // non-null.
      return holder != null && api.bound().getBoolean(holder) && api.definition().get(holder) != null;
    } catch (ReflectiveOperationException | RuntimeException exception) {
      return false;
    }
  }
}
