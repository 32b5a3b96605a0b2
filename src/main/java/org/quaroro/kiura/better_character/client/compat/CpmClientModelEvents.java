/*
 * Static state records the last player and mode sent to the server plus a tick counter, and it is
 * reset whenever the client leaves a world. When the mode first switches to CPM, native skin
 * composition is suspended and hair-extension caches are invalidated. This is done under both the
 * player's key and its "_editor" key. The player's dimensions are refreshed locally before each
 * mode packet is sent.
 */
package org.quaroro.kiura.better_character.client.compat;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.BodyModelModePacket;

/**
 * Keeps the server informed of whether the local player uses a CPM model.
 * The local mode is checked every 10 ticks and reported when it changes; every 40 ticks it is
 * also re-sent if the acknowledged mode differs from the local one.
 */
@EventBusSubscriber(modid = "better_character", value = Dist.CLIENT)
public final class CpmClientModelEvents {
  /**
   * A null player makes the next check count as a change, so a fresh join always sends the mode.
   */
  private static UUID reportedPlayer;
  private static boolean reportedMode;
  private static int ticks;

  static {
    // Runs when the class loads and lets shared code ask this client whether a given player has a
    // CPM model.
    BodyModelCompatibility.clientProbe(CpmCosmeticCompatibility::isPlayerModelActive);
  }

  private CpmClientModelEvents() {}

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();
    // Without a player or connection, the acknowledged client modes and the tick counter are
    // cleared along with the reported player.
    if (minecraft.player == null || minecraft.getConnection() == null) {
      reportedPlayer = null;
      BodyModelCompatibility.clearClient();
      ticks = 0;
      return;
    }
    // The counter grows on every tick, even when this returns early. Work happens only on
    // multiples of 10, and only after the server has sent state for this player.
    if (++ticks % 10 != 0 || !ClientCustomizationEvents.hasServerState(minecraft.player.getUUID())) {
      return;
    }

    UUID playerId = minecraft.player.getUUID();
    boolean cpm = CpmCosmeticCompatibility.isLocalModelActive();
    boolean modeChanged = !playerId.equals(reportedPlayer) || cpm != reportedMode;
    // An unchanged mode is re-sent only on multiples of 40 and only when the acknowledged mode
    // disagrees. For example, at tick 40 with a local true and an acknowledged false, it sends
    // again.
    if (!modeChanged && (ticks % 40 != 0 || BodyModelCompatibility.clientMode(playerId) == cpm)) {
      return;
    }

    reportedPlayer = playerId;
    reportedMode = cpm;
    // Only a switch into CPM suspends skins and invalidates hair. A switch back out only refreshes
    // dimensions and sends.
    if (modeChanged && cpm) {
      TextureCompositor.suspendNativeSkin(playerId);
      TextureCompositor.suspendNativeSkin(playerId + "_editor");
      HairExtensionRenderer.invalidate(playerId);
      HairExtensionRenderer.invalidate(playerId + "_editor");
    }
    minecraft.player.refreshDimensions();
    NetworkHandler.sendToServer(new BodyModelModePacket(playerId, cpm));
  }
}
