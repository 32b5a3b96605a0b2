/*
 * Implements the /bettercharacter server command: the execute method dispatches on the first
 * argument to list catalog entries, edit the shared policy rules kept by ServerState, give license
 * stacks, set hair, or grant and revoke per-player licenses, and the completion method proposes
 * the next argument for the same grammar. Category arguments pass through groups, which resolves a
 * name to a list of CosmeticCategory values, and validate, which rejects an empty list or an
 * unknown ID before any per-player or policy state is touched. Policy is always read and edited on
 * the world passed index 0, and each such edit is followed by ServerState.policyChanged on that
 * same world. The help, list and status forms return early; every other successful form ends with
 * the OK message.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;

import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

public final class CosmeticCommand extends CommandBase {
    /**
     * Tab completion copies this list for the category argument and removes marks when the action
     * is lock, in line with the lock-only message in validate.
     */
    private static final String[] GROUPS = {
        "accessories", "tops", "bottoms", "extras", "marks", "clothes", "all"
    };

    @Override
    public String func_71517_b() {
        return "bettercharacter";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // Usage hint handed to every WrongUsageException thrown below, pointing the sender at the
        // help listing.
        return "/bettercharacter help";
    }

    /**
     * Lock resolves the name through lockGroup, and every other action, including list, give and
     * completion, resolves it through group. An empty result is what validate reports as an
     * unknown category. It is static and package-private so the completion code resolves names
     * exactly as execution does.
     */
    static List<CosmeticCategory> groups(String action, String name) {
        return "lock".equals(action) ? CosmeticCategory.lockGroup(name)
                : CosmeticCategory.group(name);
    }

    /**
     * Checks an empty list first, then, unless id is the wildcard all, requires every resolved
     * category to contain id. When a name resolves to several categories, an id present in only
     * some of them still fails, and the message names the key built by the first category that
     * lacks it.
     */
    private static void validate(List<CosmeticCategory> groups, String id)
            throws CommandException {
        if (groups.isEmpty()) {
            throw new CommandException(
                    "Unknown category (lock supports clothes and accessories only)");
        }
        if (!"all".equals(id)) {
            for (CosmeticCategory category : groups) {
                if (!category.contains(id)) {
                    throw new CommandException(
                            "Unknown cosmetic: " + category.key(id));
                }
            }
        }
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // No arguments, or help, prints a header and one usage line per subcommand, then returns
        // without the OK message.
        if (args.length == 0 || "help".equals(args[0])) {
            sender.func_145747_a(new TextComponentString(
                    "Better Character — /bettercharacter"));
            for (String line : Arrays.asList(
                    "lock <on|off>",
                    "lock/unlock/disable <category> [id|all]",
                    "lock/unlock player <players> <category> <id|all>",
                    "give <players> <category> <id> [1-64]",
                    "list [category] [page]",
                    "status <players>",
                    "hair <players> <hair_id>",
                    "colorpicker <body|hair|eyes|clothes|accessories|all> <on|off>",
                    "force <on|off>",
                    "limbremoval <allow|deny>")) {
                sender.func_145747_a(new TextComponentString(
                        "/bettercharacter " + line));
            }
            return;
        }
        String action = args[0];
        // The list form is handled before the args.length < 2 guard because it is valid with no
        // further arguments; it defaults to all and page 1 and accepts at most two extra
        // arguments.
        if ("list".equals(action)) {
            if (args.length > 3) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            String name = args.length > 1 ? args[1] : "all";
            int requestedPage = args.length > 2 ? func_180528_a(args[2], 1) : 1;
            List<String> entries = new ArrayList<String>();
            // hair is not a category name, so it is served from the hair catalog instead, skipping
            // the none entry.
            boolean hair = "hair".equals(name);
            if (hair) {
                for (String id : CustomizationCatalog.HAIR) {
                    if (!"none".equals(id)) {
                        entries.add("hair / " + id);
                    }
                }
            }
            if (!hair) {
                List<CosmeticCategory> listGroups = groups(action, name);
                // Passing all as the id only checks that the name resolved to at least one
                // category.
                validate(listGroups, "all");
                for (CosmeticCategory category : listGroups) {
                    for (String id : category.visibleIds()) {
                        entries.add(category.commandName() + " / " + id);
                    }
                }
            }
            // Ten entries per page, rounded up and never below one: 23 entries give (23+9)/10 = 3
            // pages, and an empty list still has page 1, which shows only the header.
            int maxPage = Math.max(1, (entries.size() + 9) / 10);
            if (requestedPage > maxPage) {
                throw new CommandException("Page must be between 1 and " + maxPage);
            }
            sender.func_145747_a(new TextComponentString("Better Character — " + name
                    + " — " + requestedPage + "/" + maxPage
                    + " — " + entries.size() + " pieces"));
            // Page p shows indices from (p-1)*10 up to but excluding min(p*10, size); with 23
            // entries, page 3 shows indices 20 to 22.
            for (int i = (requestedPage - 1) * 10;
                    i < Math.min(requestedPage * 10, entries.size()); i++) {
                sender.func_145747_a(new TextComponentString(entries.get(i)));
            }
            // A ready-made command for the next page is printed only when a further page exists.
            if (requestedPage < maxPage) {
                sender.func_145747_a(new TextComponentString(
                        "/bettercharacter list " + name + " " + (requestedPage + 1)));
            }
            return;
        } else if (args.length < 2) {
            throw new WrongUsageException(func_71518_a(sender), new Object[0]);
        }
        if ("limbremoval".equals(action)) {
            if (args.length != 2
                    || (!"allow".equals(args[1]) && !"deny".equals(args[1]))) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            ServerState.policy(server.func_71218_a(0)).rules
                    .limbRemovalAllowed("allow".equals(args[1]));
            ServerState.policyChanged(server.func_71218_a(0));
        } else if ("force".equals(action) || "colorpicker".equals(action)) {
            // force takes on/off as its first argument and colorpicker as its second, after the
            // channel, so one arity and value check serves both.
            int valueIndex = "force".equals(action) ? 1 : 2;
            if (args.length != valueIndex + 1
                    || (!"on".equals(args[valueIndex]) && !"off".equals(args[valueIndex]))) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            boolean value = "on".equals(args[valueIndex]);
            if ("force".equals(action)) {
                ServerState.policy(server.func_71218_a(0)).rules.forceEnabled(value);
            } else {
                Iterable<ColorChannel> channels;
                try {
                    // all applies the value to every ColorChannel; otherwise byId must accept the
                    // name, and its IllegalArgumentException becomes an Unknown color channel
                    // error for the sender.
                    channels = "all".equals(args[1]) ? Arrays.asList(ColorChannel.values())
                            : Collections.singletonList(ColorChannel.byId(args[1]));
                } catch (IllegalArgumentException invalid) {
                    throw new CommandException("Unknown color channel");
                }
                for (ColorChannel channel : channels) {
                    ServerState.policy(server.func_71218_a(0)).rules.colorPicker(channel, value);
                }
            }
            ServerState.policyChanged(server.func_71218_a(0));
        } else if ("status".equals(action)) {
            if (args.length != 2) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            // For each matched player, status reports the size of the owned set and the number of
            // denied keys that CosmeticCategory.validKey accepts, then returns without the OK
            // message.
            for (EntityPlayerMP player : func_193513_a(server, sender, args[1])) {
                sender.func_145747_a(new TextComponentString(
                        player.func_70005_c_() + ": "
                        + ServerState.owned(player).size() + " licenses, "
                        + ServerState.denied(player).stream()
                        .filter(CosmeticCategory::validKey).count() + " blocked pieces"));
            }
            return;
        } else if ("give".equals(action)) {
            if (args.length < 4 || args.length > 5) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            // give resolves the name through group, so a name spanning several categories passes
            // validate but is rejected next. The id must also be among that single category's
            // visibleIds, not merely contained in it.
            List<CosmeticCategory> giveGroups = groups(action, args[2]);
            validate(giveGroups, args[3]);
            if (giveGroups.size() != 1 || !giveGroups.get(0).visibleIds().contains(args[3])) {
                throw new CommandException("Give needs one category and a visible ID");
            }
            // The count is 1 unless a fifth argument is given, which is read with the bounds 1 and
            // 64.
            int count = args.length == 5 ? func_175764_a(args[4], 1, 64) : 1;
            for (EntityPlayerMP giveTarget : func_193513_a(server, sender, args[1])) {
                // A fresh stack is built for each target because the inventory call below may
                // change it; an empty result means stack found no registered item for the key.
                ItemStack stack = CosmeticItems.stack(giveGroups.get(0).key(args[3]));
                if (stack.func_190926_b()) {
                    throw new CommandException("No item exists for this cosmetic");
                }
                stack.func_190920_e(count);
                // When the inventory call returns false, or leaves the stack non-empty, whatever
                // remains is passed to the fallback call on the player.
                if (!giveTarget.field_71071_by.func_70441_a(stack) || !stack.func_190926_b()) {
                    giveTarget.func_71019_a(stack, false);
                }
                giveTarget.field_71069_bz.func_75142_b();
            }
        } else if ("hair".equals(action)) {
            // The hair id must appear in CustomizationCatalog.HAIR; unlike the list form, none is
            // accepted here.
            if (args.length != 3 || !CustomizationCatalog.HAIR.contains(args[2])) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            for (EntityPlayerMP player : func_193513_a(server, sender, args[1])) {
                // The order matters for each player: set the hair, run sanitize against that
                // player's denied set, advance the appearance revision, then save and force a
                // sync, so the stored and sent data agree.
                CustomizationData data = ServerState.data(player);
                data.setHairId(args[2]);
                CosmeticAccessRules.sanitize(data, ServerState.denied(player));
                data.advanceAppearanceRevision();
                ServerState.save(player, data);
                ServerState.syncForced(player);
            }
        } else if ("lock".equals(action) || "unlock".equals(action)
                || "disable".equals(action)) {
            boolean lock = "lock".equals(action);
            // lock on and lock off write betterCharacterCosmeticUnlocks as true or false in every
            // world of the server instead of editing policy. They must be the only argument.
            if (lock && ("on".equals(args[1]) || "off".equals(args[1]))) {
                if (args.length != 2) {
                    throw new WrongUsageException(func_71518_a(sender), new Object[0]);
                }
                for (WorldServer world : server.field_71305_c) {
                    world.func_82736_K().func_82764_b(
                            "betterCharacterCosmeticUnlocks",
                            Boolean.toString("on".equals(args[1])));
                }
            } else if (!"disable".equals(action) && "player".equals(args[1])) {
                if (args.length != 5) {
                    throw new WrongUsageException(func_71518_a(sender), new Object[0]);
                }
                List<CosmeticCategory> personalGroups = groups(action, args[3]);
                validate(personalGroups, args[4]);
                for (EntityPlayerMP player : func_193513_a(server, sender, args[2])) {
                    Set<String> owned = ServerState.owned(player);
                    for (CosmeticCategory category : personalGroups) {
                        // all walks category.ids() rather than visibleIds(); a single id becomes a
                        // one-element list.
                        for (String id : "all".equals(args[4])
                                ? category.ids() : Collections.singletonList(args[4])) {
                            // Locking removes the key from the owned set and also records a
                            // personal lock. Unlocking only adds ownership and does not clear a
                            // personal lock here.
                            if (lock) {
                                owned.remove(category.key(id));
                                ServerState.lockPersonally(player, category.key(id));
                            } else {
                                owned.add(category.key(id));
                            }
                        }
                    }
                    // The edited set is written back once per player, after every resolved
                    // category has been processed.
                    ServerState.owned(player, owned);
                }
            } else {
                // Global form: a category plus an optional id that defaults to all. It maps lock
                // to LOCKED, disable to DISABLED and unlock to OPEN, and applies that mode to each
                // resolved category.
                if (args.length > 3) {
                    throw new WrongUsageException(func_71518_a(sender), new Object[0]);
                }
                List<CosmeticCategory> changedGroups = groups(action, args[1]);
                String id = args.length == 3 ? args[2] : "all";
                validate(changedGroups, id);
                CosmeticAccessRules.Mode mode = lock ? CosmeticAccessRules.Mode.LOCKED
                        : "disable".equals(action)
                        ? CosmeticAccessRules.Mode.DISABLED : CosmeticAccessRules.Mode.OPEN;
                for (CosmeticCategory category : changedGroups) {
                    ServerState.policy(server.func_71218_a(0))
                            .rules.set(category, id, mode);
                }
            }
            // Reached by the on/off toggle, the per-player form and the global form alike.
            ServerState.policyChanged(server.func_71218_a(0));
        } else {
            throw new WrongUsageException(func_71518_a(sender), new Object[0]);
        }
        sender.func_145747_a(new TextComponentString("Better Character: OK"));
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
            String[] args, BlockPos pos) {
        // The first argument completes to the action names; later positions depend on the action.
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"help", "hair", "lock", "unlock",
                "disable", "colorpicker", "force", "limbremoval", "list", "give", "status"});
        }
        String action = args[0];
        if ("limbremoval".equals(action)) {
            return args.length == 2 ? func_71530_a(args, new String[]{"allow", "deny"})
                    : Collections.emptyList();
        }
        if ("force".equals(action)) {
            return args.length == 2 ? func_71530_a(args, new String[]{"on", "off"})
                    : Collections.emptyList();
        }
        if ("colorpicker".equals(action)) {
            return args.length == 2 ? func_71530_a(args, new String[]{
                        "body", "hair", "eyes", "clothes", "accessories", "all"
                    }) : args.length == 3 ? func_71530_a(args, new String[]{"on", "off"})
                    : Collections.emptyList();
        }
        // groupIndex is the position of the category argument: 3 after lock|unlock player
        // <players>, 2 after give <players>, otherwise 1. For give <players> <partial>,
        // args.length is 3 = groupIndex+1, so category names are offered.
        boolean playerMode = ("lock".equals(action) || "unlock".equals(action))
                && "player".equals(args[1]);
        int groupIndex = playerMode ? 3 : "give".equals(action) ? 2 : 1;
        // Player names are offered right after hair, give and status, and after player in the
        // per-player lock and unlock form.
        if (("hair".equals(action) || "give".equals(action) || "status".equals(action))
                && args.length == 2 || playerMode && args.length == 3) {
            return func_71530_a(args, server.func_71213_z());
        }
        if ("hair".equals(action)) {
            return args.length == 3 ? func_175762_a(args, CustomizationCatalog.HAIR)
                    : Collections.emptyList();
        }
        if ("status".equals(action)) {
            return Collections.emptyList();
        }
        // Category slot: start from GROUPS, drop marks for lock, add lock's on/off/player keywords
        // and unlock's player only in the first slot, and add hair for list.
        if (args.length == groupIndex + 1) {
            List<String> options = new ArrayList<String>(Arrays.asList(GROUPS));
            if ("lock".equals(action)) {
                options.remove("marks");
            }
            if (groupIndex == 1 && "lock".equals(action)) {
                options.addAll(Arrays.asList("on", "off", "player"));
            }
            if (groupIndex == 1 && "unlock".equals(action)) {
                options.add("player");
            }
            if ("list".equals(action)) {
                options.add("hair");
            }
            return func_175762_a(args, options);
        }
        // ID slot, never used by list: all comes first except for give, then the visible IDs of
        // every category the name resolves to. A name resolving to no category yields only all, or
        // nothing for give.
        if (!"list".equals(action) && args.length == groupIndex + 2) {
            List<String> ids = new ArrayList<String>();
            if (!"give".equals(action)) {
                ids.add("all");
            }
            for (CosmeticCategory category : groups(action, args[groupIndex])) {
                ids.addAll(category.visibleIds());
            }
            return func_175762_a(args, ids);
        }
        return Collections.emptyList();
    }
}
