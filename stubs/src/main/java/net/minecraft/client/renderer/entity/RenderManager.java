// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.entity.Entity;

/** Picks each entity's renderer: players get the one for their skin type. */
public class RenderManager {
    private final Map<String, RenderPlayer> skinMap = new HashMap<>();
    public float field_78735_i;
    private boolean renderShadow = true;
    private boolean debugBoundingBox;

    public RenderManager() {
        skinMap.put("default", new RenderPlayer(this, false));
        skinMap.put("slim", new RenderPlayer(this, true));
    }

    public RenderPlayer func_78713_a(Entity entity) {
        // Only players get a renderer in this stub, and any other entity gives null. Minecraft
        // also has a renderer for every other entity type.
        return entity instanceof AbstractClientPlayer player ? skinMap.get(player.func_175154_l()) : null;
    }

    public void func_188391_a(Entity entity, double x, double y, double z, float yaw, float partial, boolean debug) {
        RenderPlayer renderer = func_78713_a(entity);
        if (renderer != null) renderer.func_76986_a((AbstractClientPlayer) entity, x, y, z, yaw, partial);
    }

    public void func_178631_a(float playerViewY) {
        field_78735_i = playerViewY;
    }

    public boolean func_178627_a() {
        return renderShadow;
    }

    public void func_178633_a(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }

    public boolean func_178634_b() {
        return debugBoundingBox;
    }

    public void func_178629_b(boolean debugBoundingBox) {
        this.debugBoundingBox = debugBoundingBox;
    }
}
