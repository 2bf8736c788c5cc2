/*
 * Registers the configured kit-menu aliases as one live server command and keeps them in step with
 * the config. It reaches the server's command map and its internal label map by reflection. It
 * binds each alias under both a plain and a "stormcode-kits:" label, and it records the commands
 * it pushed aside so they can be put back when its labels are removed. register swaps old aliases
 * for new ones and rolls back on failure. Every change ends with syncCommands, which refreshes the
 * players' command lists.
 */
package pl.FENBEZO.STORMKITS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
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

public final class CommandRegistrar {
    private static final String COMMAND_NAME = "stormcode-kits";
    private final STORMKITS plugin;
    private final KitMenuListener kitManager;
    private final CommandMap commandMap;
    private final Map<String, Command> knownCommands;
    private final Runnable syncCommands;
    private KitMenuCommand activeCommand;
    private List<String> activeNames = List.of();
    private Map<String, Command> displacedCommands = new LinkedHashMap<>();

    public CommandRegistrar(STORMKITS plugin, KitMenuListener kitManager) throws ReflectiveOperationException {
        this.plugin = plugin;
        this.kitManager = kitManager;
        Server server = plugin.getServer();
        // getCommandMap, the knownCommands field and syncCommands are looked up on the running
        // server by reflection; if any is missing, the constructor throws
        // ReflectiveOperationException.
        commandMap = (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
        Field map = SimpleCommandMap.class.getDeclaredField("knownCommands");
        map.setAccessible(true);
        // This is the map the server dispatches commands from, so the puts and removes below take
        // effect at once.
        knownCommands = (Map<String, Command>) map.get(commandMap);
        Method sync = server.getClass().getMethod("syncCommands");
        // Rebuilds the server's command tree and resends it to every online player. Reflection
        // failures become IllegalStateException, a RuntimeException that register's rollback
        // catches.
        syncCommands = () -> {
            try { sync.invoke(server);
                for (Player online : server.getOnlinePlayers()) online.updateCommands();
            }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("Nie mo\u017cna od\u015bwie\u017cy\u0107 komend serwera.", e); }
        };
    }

    /**
     * Takes the command map, label map and sync action directly, without looking them up by
     * reflection.
     */
    CommandRegistrar(STORMKITS plugin, KitMenuListener kitManager, CommandMap commandMap,
        Map<String, Command> knownCommands, Runnable syncCommands) {
        this.plugin = plugin;
        this.kitManager = kitManager;
        this.commandMap = commandMap;
        this.knownCommands = knownCommands;
        this.syncCommands = syncCommands;
    }

    public static List<String> parseKitCommands(ConfigurationSection config) {
        List<?> configured = config.getList("general.kit-commands");
        // The list needs 1 to 16 string entries. Each entry is trimmed and lowercased and must be
        // 1 to 32 characters: a letter or digit first, then letters, digits, _ or -. It must not
        // equal the main command name and must not repeat another entry after normalizing. For
        // example, " Kit " becomes "kit", while ["kit", "KIT"] fails as a duplicate.
        if (configured == null || configured.isEmpty() || configured.size() > 16) {
            throw Lang.error("errors.invalid-menu-commands");
        }
        Set<String> aliases = new LinkedHashSet<>();
        for (Object item : configured) {
            if (!(item instanceof String value)) {
                throw Lang.error("errors.invalid-menu-commands");
            }
            String alias = value.trim().toLowerCase(Locale.ROOT);
            if (!alias.matches("[a-z0-9][a-z0-9_-]{0,31}")
                || alias.equals(COMMAND_NAME)
                || !aliases.add(alias)) {
                throw Lang.error("errors.invalid-menu-commands");
            }
        }
        // Returns an unmodifiable list in configured order; its first entry becomes the command
        // name.
        return List.copyOf(aliases);
    }

    public void register(List<String> aliases) {
        // All work is skipped when the aliases are unchanged and each plain label still maps to
        // the active command; the prefixed labels are not checked.
        if (activeNames.equals(aliases)
            && activeNames.stream().allMatch(alias -> knownCommands.get(alias) == activeCommand)) return;
        KitMenuCommand oldCommand = activeCommand;
        List<String> oldNames = activeNames;
        Map<String, Command> oldDisplaced = displacedCommands;
        // The old command and its labels are removed, and what they displaced is restored, before
        // the new command claims any label.
        if (oldCommand != null) unregisterAliases(oldCommand, oldDisplaced);
        KitMenuCommand newCommand = new KitMenuCommand(aliases);
        Map<String, Command> newDisplaced = new LinkedHashMap<>();
        try {
            // Stage aliases before publication; a failed reload must not change the active menu.
            registerAliases(newCommand, aliases, newDisplaced);
            syncCommands.run();
            activeCommand = newCommand;
            activeNames = List.copyOf(aliases);
            displacedCommands = newDisplaced;
        } catch (RuntimeException e) {
            // The new labels are removed, and the old command and what it displaced are put back.
            // A sync failure during this recovery is attached as suppressed, so the original error
            // is what propagates.
            unregisterAliases(newCommand, newDisplaced);
            if (oldCommand != null) registerAliases(oldCommand, oldNames, oldDisplaced);
            try { syncCommands.run(); } catch (RuntimeException syncFailure) { e.addSuppressed(syncFailure); }
            throw e;
        }
    }

    private void registerAliases(Command command, List<String> aliases, Map<String, Command> displaced) {
        command.register(commandMap);
        // Each alias claims both its plain label and its "stormcode-kits:" label, overwriting
        // whatever held them.
        for (String alias : aliases) for (String label : List.of(alias, COMMAND_NAME + ":" + alias)) {
            Command previous = knownCommands.put(label, command);
            // A replaced command is recorded for later restoring unless it is this same command or
            // belongs to a plugin that is no longer enabled.
            if (previous != null && previous != command
                && (!(previous instanceof PluginIdentifiableCommand identifiable) || identifiable.getPlugin().isEnabled())) {
                displaced.put(label, previous);
            }
        }
    }

    private void unregisterAliases(Command command, Map<String, Command> displaced) {
        List<String> ours = new ArrayList<>();
        // Labels are gathered by identity first and removed in a second pass, so the map is not
        // changed while its entries are being iterated.
        for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
            if (entry.getValue() == command) ours.add(entry.getKey());
        }
        ours.forEach(knownCommands::remove);
        command.unregister(commandMap);
        // Restore displaced commands only where the label is still free.
        displaced.forEach(knownCommands::putIfAbsent);
    }

    public void unregister() {
        // Does nothing when no menu command is registered.
        if (activeCommand == null) return;
        unregisterAliases(activeCommand, displacedCommands);
        activeCommand = null;
        activeNames = List.of();
        displacedCommands = new LinkedHashMap<>();
        // Refresh completion state after the command map has been updated.
        syncCommands.run();
    }

    /**
     * The first alias becomes the command name and usage, and the others become its aliases;
     * parseKitCommands guarantees at least one.
     */
    private final class KitMenuCommand extends Command implements PluginIdentifiableCommand {
        KitMenuCommand(List<String> aliases) {
            super(aliases.get(0), "Menu zestaw\u00f3w gracza", "/" + aliases.get(0),
                aliases.subList(1, aliases.size()));
        }

        @Override
        public Plugin getPlugin() { return plugin; }

        @Override
        public boolean execute(CommandSender sender, String alias, String[] args) {
            // Ignore the command once the plugin is disabled.
            if (!plugin.isEnabled()) return false;
            if (sender instanceof Player player) kitManager.openKitsMenu(player);
            else plugin.messages().sendMessage(sender, "player-only");
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // An empty list offers no argument suggestions.
            return List.of();
        }
    }
}
