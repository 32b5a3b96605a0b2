// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.commands.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Players by name or by the selectors @a (all), @p (nearest: the source) and @s (the source). */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));

    public record Selector(String text) {
    }

    public static EntityArgument players() {
        return new EntityArgument();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Text in brackets after a selector is not read here, where the game parses it as selector
        // arguments.
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        reader.readUnquotedString();
        return new Selector(reader.getString().substring(start, reader.getCursor()));
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> result = new ArrayList<>();
        switch (text) {
            case "@a" -> result.addAll(online);
            case "@s" -> { if (source.getPlayer() != null) result.add(source.getPlayer()); }
            // @p falls back to the first player online, where the game picks the player nearest
            // the source's position.
            case "@p" -> {
                if (source.getPlayer() != null) result.add(source.getPlayer());
                else if (!online.isEmpty()) result.add(online.get(0));
            }
            // @r lands here and finds nobody, where the game picks a random player.
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                if (player != null) result.add(player);
            }
        }
        if (result.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return result;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // The game also offers @r here.
        List<String> candidates = new ArrayList<>(List.of("@a", "@p", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider provider) candidates.addAll(provider.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(candidates, builder);
    }
}
