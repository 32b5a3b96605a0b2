// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.registries;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/** Entries named now and made when the registry's RegisterEvent reaches the mod bus. */
public class DeferredRegister<T> {
    private record Entry<T>(DeferredHolder<T, ? extends T> holder, Supplier<? extends T> factory) {
    }

    private final Registry<T> registry;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();

    private DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    @SuppressWarnings("unchecked")
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        for (Registry<?> registry : BuiltInRegistries.all()) {
            if (registry.key().equals(key)) return new DeferredRegister<>((Registry<T>) registry, namespace);
        }
        throw new IllegalArgumentException("Unknown registry " + key.location());
    }

    /**
     * Unlike NeoForge, this stub does not reject a duplicate name, or an entry added after the
     * registry's RegisterEvent has fired.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    /**
     * NeoForge throws if a register is added to a second bus, while this stub just adds another
     * listener.
     */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistry() == registry) entries.forEach(this::make);
        });
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void make(Entry<T> entry) {
        DeferredHolder<T, I> holder = (DeferredHolder<T, I>) entry.holder();
        holder.bind((I) registry.register(holder.getId(), entry.factory().get()));
    }
}
