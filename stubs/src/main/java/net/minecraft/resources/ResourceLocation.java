// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.resources;
/** A namespaced id, namespace:path. */
public record ResourceLocation(String namespace, String path) {
    /**
     * Minecraft validates characters; this stub doesn't.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
