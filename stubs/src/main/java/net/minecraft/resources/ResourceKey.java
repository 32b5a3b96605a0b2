// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.resources;
/** The name of a registry, or of an entry in one. */
public record ResourceKey<T>(ResourceLocation registryName, ResourceLocation location) {
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace("root"), location);
    }
}
