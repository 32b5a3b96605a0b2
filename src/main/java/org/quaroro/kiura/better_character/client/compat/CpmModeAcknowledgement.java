package org.quaroro.kiura.better_character.client.compat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;

/**
 * Applies the server's acknowledgement of a player's CPM mode on the client.
 */
public final class CpmModeAcknowledgement {
  private CpmModeAcknowledgement() {}

  /** Stores the acknowledged mode and refreshes the player's dimensions when it changed. */
  public static void receive(UUID player, boolean cpm) {
    // setClient returning false is taken to mean nothing changed, so no refresh is needed.
    if (!BodyModelCompatibility.setClient(player, cpm)) {
      return;
    }
    ClientLevel level = Minecraft.getInstance().level;
    // The player may not be loaded in the current level; in that case only the stored mode is
    // updated.
    Player target = level == null ? null : level.getPlayerByUUID(player);
    if (target != null) {
      target.refreshDimensions();
    }
  }
}
