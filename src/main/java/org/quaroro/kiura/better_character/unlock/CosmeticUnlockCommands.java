/*
 * Builds the operator-only `/bettercharacter` command tree and runs each of its actions. The
 * actions are access policy per category, personal ownership, handing out voucher items, a paged
 * catalog, status reports, hair changes and global toggles. Each handler reads its Brigadier
 * arguments and checks them against `CosmeticCategory` or catalog lookups, throwing `INVALID` with
 * the offending value when one does not match. Handlers that change server-wide rules write to
 * `CosmeticPolicyStorage`, mark it dirty and then refresh every online player, while per-player
 * handlers refresh only their targets. In the shown handlers, argument checks finish before the
 * first write, so a rejected command leaves storage unchanged.
 */
package org.quaroro.kiura.better_character.unlock;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.SyncCustomizationPacket;

public final class CosmeticUnlockCommands {
    /**
     * Each name here gets its own full copy of the tree. The page links built by `pageLink` still
     * spell out `bettercharacter`.
     */
    static final List<String> COMMAND_NAMES = List.of("bettercharacter");
    /**
     * Entries per `list` page. For example, 23 entries make 3 pages, and the last page holds
     * entries 20 to 22.
     */
    static final int LIST_PAGE_SIZE = 10;
    /**
     * Used only for tab suggestions. Whether a group is real is decided by
     * `CosmeticCategory.group` or `lockGroup` when the command runs.
     */
    private static final List<String> GROUPS = List.of(
            "accessories", "tops", "bottoms", "extras", "marks", "clothes", "all"
    );
    /**
     * Shared error for every rejected argument. The offending text is passed into the translated
     * message.
     */
    private static final DynamicCommandExceptionType INVALID =
            new DynamicCommandExceptionType(value -> CosmeticCommandMessages.text(
                    "better_character.unlock.invalid", value
            ));

    private CosmeticUnlockCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : COMMAND_NAMES) {
            register(dispatcher, name);
        }
    }

    /**
     * Builds the same tree once per name. `lock` is attached three times, and Brigadier merges
     * children with the same literal name. When the typed word matches a literal child, that child
     * wins, so `lock on`, `lock off` and `lock player` never parse as a category.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        // The permission check sits on the root, so every subcommand below it needs level 2.
        var root = Commands.literal(name)
                .requires(source -> source.hasPermission(2))
                .executes(context -> help(context.getSource()))
                .then(Commands.literal("help").executes(context -> help(context.getSource())));

        // Giving only a category applies the action with id `all`, which `policy` treats as every
        // id in each selected category.
        for (String action : List.of("lock", "unlock", "disable")) {
            root.then(Commands.literal(action).then(categoryArgument(action)
                    .executes(context -> policy(context, action, "all"))
                    .then(idArgument().executes(context ->
                            policy(context, action, StringArgumentType.getString(context, "id"))))));
        }
        root.then(Commands.literal("lock")
                .then(Commands.literal("on").executes(context -> switchSystem(context.getSource(), true)))
                .then(Commands.literal("off").executes(context -> switchSystem(context.getSource(), false))));
        // Ownership edits have no shortcut without an id, so the id argument must be given, though
        // it may be `all`.
        for (String action : List.of("lock", "unlock")) {
            root.then(Commands.literal(action).then(Commands.literal("player")
                    .then(Commands.argument("players", EntityArgument.players())
                            .then(categoryArgument(action).then(idArgument()
                                    .executes(context -> ownership(context, action)))))));
        }

        // The amount defaults to 1 and is limited to 1–64 by the argument type. It uses the
        // category argument without the `marks` filter.
        root.then(Commands.literal("give").then(Commands.argument("players", EntityArgument.players())
                .then(categoryArgument().then(idArgument()
                        .executes(context -> give(context, 1))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                                .executes(context -> give(context,
                                        IntegerArgumentType.getInteger(context, "amount"))))))));

        // With no arguments the list shows group `all` on page 1. The page argument's minimum of 1
        // keeps `list` from computing a negative start index.
        root.then(Commands.literal("list")
                .executes(context -> list(context.getSource(), "all", 1))
                .then(categoryArgument()
                        .executes(context -> list(context.getSource(),
                                StringArgumentType.getString(context, "category"), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> list(context.getSource(),
                                        StringArgumentType.getString(context, "category"),
                                        IntegerArgumentType.getInteger(context, "page"))))));

        root.then(Commands.literal("status").then(Commands.argument("players", EntityArgument.players())
                .executes(CosmeticUnlockCommands::status)));
        // The suggestions do not restrict input, so `setHair` checks the typed id against the
        // catalog again.
        root.then(Commands.literal("hair").then(Commands.argument("players", EntityArgument.players())
                .then(Commands.argument("hair", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                CustomizationCatalog.HAIR, builder))
                        .executes(CosmeticUnlockCommands::setHair))));
        root.then(Commands.literal("colorpicker")
                .then(Commands.argument("channel", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                List.of("body", "hair", "eyes", "clothes", "accessories", "all"), builder))
                        .then(Commands.argument("state", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        List.of("on", "off"), builder))
                                .executes(CosmeticUnlockCommands::colorPicker))));
        root.then(Commands.literal("force")
                .then(Commands.argument("state", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                List.of("on", "off"), builder))
                        .executes(CosmeticUnlockCommands::forceEnabled)));
        root.then(Commands.literal("limbremoval")
                .then(Commands.argument("state", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                List.of("allow", "deny"), builder))
                        .executes(CosmeticUnlockCommands::limbRemoval)));

        dispatcher.register(root);
    }

    /**
     * Only `on` or `off` is accepted. The flag is stored, storage is marked dirty so it gets
     * saved, and every online player is refreshed so the new rule applies at once.
     */
    private static int forceEnabled(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String state = StringArgumentType.getString(context, "state");
        if (!state.equals("on") && !state.equals("off")) {
            throw INVALID.create(state);
        }
        CosmeticPolicyStorage storage = CosmeticPolicyStorage.get(context.getSource().getServer());
        storage.rules().forceEnabled(state.equals("on"));
        storage.setDirty();
        for (ServerPlayer target : context.getSource().getServer().getPlayerList().getPlayers()) {
            CosmeticUnlockService.refresh(target, true);
        }
        context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.force.changed", state));
        return 1;
    }

    /**
     * Works like `forceEnabled` but with the words `allow` and `deny`. The result goes into the
     * rules object's limb-removal flag.
     */
    private static int limbRemoval(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String state = StringArgumentType.getString(context, "state");
        if (!state.equals("allow") && !state.equals("deny")) {
            throw INVALID.create(state);
        }
        CosmeticPolicyStorage storage = CosmeticPolicyStorage.get(context.getSource().getServer());
        storage.rules().limbRemovalAllowed(state.equals("allow"));
        storage.setDirty();
        for (ServerPlayer target : context.getSource().getServer().getPlayerList().getPlayers()) {
            CosmeticUnlockService.refresh(target, true);
        }
        context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.limbs.policy.changed", state));
        return 1;
    }

    /**
     * The state is checked before the channel, so a command with both words wrong reports the
     * state. `all` expands to every `ColorChannel` value, and the return value is the number of
     * channels changed, for example the full enum size for `all`.
     */
    private static int colorPicker(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String channel = StringArgumentType.getString(context, "channel");
        String state = StringArgumentType.getString(context, "state");
        if (!state.equals("on") && !state.equals("off")) {
            throw INVALID.create(state);
        }
        List<ColorChannel> channels;
        try {
            channels = channel.equals("all") ? List.of(ColorChannel.values())
                    : List.of(ColorChannel.byId(channel));
        } catch (IllegalArgumentException invalid) {
            throw INVALID.create(channel);
        }
        CosmeticPolicyStorage storage = CosmeticPolicyStorage.get(context.getSource().getServer());
        for (ColorChannel value : channels) {
            storage.rules().colorPicker(value, state.equals("on"));
        }
        storage.setDirty();
        for (ServerPlayer target : context.getSource().getServer().getPlayerList().getPlayers()) {
            CosmeticUnlockService.refresh(target, true);
        }
        context.getSource().sendSystemMessage(Component.translatable(
                "better_character.colorpicker.changed", channel, state));
        return channels.size();
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> categoryArgument() {
        return categoryArgument("");
    }

    /**
     * When the action is `lock`, the suggestion list hides `marks`. The empty-string overload
     * shows every group.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> categoryArgument(String action) {
        return Commands.argument("category", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        GROUPS.stream().filter(group ->
                                !"lock".equals(action) || !"marks".equals(group)), builder));
    }

    /**
     * Suggestions read the category already typed, which is safe because this argument is only
     * attached under a category argument. `all` is always offered. `distinct` removes an id that
     * appears in several categories of the group, and it also removes a second `all`.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> idArgument() {
        return Commands.argument("id", StringArgumentType.word())
                .suggests((context, builder) -> {
                    List<CosmeticCategory> categories = CosmeticCategory.group(
                            StringArgumentType.getString(context, "category"));
                    var ids = categories.stream().flatMap(category -> category.visibleIds().stream());
                    return SharedSuggestionProvider.suggest(
                            Stream.concat(Stream.of("all"), ids).distinct(), builder);
                });
    }

    /**
     * Resolves the typed group with `CosmeticCategory.group` and rejects a group that yields no
     * categories. `give` uses this.
     */
    private static List<CosmeticCategory> categories(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        String category = StringArgumentType.getString(context, "category");
        List<CosmeticCategory> result = CosmeticCategory.group(category);
        if (result.isEmpty()) {
            throw INVALID.create(category);
        }
        return result;
    }

    /**
     * `lock` resolves the group through `lockGroup`, while every other action uses the plain
     * `group` lookup. This is package-private so other code in the package can use the same
     * choice.
     */
    static List<CosmeticCategory> policyCategories(String action, String group) {
        return "lock".equals(action)
                ? CosmeticCategory.lockGroup(group)
                : CosmeticCategory.group(group);
    }

    /**
     * An empty result is reported with a hint that `lock` accepts only clothes and accessories.
     */
    private static List<CosmeticCategory> actionCategories(
            CommandContext<CommandSourceStack> context, String action) throws CommandSyntaxException {
        String group = StringArgumentType.getString(context, "category");
        List<CosmeticCategory> selected = policyCategories(action, group);
        if (selected.isEmpty()) {
            throw INVALID.create(group + " (lock: clothes/accessories only)");
        }
        return selected;
    }

    /**
     * Expands `all` to `category.ids()`. Otherwise the id must belong to the category, and the
     * error names the full key from `category.key(id)`.
     */
    private static List<String> ids(CosmeticCategory category, String id) throws CommandSyntaxException {
        if ("all".equals(id)) {
            return category.ids();
        }
        if (!category.contains(id)) {
            throw INVALID.create(category.key(id));
        }
        return List.of(id);
    }

    /**
     * The first loop only validates. A specific id must exist in every category of the group, so
     * one miss aborts the command before anything is written.
     */
    private static int policy(CommandContext<CommandSourceStack> context, String action, String id)
            throws CommandSyntaxException {
        List<CosmeticCategory> categories = actionCategories(context, action);
        for (CosmeticCategory category : categories) {
            ids(category, id);
        }
        // `unlock`, and any other word, maps to OPEN.
        CosmeticAccessRules.Mode mode = switch (action) {
            case "lock" -> CosmeticAccessRules.Mode.LOCKED;
            case "disable" -> CosmeticAccessRules.Mode.DISABLED;
            default -> CosmeticAccessRules.Mode.OPEN;
        };
        CosmeticPolicyStorage storage = CosmeticPolicyStorage.get(context.getSource().getServer());
        // The id is stored as typed, so `all` reaches `rules().set` unexpanded, once per category.
        // The return value counts categories, not ids.
        for (CosmeticCategory category : categories) {
            storage.rules().set(category, id, mode);
        }
        storage.setDirty();
        for (ServerPlayer target : context.getSource().getServer().getPlayerList().getPlayers()) {
            CosmeticUnlockService.refresh(target, true);
        }
        context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.unlock.policy_changed", action,
                StringArgumentType.getString(context, "category"), id));
        return categories.size();
    }

    /**
     * The ids are validated across all categories before any player is touched. Each player's
     * owned set is then read, edited, saved and refreshed in turn.
     */
    private static int ownership(CommandContext<CommandSourceStack> context, String action)
            throws CommandSyntaxException {
        List<CosmeticCategory> categories = actionCategories(context, action);
        String id = StringArgumentType.getString(context, "id");
        for (CosmeticCategory category : categories) {
            ids(category, id);
        }
        var players = EntityArgument.getPlayers(context, "players");
        for (ServerPlayer player : players) {
            var owned = CosmeticOwnership.read(player);
            for (CosmeticCategory category : categories) {
                // Unlike `policy`, this expands `all` into concrete ids, so every key in the
                // category is added or removed one by one.
                for (String selected : ids(category, id)) {
                    if ("unlock".equals(action)) {
                        owned.add(category.key(selected));
                    } else {
                        // Locking also calls `lockPersonally` with the current server rules for
                        // each key, as well as removing it from the owned set.
                        owned.remove(category.key(selected));
                        CosmeticOwnership.lockPersonally(player, category.key(selected),
                                CosmeticPolicyStorage.get(context.getSource().getServer()).rules());
                    }
                }
            }
            CosmeticOwnership.save(player, owned);
            CosmeticUnlockService.refresh(player, true);
        }
        context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.unlock.ownership_changed", action, players.size()));
        return players.size();
    }

    /**
     * Needs a group that resolves to exactly one category, plus an id that is visible there and
     * not command-only. A group such as `all` that spans several categories, the id `all`, or a
     * hidden id is rejected.
     */
    private static int give(CommandContext<CommandSourceStack> context, int count)
            throws CommandSyntaxException {
        List<CosmeticCategory> categories = categories(context);
        String id = StringArgumentType.getString(context, "id");
        if (categories.size() != 1 || !categories.get(0).visibleIds().contains(id)
                || categories.get(0).commandOnly(id)) {
            throw INVALID.create("give: category + specific ID");
        }
        CosmeticCategory category = categories.get(0);
        var players = EntityArgument.getPlayers(context, "players");
        for (ServerPlayer player : players) {
            // A new stack is made for each player, because `Inventory.add` shrinks the stack by
            // the amount it stores.
            ItemStack stack = CosmeticUnlockItems.stack(category, id, count);
            player.getInventory().add(stack);
            // Items that did not fit are dropped at the player. They can be picked up at once, and
            // the target UUID lets only that player collect them.
            if (!stack.isEmpty()) {
                ItemEntity dropped = player.drop(stack, false);
                if (dropped != null) {
                    dropped.setNoPickUpDelay();
                    dropped.setTarget(player.getUUID());
                }
            }
            // Syncs the open container so the client sees the new items straight away.
            player.containerMenu.broadcastChanges();
        }
        context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.unlock.given", count,
                CosmeticCommandMessages.text(category.translationKey(id)), players.size()));
        return players.size();
    }

    /**
     * One row of the catalog listing: the category and one of its visible ids.
     */
    private record CatalogEntry(CosmeticCategory category, String id) {
    }

    /**
     * Flattens the visible ids in category order and cuts out one page. For 0 entries, `pages` is
     * still 1, so page 1 shows only the header. For 23 entries, `pages = (23 + 9) / 10 = 3`, and
     * page 3 covers indices 20 to 22. Returns the number of rows shown.
     */
    private static int list(CommandSourceStack source, String group, int page)
            throws CommandSyntaxException {
        List<CosmeticCategory> categories = CosmeticCategory.group(group);
        if (categories.isEmpty()) {
            throw INVALID.create(group);
        }
        var entries = categories.stream().flatMap(category -> category.visibleIds().stream()
                .map(id -> new CatalogEntry(category, id))).toList();
        int pages = Math.max(1, (entries.size() + LIST_PAGE_SIZE - 1) / LIST_PAGE_SIZE);
        if (page > pages) {
            throw INVALID.create("page " + page + " (1-" + pages + ")");
        }

        source.sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.unlock.list_header", group, page, pages, entries.size()
        ).withStyle(ChatFormatting.GOLD));
        int start = (page - 1) * LIST_PAGE_SIZE;
        int end = Math.min(start + LIST_PAGE_SIZE, entries.size());
        for (CatalogEntry entry : entries.subList(start, end)) {
            source.sendSystemMessage(Component.literal(
                            entry.category().commandName() + " / " + entry.id() + " — ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(CosmeticCommandMessages.text(
                            entry.category().translationKey(entry.id()))
                            .withStyle(ChatFormatting.WHITE)));
        }

        // Previous and next links appear only when such a page exists.
        if (page > 1) {
            source.sendSystemMessage(pageLink("better_character.unlock.previous_page", group, page - 1));
        }
        if (page < pages) {
            source.sendSystemMessage(pageLink("better_character.unlock.next_page", group, page + 1));
        }
        return end - start;
    }

    /**
     * `SUGGEST_COMMAND` puts the command text into the chat box for the user to send, rather than
     * running it on click.
     */
    private static Component pageLink(String key, String group, int page) {
        String command = "/bettercharacter list " + group + " " + page;
        return CosmeticCommandMessages.text(key)
                .append(Component.literal(": " + command))
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command)));
    }

    /**
     * Reports one line per player. The line holds the number of owned keys and the number of the
     * session's denied keys that pass `CosmeticCategory.validKey`.
     */
    private static int status(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        var players = EntityArgument.getPlayers(context, "players");
        for (ServerPlayer player : players) {
            context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                    "better_character.unlock.status", player.getDisplayName(),
                    CosmeticOwnership.read(player).size(),
                    CosmeticUnlockService.session(player).denied().stream()
                            .filter(CosmeticCategory::validKey).count()));
        }
        return players.size();
    }

    /**
     * Only flips the `LOCK_SYSTEM` game rule. Unlike the policy handlers, it refreshes no players
     * itself.
     */
    private static int switchSystem(CommandSourceStack source, boolean enabled) {
        source.getServer().getGameRules()
                .getRule(CosmeticGameRules.LOCK_SYSTEM).set(enabled, source.getServer());
        source.sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.unlock.system_changed", enabled ? "ON" : "OFF"));
        return 1;
    }

    /**
     * Players whose appearance data is `null` are skipped and not counted, so the return value can
     * be 0 when no one had data. The revision is advanced before the sync packet is built, and the
     * packet goes to the players tracking the target.
     */
    private static int setHair(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "hair");
        if (!CustomizationCatalog.HAIR.contains(id)) {
            throw INVALID.create(id);
        }
        int changed = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(context, "players")) {
            CustomizationData data = CosmeticUnlockService.appearance(player);
            if (data == null) {
                continue;
            }
            data.setHairId(id);
            data.advanceAppearanceRevision();
            NetworkHandler.sendToTrackingOthers(
                    player, new SyncCustomizationPacket(player.getUUID(), data));
            CosmeticUnlockService.refresh(player, true);
            changed++;
        }
        context.getSource().sendSystemMessage(CosmeticCommandMessages.text(
                "better_character.command.hair_set", id, changed));
        return changed;
    }

    /**
     * Prints fixed usage lines for the toggles and hair command. The translated
     * `better_character.unlock.help` text follows them.
     */
    private static int help(CommandSourceStack source) {
        source.sendSystemMessage(Component.literal("Better Character — /bettercharacter"));
        source.sendSystemMessage(Component.literal("/bettercharacter lock on | /bettercharacter lock off"));
        source.sendSystemMessage(Component.literal("/bettercharacter colorpicker <body|hair|eyes|clothes|accessories|all> <on|off>"));
        source.sendSystemMessage(Component.literal("/bettercharacter force <on|off>"));
        source.sendSystemMessage(Component.literal("/bettercharacter limbremoval <allow|deny>"));
        source.sendSystemMessage(Component.literal("/bettercharacter hair <players> <hair_id>"));
        source.sendSystemMessage(CosmeticCommandMessages.text("better_character.unlock.help"));
        return 1;
    }
}
