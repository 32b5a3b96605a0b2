// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.network.chat;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting color) {
        style = style.withColor(color);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, fallback, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /** The text as the client shows it: translated through the language file, %s filled in. */
    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        if (literal != null) {
            text.append(literal);
        } else {
            String format = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
            Object[] shown = new Object[args.length];
            for (int index = 0; index < args.length; index++) {
                shown[index] = args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
            }
            try {
                // The game's own parser fills only %s, %n$s and %%, but String.format here also
                // accepts other Java conversions such as %d.
                text.append(String.format(format, shown));
            } catch (IllegalFormatException badFormat) {
                text.append(format);
            }
        }
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
