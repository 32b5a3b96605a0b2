// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.entity;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/** A player as the client sees it; without a skin server each wears the default skin for his id. */
public class AbstractClientPlayer extends EntityPlayer {
    public AbstractClientPlayer(World world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    public ResourceLocation func_110306_p() {
        return DefaultPlayerSkin.func_177334_a(func_110124_au());
    }

    public String func_175154_l() {
        return DefaultPlayerSkin.func_177332_b(func_110124_au());
    }
}
