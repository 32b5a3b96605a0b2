// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.fml;
import java.util.Set;

/** The mods the loader found. */
public final class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> modIds;

    public ModList(Set<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static ModList get() {
        return instance;
    }

    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
