// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.common.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    /** The channels by name. */
    public final Map<String, SimpleNetworkWrapper> channels = new LinkedHashMap<>();
    /** The players' open connections to the server; the first is this process's own client. */
    public final List<NetHandlerPlayServer> connections = new ArrayList<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper(name);
        // A repeated name replaces the channel here; Forge throws instead.
        channels.put(name, channel);
        return channel;
    }
}
