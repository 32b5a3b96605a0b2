// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.registries;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** An entry that exists once its registry's RegisterEvent has run. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }
}
