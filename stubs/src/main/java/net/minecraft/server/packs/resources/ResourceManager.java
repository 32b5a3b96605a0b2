// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The resource packs: every classpath root holding assets/&lt;namespace&gt;/&lt;path&gt; acts as one pack
 * (the mod's own resources included); the first root that has the file wins.
 */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        // Minecraft picks the highest-priority pack instead of the first classpath root.
        URL url = ResourceManager.class.getClassLoader().getResource(path);
        if (url == null) {
            return Optional.empty();
        }
        String text = url.toString();
        return Optional.of(new Resource(text.substring(0, text.length() - path.length()), url));
    }

    public InputStream open(ResourceLocation location) throws IOException {
        Optional<Resource> resource = getResource(location);
        if (resource.isEmpty()) {
            throw new FileNotFoundException(location.toString());
        }
        return resource.get().open();
    }
}
