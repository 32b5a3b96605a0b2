// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** The one vertex buffer and what it is drawn to: nothing is drawn, the frame only keeps a record. */
public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();
    private final BufferBuilder buffer = new BufferBuilder();
    /** The texture bound last. */
    public ResourceLocation texture;
    /** How many draws had vertices. */
    public int draws;
    /** What was drawn, a line each, until the host reads them. */
    public final List<String> drawn = new ArrayList<>();

    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    public BufferBuilder func_178180_c() {
        return buffer;
    }

    /** Draws what was built: counted. */
    public void func_78381_a() {
        // Leaves the buffer as it is; Minecraft resets it after drawing.
        if (buffer.vertexCount > 0) draws++;
    }
}
