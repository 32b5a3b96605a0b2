// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

/** Where a message arrived: the receiving side and the connection it came over. */
public class MessageContext {
    public final Side side;
    private final NetHandlerPlayServer connection;

    public MessageContext(NetHandlerPlayServer connection, Side side) {
        this.connection = connection;
        this.side = side;
    }

    public NetHandlerPlayServer getServerHandler() {
        return connection;
    }
}
