// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.commands;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player or the server console, with a permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;
    private final boolean silent;
    private final Consumer<Component> console;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission, boolean silent, Consumer<Component> console) {
        this.server = server;
        this.player = player;
        this.permission = permission;
        this.silent = silent;
        this.console = console;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, player, level, silent, console);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, permission, true, console);
    }

    public void sendSystemMessage(Component message) {
        if (silent) return;
        if (player != null) player.sendSystemMessage(message);
        else if (console != null) console.accept(message);
    }

    public void sendFailure(Component message) {
        // The message is cut down to its plain text, which drops its own styles and events, where
        // the game keeps the whole component and adds red.
        sendSystemMessage(Component.literal(message.getString()).withStyle(net.minecraft.ChatFormatting.RED));
    }

    @Override
    public List<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
    }
}
