/*
 * Carries one character message: an action byte plus an NBT payload that is stamped with a schema
 * number on write and checked on read. Oversized input and schema mismatches are rejected with an
 * exception. On the server, the handler moves work onto the server thread: action 4 reports a
 * player's body-model compatibility flag and rebroadcasts it to all clients, and every other
 * action goes to ServerState. Client-side messages go to the proxy.
 */
package org.quaroro.kiura.better_character.legacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

import org.quaroro.kiura.better_character.BetterCharacter;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;

public final class Packet implements IMessage {
    /** Wire schema version; client and server must send and expect the same value. */
    public static final int NETWORK_SCHEMA = 28;
    private static final String SCHEMA_KEY = "bcNetworkSchema";

    public int action;
    /**
     * The default empty compound lets a packet built with the no-arg constructor be encoded
     * without a null tag.
     */
    public NBTTagCompound tag = new NBTTagCompound();

    public Packet() {}
    public Packet(int action, NBTTagCompound tag) {
        this.action = action;
        this.tag = tag;
    }

    @Override public void toBytes(ByteBuf out) {
        // The action is written as one byte and read back unsigned, so only values 0 to 255 arrive
        // as sent.
        out.writeByte(action);
        NBTTagCompound wire = tag.func_74737_b();
        wire.func_74768_a(SCHEMA_KEY, NETWORK_SCHEMA);
        ByteBufUtils.writeTag(out, wire);
    }

    @Override public void fromBytes(ByteBuf in) {
        // The size check runs before parsing: more than 1 << 20 = 1,048,576 readable bytes is
        // refused outright.
        if (in.readableBytes() > (1 << 20)) throw new IllegalArgumentException("Oversized character packet");
        action = in.readUnsignedByte();
        tag = ByteBufUtils.readTag(in);
        if (tag == null) throw new IllegalArgumentException("Missing character payload");
        // The key must be present with type id 3, the NBT int tag, and equal NETWORK_SCHEMA; a
        // peer sending 27, for example, is refused.
        if (!tag.func_150297_b(SCHEMA_KEY, 3) || tag.func_74762_e(SCHEMA_KEY) != NETWORK_SCHEMA)
            throw new IllegalArgumentException("Incompatible Better Character network schema; this release "
                    + "requires 3.0-v" + NETWORK_SCHEMA
                    + " on both client and server.");
        tag.func_82580_o(SCHEMA_KEY);
    }

    public static final class Handler implements IMessageHandler<Packet, IMessage> {
        @Override public IMessage onMessage(Packet message, MessageContext context) {
            if (context.side.isServer()) {
                EntityPlayerMP player = context.getServerHandler().field_147369_b;
                // Handled on the server thread.
                player.func_71121_q().func_152344_a(() -> {
                    if (message.action == 4) {
                        boolean active = message.tag.func_74767_n("cpm");
                        // If reportServer returns false, nothing is refreshed or broadcast for
                        // this report.
                        if (!BodyModelCompatibility.reportServer(
                                player.func_110124_au(), active, player.field_70170_p.func_82737_E())) return;
                        ServerState.refreshBodyModel(player);
                        // The rebroadcast pairs the reporting player's id with the flag as action
                        // 4, so each client can apply it to the matching player.
                        NBTTagCompound mode = new NBTTagCompound();
                        mode.func_186854_a("player", player.func_110124_au());
                        mode.func_74757_a("cpm", active);
                        BetterCharacter.NETWORK.sendToAll(new Packet(4, mode));
                    } else ServerState.receive(player, message);
                });
            } else BetterCharacter.proxy.receive(message);
            // No reply message is returned on either side.
            return null;
        }
    }
}
