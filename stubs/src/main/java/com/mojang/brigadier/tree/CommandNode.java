// Stand-in for Brigadier: only the members this project calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * One node of the command tree: the root (no name), a literal word, or an argument read by its
 * type. Children are kept by name in the order they were added.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> customSuggestions;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    private CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> customSuggestions,
                        Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
        this.command = command;
        this.requirement = requirement;
    }

    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null, null, null, source -> true);
    }

    public static <S> CommandNode<S> literal(String literal, Command<S> command, Predicate<S> requirement) {
        return new CommandNode<>(literal, null, null, command, requirement);
    }

    public static <S> CommandNode<S> argument(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions,
                                              Command<S> command, Predicate<S> requirement) {
        return new CommandNode<>(name, type, suggestions, command, requirement);
    }

    public String getName() {
        return name;
    }

    /** The argument's type; null for the root and for literals. */
    public ArgumentType<?> getType() {
        return type;
    }

    public boolean isLiteral() {
        return type == null && !name.isEmpty();
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * A child with the name of one already here is merged into it: its command replaces the old
     * one when it has one, and its own children are added the same way.
     */
    public void addChild(CommandNode<S> node) {
        // A root node is taken as a child here; Brigadier throws UnsupportedOperationException.
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /**
     * The children worth trying at the reader: the literal that equals the next word if there is
     * one, otherwise every argument child.
     */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = children.get(space < 0 ? remaining : remaining.substring(0, space));
        if (literal != null && literal.isLiteral()) {
            return List.of(literal);
        }
        return children.values().stream().filter(child -> !child.isLiteral()).toList();
    }

    /** Reads this node from the reader into the context, or throws without recording anything. */
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (isLiteral()) {
            int end = start + name.length();
            if (!reader.getString().startsWith(name, start)
                    || end < reader.getString().length() && reader.getString().charAt(end) != ' ') {
                throw BuiltInExceptions.LITERAL_INCORRECT.createWithContext(reader, name);
            }
            reader.setCursor(end);
        } else {
            context.withArgument(name, type.parse(reader));
        }
        context.withNode(this, start, reader.getCursor());
    }

    /** A literal offers itself when it starts with what was typed; an argument asks its provider or type. */
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (isLiteral()) {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                return builder.suggest(name).buildFuture();
            }
            return Suggestions.empty();
        }
        if (type == null) {
            return Suggestions.empty();
        }
        return customSuggestions != null ? customSuggestions.getSuggestions(context, builder)
                : type.listSuggestions(context, builder);
    }

    @Override
    public String toString() {
        // The root gives <> and a literal its bare name; Brigadier writes <root>, <literal name>
        // and <argument name:type>.
        return isLiteral() ? name : "<" + name + ">";
    }
}
