// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;

/** The server's commands by name: runs a chat line and answers its tab completions. */
public class CommandHandler {
    private final Map<String, ICommand> commands = new HashMap<>();

    public ICommand registerCommand(ICommand command) {
        commands.put(command.func_71517_b(), command);
        return command;
    }

    /** Answers 1 when the command ran, 0 when it failed (the sender is told why). */
    public int executeCommand(ICommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split(" ");
        ICommand command = commands.get(words[0]);
        if (command == null) {
            // Plain uncoloured text here; Minecraft sends a red translated message.
            sender.func_145747_a(new TextComponentString("Unknown command. Try /help for a list of commands"));
            return 0;
        }
        if (!command.func_184882_a(sender.func_184102_h(), sender)) {
            sender.func_145747_a(new TextComponentString("You do not have permission to use this command."));
            return 0;
        }
        // Other exceptions escape here; Minecraft 1.12.2 reports them to the sender as a generic
        // command error.
        try {
            command.func_184881_a(sender.func_184102_h(), sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (WrongUsageException e) {
            sender.func_145747_a(new TextComponentString("Usage: "
                    + new TextComponentTranslation(e.getMessage(), e.getErrorObjects()).func_150260_c()));
        } catch (CommandException e) {
            sender.func_145747_a(new TextComponentTranslation(e.getMessage(), e.getErrorObjects()));
        }
        return 0;
    }

    /** Completions for the last word of a partly typed line; the command names for the first. */
    public List<String> getTabCompletions(ICommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        if (words.length == 1)
            return CommandBase.func_175762_a(words, commands.keySet().stream()
                    .filter(name -> commands.get(name).func_184882_a(sender.func_184102_h(), sender)).sorted().toList());
        ICommand command = commands.get(words[0]);
        if (command == null || !command.func_184882_a(sender.func_184102_h(), sender))
            return List.of();
        return command.func_184883_a(sender.func_184102_h(), sender, Arrays.copyOfRange(words, 1, words.length), null);
    }
}
