// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {
    private static final Random RANDOM = new Random();

    public int func_82362_a() {
        return 4;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos pos) {
        return Collections.emptyList();
    }

    public static int func_180528_a(String input, int min) throws CommandException {
        return func_175764_a(input, min, Integer.MAX_VALUE);
    }

    public static int func_175764_a(String input, int min, int max) throws CommandException {
        int value;
        try {
            value = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            // The game throws NumberInvalidException with a text key, where this throws a plain
            // CommandException with English text.
            throw new CommandException("'" + input + "' is not a valid number");
        }
        if (value < min)
            throw new CommandException("The number you have entered (" + value + ") is too small, it must be at least " + min);
        if (value > max)
            throw new CommandException("The number you have entered (" + value + ") is too big, it must be at most " + max);
        return value;
    }

    /** A player name, or a selector: @a every player, @p the nearest, @r a random one, @s the sender. */
    public static List<EntityPlayerMP> func_193513_a(MinecraftServer server, ICommandSender sender, String target)
            throws CommandException {
        List<EntityPlayerMP> online = server.func_184103_al().func_181057_v();
        Entity self = sender.func_174793_f();
        List<EntityPlayerMP> found = new ArrayList<>();
        // Selector arguments in brackets, such as @a[r=5], find nobody here, where the game
        // filters players by them.
        if ("@a".equals(target))
            found.addAll(online);
        else if ("@s".equals(target) || "@p".equals(target)) {
            // @p gives the sender when it is a player, and otherwise the first player online,
            // where the game takes the player nearest the sender.
            if (self instanceof EntityPlayerMP player)
                found.add(player);
            else if ("@p".equals(target) && !online.isEmpty())
                found.add(online.get(0));
        } else if ("@r".equals(target)) {
            if (!online.isEmpty())
                found.add(online.get(RANDOM.nextInt(online.size())));
        } else if (!target.startsWith("@")) {
            for (EntityPlayerMP player : online)
                if (player.func_70005_c_().equalsIgnoreCase(target))
                    found.add(player);
        }
        if (found.isEmpty())
            throw new CommandException("That player cannot be found");
        return found;
    }

    /** The options starting with the last argument, ignoring case. */
    public static List<String> func_71530_a(String[] args, String... options) {
        return func_175762_a(args, Arrays.asList(options));
    }

    public static List<String> func_175762_a(String[] args, Collection<?> options) {
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matching = new ArrayList<>();
        for (Object option : options)
            if (option.toString().toLowerCase(Locale.ROOT).startsWith(last))
                matching.add(option.toString());
        return matching;
    }
}
