// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.entity.player;

import java.util.UUID;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

/** A player on the server, connected through field_71135_a. */
public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    /** Operator level: 0 for a plain player, 4 for the owner. */
    public int permissionLevel;

    public EntityPlayerMP(WorldServer world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    public WorldServer func_71121_q() {
        return (WorldServer) field_70170_p;
    }

    @Override
    public boolean func_70003_b(int permissionLevel, String command) {
        return this.permissionLevel >= permissionLevel;
    }

    @Override
    public void func_145747_a(ITextComponent message) {
        func_146105_b(message, false);
    }

    @Override
    public void func_146105_b(ITextComponent message, boolean actionBar) {
        // Handed to display as prefixed text; the game sends a packet instead.
        field_71135_a.display.accept((actionBar ? "[action bar] " : "[chat] ") + message.func_150260_c());
    }
}
