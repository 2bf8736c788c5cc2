// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.command;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    // Plain labels go to the first command that claims them; "prefix:label" always resolves.
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean named = false;
        for (String label : concat(command.getName(), command.getAliases())) {
            label = label.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + label, command);
            Command old = knownCommands.putIfAbsent(label, command);
            if (label.equals(command.getName().toLowerCase(Locale.ROOT))) named = old == null;
        }
        command.register(this);
        return named;
    }

    private static List<String> concat(String name, List<String> aliases) {
        List<String> all = new java.util.ArrayList<>(aliases);
        all.add(0, name);
        return all;
    }

    @Override
    public Command getCommand(String label) { return knownCommands.get(label.toLowerCase(Locale.ROOT)); }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) return false;
        // Errors are logged and reported to the sender here, while Bukkit's map rethrows them
        // wrapped in a CommandException.
        try {
            command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | LinkageError e) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // Completes the label while no space was typed, then asks the command for its arguments.
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        // Label completion here does not filter by the sender's permission, unlike Bukkit.
        if (words.length == 1)
            return knownCommands.keySet().stream().filter(label -> label.startsWith(words[0].toLowerCase(Locale.ROOT))).sorted().toList();
        Command command = getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }
}
