// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.level;

/** A world on one side: the server's or the client's copy. */
public class Level {
    private final boolean clientSide;
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
