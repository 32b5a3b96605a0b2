// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.GenericEvent;
import net.minecraftforge.registries.IForgeRegistry;

public class RegistryEvent<T> extends GenericEvent<T> {
    public RegistryEvent(Class<T> type) {
        super(type);
    }

    /** Fired once per registry while the game loads, for mods to add their entries. */
    public static class Register<T> extends RegistryEvent<T> {
        private final IForgeRegistry<T> registry;

        public Register(Class<T> type, IForgeRegistry<T> registry) {
            super(type);
            this.registry = registry;
        }

        public IForgeRegistry<T> getRegistry() {
            return registry;
        }
    }

    /** Fired when a world names entries this registry no longer has. */
    public static class MissingMappings<T> extends RegistryEvent<T> {
        private final List<Mapping<T>> mappings;

        public MissingMappings(Class<T> type, List<Mapping<T>> mappings) {
            super(type);
            this.mappings = mappings;
        }

        public List<Mapping<T>> getMappings() {
            return mappings;
        }

        public enum Action {
            DEFAULT, IGNORE
        }

        public static class Mapping<T> {
            public final ResourceLocation key;
            private Action action = Action.DEFAULT;

            public Mapping(ResourceLocation key) {
                this.key = key;
            }

            /** The world's entries under this id are dropped without a warning. */
            public void ignore() {
                action = Action.IGNORE;
            }

            public Action getAction() {
                return action;
            }
        }
    }
}
