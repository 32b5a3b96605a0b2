// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.network;
import io.netty.buffer.ByteBuf;

/** The play-phase packet buffer; registry lookups are not needed by this project's codecs. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Minecraft's constructor also takes a RegistryAccess.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
