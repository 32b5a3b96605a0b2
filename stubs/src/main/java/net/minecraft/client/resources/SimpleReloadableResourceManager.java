// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.minecraft.util.ResourceLocation;

/**
 * Resources read from the classpath under assets/&lt;domain&gt;/&lt;path&gt;; each classpath root acts as one
 * resource pack, named by its location.
 */
public class SimpleReloadableResourceManager implements IReloadableResourceManager {
    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        String name = "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        // Only one classpath root is consulted; Minecraft 1.12.2 checks resource packs from the
        // topmost down.
        URL url = SimpleReloadableResourceManager.class.getClassLoader().getResource(name);
        if (url == null) throw new FileNotFoundException(location.toString());
        String text = url.toString();
        String pack = text.substring(0, text.length() - name.length());
        InputStream in = url.openStream();
        return new IResource() {
            @Override
            public InputStream func_110527_b() {
                return in;
            }

            @Override
            public String func_177240_d() {
                return pack;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    /** The listener hears of the resources loaded now; no reload follows here. */
    @Override
    public void func_110542_a(IResourceManagerReloadListener listener) {
        listener.func_110549_a(this);
    }
}
