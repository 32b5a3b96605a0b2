// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.fml.loading;
import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The game here is a client with its integrated server. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
