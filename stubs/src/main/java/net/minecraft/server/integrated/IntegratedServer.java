// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.server.integrated;

import net.minecraft.server.MinecraftServer;

/** The server the client runs itself for a single-player world, named by the world's folder. */
public class IntegratedServer extends MinecraftServer {
    private final String folderName;

    public IntegratedServer(String folderName) {
        super(false);
        this.folderName = folderName;
    }

    public String func_71270_I() {
        return folderName;
    }
}
