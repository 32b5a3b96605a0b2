// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client;
import java.io.File;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/** The client: its player, world, game directory and on-screen text. */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public LocalPlayer player;
    public ClientLevel level;
    private final User user;

    public Minecraft(File gameDirectory, User user, Gui gui) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.gui = gui;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** The connection to a server; null while not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }
}
