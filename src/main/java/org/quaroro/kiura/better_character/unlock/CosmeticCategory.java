/*
 * Maps each cosmetic category to three things: the name used in command keys and voucher item ids,
 * the language category used in translation keys, and its id list from the catalog. Keys take the
 * form commandName/id, where validKey checks both the group and membership of the id, and
 * lockableKey also rejects marks. Id lists narrow in stages: ids drops "none", visibleIds also
 * hides three retired bottoms, and editorIds also hides command-only ids unless the predicate
 * allows them. group and lockGroup turn names such as "all" and "clothes" into lists of
 * categories.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.TextureIds;

public enum CosmeticCategory {
    ACCESSORIES("accessories", "accessories", CustomizationCatalog.ACCESSORIES),
    TOPS("tops", "clothes_top", CustomizationCatalog.SHIRTS),
    BOTTOMS("bottoms", "clothes_bottom", CustomizationCatalog.PANTS),
    EXTRAS("extras", "clothes_outer", CustomizationCatalog.OUTERWEAR),
    MARKS("marks", "marks", CustomizationCatalog.MARKS);

    private static final Set<String> RETIRED_BOTTOMS =
            Set.of("bottom_09", "bottom_12", "bottom_19");

    private final String commandName;
    private final String languageCategory;
    private final List<String> ids;

    CosmeticCategory(String commandName, String languageCategory, List<String> ids) {
        this.commandName = commandName;
        this.languageCategory = languageCategory;
        this.ids = ids;
    }

    public String commandName() { return commandName; }
    public String languageCategory() { return languageCategory; }
    /**
     * Uses the command name, so TOPS.key("a") gives "tops/a", the form that validKey and the
     * ownership tags expect.
     */
    public String key(String id) { return commandName + "/" + id; }

    public String translationKey(String id) {
        return "better_character." + languageCategory + "." + id;
    }

    /**
     * Also built from the command name, not the language category, so BOTTOMS.itemId("a") gives
     * "unlock_bottoms_a".
     */
    public String itemId(String id) {
        return "unlock_" + commandName + "_" + id;
    }

    public static boolean isRetiredVoucher(String path) {
        for (CosmeticCategory category : new CosmeticCategory[]{TOPS, ACCESSORIES}) {
            // An empty id yields the bare prefix, such as "unlock_tops_"; the rest of the path is
            // canonicalized under the language category before the retirement check, and only TOPS
            // and ACCESSORIES are checked.
            String prefix = category.itemId("");
            if (path.startsWith(prefix) && CustomizationCatalog.isRetired(
                    TextureIds.canonical(category.languageCategory, path.substring(prefix.length())),
                    category.ids)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "none" is rejected even when it appears in the catalog list, so a key ending in "/none" is
     * never valid.
     */
    public boolean contains(String id) { return !"none".equals(id) && ids.contains(id); }

    public boolean commandOnly(String id) {
        // The command-only case applies only to TOPS and BOTTOMS and only to this one id.
        return (this == TOPS || this == BOTTOMS) && "hisoka_01".equals(id);
    }

    public List<String> ids() {
        return ids.stream().filter(id -> !"none".equals(id)).toList();
    }

    public List<String> visibleIds() {
        return ids().stream()
                .filter(id -> this != BOTTOMS || !RETIRED_BOTTOMS.contains(id))
                .toList();
    }

    public List<String> editorIds(BiPredicate<CosmeticCategory, String> allowed) {
        // Every other visible id is kept; a command-only id stays only when the predicate returns
        // true for this category and id.
        return visibleIds().stream()
                .filter(id -> !commandOnly(id) || allowed.test(this, id)).toList();
    }

    public static List<CosmeticCategory> group(String name) {
        if ("all".equals(name)) return List.of(values());
        if ("clothes".equals(name)) return List.of(TOPS, BOTTOMS, EXTRAS);
        // Matches command names only, so "clothes_top" or an unknown name returns an empty list.
        return Arrays.stream(values()).filter(c -> c.commandName.equals(name)).toList();
    }

    // Marks are never lockable, so bulk lock groups and lock keys skip them.
    public boolean lockable() { return this != MARKS; }

    public static List<CosmeticCategory> lockGroup(String name) {
        List<CosmeticCategory> result = new ArrayList<>();
        for (CosmeticCategory category : group(name)) if (category.lockable()) result.add(category);
        return result;
    }

    public static boolean lockableKey(String key) {
        // Validity is checked first, so a malformed key is never lockable, and "marks/a" is
        // rejected only after it passes as valid.
        if (!validKey(key)) return false;
        return !key.startsWith("marks/");
    }

    public static boolean validKey(String key) {
        // Splits at the first slash, so "tops/a/b" gives group "tops" and id "a/b", which is valid
        // only if that whole id is in the list; a key without a slash returns false.
        int slash = key.indexOf('/');
        if (slash < 0) return false;
        String group = key.substring(0, slash);
        String id = key.substring(slash + 1);
        return Arrays.stream(values())
                .anyMatch(category -> category.commandName.equals(group) && category.contains(id));
    }
}
