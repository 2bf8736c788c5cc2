// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String label);
    boolean dispatch(CommandSender sender, String commandLine);
}
