// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.registries;
import net.minecraft.core.Registry;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus once for each registry while the game loads. */
public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public Registry<?> getRegistry() {
        return registry;
    }
}
