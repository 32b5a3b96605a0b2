// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.common.network;

import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLNetworkEvent extends Event {
    /** Fired on the client when its connection to the server closes. */
    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
    }
}
