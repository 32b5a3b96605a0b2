/*
 * Builds a string key that sorts catalogue labels by colour group, then style group, then the
 * label with single-digit numbers padded; labels are accent-folded and lowercased first so
 * Portuguese and English words match the same tables.
 */
package org.quaroro.kiura.better_character.client.gui;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sort keys for catalogue labels: colour group, then style group, then the label. */
public final class CatalogOrder {
    /**
     * Array order is the sort order of colour groups; each entry is a regex alternation of the
     * words in that group.
     */
    private static final String[] COLORS = {
            "black|preto|preta|pretos|pretas",
            "gray|grey|cinza|grisalho|grisalha",
            "white|branco|branca|brancos|brancas",
            "brown|castanho|castanha|marrom",
            "red|vermelho|vermelha|ruivo|ruiva",
            "orange|laranja",
            "yellow|gold|golden|amarelo|amarela|dourado|dourada|loiro|loira",
            "green|verde",
            "cyan|ciano|ciana|turquoise|turquesa",
            "blue|azul|navy",
            "purple|violet|lavender|roxo|roxa|violeta|lavanda",
            "pink|rosa"
    };

    /**
     * The first matching entry wins, so t-shirt must precede shirt: the hyphen is a word boundary,
     * and shirt would otherwise also match t-shirt.
     */
    private static final String[] STYLES = {
            "coat|casaco",
            "jacket|jaqueta",
            "suit|terno",
            "t-shirt|camiseta",
            "shirt|camisa|blusa",
            "tank|regata",
            "vest|colete",
            "hoodie|moletom",
            "tunic|tunica",
            "kimono|quimono",
            "cropped|crop",
            "chestpiece|peitoral",
            "pants|calca|calcas",
            "shorts|bermuda",
            "short|curto|curta",
            "medium|medio|media",
            "long|longo|longa"
    };

    private CatalogOrder() {
    }

    public static String key(String label) {
        String folded = Normalizer.normalize(label, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        Matcher color = Pattern.compile("\\b("
                + String.join("|", COLORS) + ")\\b").matcher(folded);
        // The earliest colour word in the text decides the group; a label with only a darkness
        // word joins group 0 with black, and one with neither gets 99 so it sorts last.
        int colorGroup = color.find() ? group(color.group(), COLORS)
                : Pattern.compile("\\b(dark|escuro|escura|escuros|escuras)\\b")
                        .matcher(folded).find() ? 0 : 99;
        int styleGroup = 99;
        for (int index = 0; index < STYLES.length; index++) {
            if (Pattern.compile("\\b(" + STYLES[index] + ")\\b")
                    .matcher(folded).find()) {
                styleGroup = index;
                break;
            }
        }
        // Pad single-digit numbers so "#2" sorts before "#10".
        String numeric = folded.replaceAll("#(\\d)(?!\\d)", "#0$1");
        // For "Camiseta Azul #3" this yields "09|03|camiseta azul #03"; two-digit fields keep
        // string order equal to numeric order.
        return String.format(java.util.Locale.ROOT,
                "%02d|%02d|%s", colorGroup, styleGroup, numeric);
    }

    public static String extraType(String id) {
        int separator = id.lastIndexOf('_');
        // Drops the final underscore suffix, so hat_02 gives hat; an id without an underscore is
        // returned whole.
        return separator < 0 ? id : id.substring(0, separator);
    }

    private static int group(String token, String[] groups) {
        for (int index = 0; index < groups.length; index++) {
            if (token.matches(groups[index])) return index;
        }
        return 99;
    }
}
