// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin plugin;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, String permission, Plugin plugin) {
        super(name, description, usage, aliases);
        this.permission = permission;
        this.plugin = plugin;
    }

    @Override
    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin gets this message and true here, while Bukkit throws a
        // CommandException with the same text.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getDescription().getName() + " - plugin is disabled.");
            return true;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // With no executor set this returns false; Bukkit makes the owning plugin the default
        // executor.
        if (executor == null) return false;
        boolean done = executor.onCommand(sender, this, label, args);
        // A false result shows the usage from plugin.yml, as a server does.
        if (!done && usageMessage != null && !usageMessage.isEmpty())
            for (String line : usageMessage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter own ? own : null;
        List<String> result = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return result != null ? result : super.tabComplete(sender, alias, args);
    }
}
