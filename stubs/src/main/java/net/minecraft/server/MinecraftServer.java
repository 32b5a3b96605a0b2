// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;

/** The game's server; here the integrated one, run in the same process as the client. */
public class MinecraftServer {
    private final boolean dedicated;
    private final ServerLevel overworld;
    private boolean published;

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        this.overworld = new ServerLevel(this);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** True once a single-player world is opened to the local network. */
    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }
}
