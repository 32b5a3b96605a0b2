// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.model.geom.builders;

/** How far a box grows on every side, in pixels. */
public record CubeDeformation(float grow) {
    /**
     * Minecraft's deformation keeps a separate grow per axis.
     */
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);
}
