/*
 * Registers one command, under names read from config, that opens a player's kit menu, and can
 * swap those names while the server runs. The command map is reached by reflection, and the
 * registry edits its known-command table directly, removing every key that points to its own
 * command. register checks conflicts, replaces the old command and syncs the command list to the
 * server and online players. If any step throws, it rolls back to the old names. registeredCommand
 * and currentCommands change only after a successful sync.
 */
package pl.FENBEZO.STORMKITS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class KitCommandRegistry {
    private static final String PLUGIN_NAME = "stormkits";

    private final STORMKITS plugin;
    private final KitMenuListener menu;
    private final CommandMap commandMap;
    private final Map<String, Command> knownCommands;
    private final Runnable syncAction;
    private MenuCommand registeredCommand;
    /**
     * Names of the command now registered; empty until the first successful register.
     */
    private List<String> currentCommands = List.of();

    public KitCommandRegistry(STORMKITS plugin, KitMenuListener menu) throws ReflectiveOperationException {
        this.plugin = plugin;
        this.menu = menu;
        Server server = plugin.getServer();
        // The command map and its known commands are not exposed by the API, so reflection is used
        commandMap = (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
        Field knownCommands = SimpleCommandMap.class.getDeclaredField("knownCommands");
        knownCommands.setAccessible(true);
        // The map object held by the command map itself, so removals through it change command
        // lookup.
        this.knownCommands = (Map<String, Command>) knownCommands.get(commandMap);
        Method sync = server.getClass().getMethod("syncCommands");
        // Pushes the changed command tree to clients; a reflection failure becomes an
        // IllegalStateException, which register's rollback catches as a RuntimeException.
        syncAction = () -> {
            try {
                sync.invoke(server);
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    player.updateCommands();
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Nie można odświeżyć komend serwera.", ex);
            }
        };
    }

    /**
     * Lets the command map, its known-command table and the sync step be supplied directly instead
     * of found by reflection.
     */
    KitCommandRegistry(STORMKITS plugin, KitMenuListener menu, CommandMap commandMap,
                       Map<String, Command> knownCommands, Runnable syncAction) {
        this.plugin = plugin;
        this.menu = menu;
        this.commandMap = commandMap;
        this.knownCommands = knownCommands;
        this.syncAction = syncAction;
    }

    public static List<String> parseCommands(ConfigurationSection config) {
        List<?> raw = config.getList("general.kit-commands");
        // Between 1 and 16 entries are accepted; a missing or empty list throws.
        if (raw == null || raw.isEmpty() || raw.size() > 16) {
            throw LanguageManager.createException("errors.invalid-menu-commands");
        }
        Set<String> commands = new LinkedHashSet<>();
        for (Object item : raw) {
            if (!(item instanceof String value)) {
                throw LanguageManager.createException("errors.invalid-menu-commands");
            }
            String command = value.trim().toLowerCase(Locale.ROOT);
            // Names are trimmed and lower-cased first, then must start with a letter or digit, be
            // 1 to 32 characters of letters, digits, _ or -, differ from the plugin prefix and not
            // repeat; e.g. " Kits " becomes "kits", while a later "KITS" throws.
            if (!command.matches("[a-z0-9][a-z0-9_-]{0,31}") || command.equals(PLUGIN_NAME) || !commands.add(command)) {
                throw LanguageManager.createException("errors.invalid-menu-commands");
            }
        }
        // Order is kept: the first name becomes the command label and the rest its aliases.
        return List.copyOf(commands);
    }

    public void checkConflicts(List<String> commands) {
        for (String command : commands) {
            // Both the bare name and its "stormkits:" form are checked; keys already pointing to
            // this registry's command are not conflicts, so re-registering the same names passes.
            for (String key : List.of(command, PLUGIN_NAME + ":" + command)) {
                Command existing = knownCommands.get(key);
                if (existing != null && existing != registeredCommand) {
                    throw LanguageManager.createException("errors.command-conflict", "command", command);
                }
            }
        }
    }

    public void register(List<String> commands) {
        // Conflicts are checked before the no-change shortcut, so an unchanged list still throws
        // if another command now holds one of the names.
        checkConflicts(commands);
        if (currentCommands.equals(commands)) {
            return;
        }
        MenuCommand oldCommand = registeredCommand;
        // Snapshot of every key the old command held, so the rollback can put back exactly those
        // keys.
        Map<String, Command> oldEntries = new LinkedHashMap<>();
        knownCommands.forEach((key, command) -> {
            if (command == oldCommand) {
                oldEntries.put(key, command);
            }
        });
        MenuCommand newCommand = new MenuCommand(commands);
        try {
            if (oldCommand != null) {
                // Old keys are removed by identity before registering, so the new command can take
                // the same names.
                knownCommands.entrySet().removeIf(entry -> entry.getValue() == oldCommand);
                oldCommand.unregister(commandMap);
            }
            // A false result means the label could only be registered under its prefixed form,
            // which is treated as a conflict on the first name.
            if (!commandMap.register(PLUGIN_NAME, newCommand)) {
                throw LanguageManager.createException("errors.command-conflict", "command", commands.get(0));
            }
            syncAction.run();
            registeredCommand = newCommand;
            currentCommands = List.copyOf(commands);
        } catch (RuntimeException ex) {
            // Roll back to the previously registered command
            knownCommands.entrySet().removeIf(entry -> entry.getValue() == newCommand);
            newCommand.unregister(commandMap);
            // Puts back the saved keys of the old command before it is marked registered again.
            knownCommands.putAll(oldEntries);
            if (oldCommand != null) {
                oldCommand.register(commandMap);
            }
            // A failure of this second sync is attached to the original exception, so the first
            // cause is the one thrown.
            try {
                syncAction.run();
            } catch (RuntimeException syncError) {
                ex.addSuppressed(syncError);
            }
            throw ex;
        }
    }

    public void unregister() {
        // Does nothing when no command is registered.
        if (registeredCommand == null) {
            return;
        }
        knownCommands.entrySet().removeIf(entry -> entry.getValue() == registeredCommand);
        registeredCommand.unregister(commandMap);
        registeredCommand = null;
        currentCommands = List.of();
        syncAction.run();
    }

    private final class MenuCommand extends Command implements PluginIdentifiableCommand {
        MenuCommand(List<String> commands) {
            super(commands.get(0), "Menu zestawów gracza", "/" + commands.get(0), commands.subList(1, commands.size()));
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] arguments) {
            // Once the plugin is disabled the command does nothing and returns false.
            if (!plugin.isEnabled()) {
                return false;
            }
            if (sender instanceof Player player) {
                menu.openKitsMenu(player);
            } else {
                plugin.messages().sendMessage(sender, "player-only");
            }
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String label, String[] arguments) {
            // No argument suggestions are offered.
            return List.of();
        }
    }
}
