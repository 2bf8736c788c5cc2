// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    protected final String usageMessage;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    // Without an own completion, the last word completes to online player names.
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    // A command belongs to at most one map at a time.
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != map) return false;
        commandMap = null;
        return true;
    }
}
