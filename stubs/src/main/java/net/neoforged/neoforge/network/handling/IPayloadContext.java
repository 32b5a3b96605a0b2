// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.network.handling;
import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the sending player on the server, the local player on the client. */
public interface IPayloadContext {
    Player player();
}
