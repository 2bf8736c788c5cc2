/*
 * Plugin entry point that wires together configuration, language, kits, commands and GUIs.
 * onEnable migrates the data folder and upgrades and loads config.yml. It then sets the shared
 * active configuration and language in GuiConfig and Lang, builds the services and registers
 * listeners and commands, and disables the plugin if any of these phases fails.
 * reloadPluginSettings loads everything into new objects and swaps them into the live state only
 * at the end. onDisable tears down whichever services were created and clears the shared state.
 */
package pl.FENBEZO.STORMKITS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class STORMKITS extends JavaPlugin {
    private KitRepository kitRepository;
    private KitClaimStore kitDataStore;
    private ItemClaimer itemClaimer;
    private KitMenuListener kitManager;
    private MessageSender messageSender;
    private CollectionGui collectionGui;
    private SignInputListener signSearchHandler;
    private CommandRegistrar commandRegistrar;
    private boolean enabled;

    @Override
    public void onEnable() {
        // Start time for the startup duration passed to PluginLifecycleLog.
        long startedAt = System.currentTimeMillis();
        // Migration must precede config/lang access; a copy failure is fatal.
        try {
            LegacyDataMigrator.migrateLegacyFolder(getDataFolder().toPath());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Nie mo\u017cna przenie\u015b\u0107 danych ze starego folderu pluginu.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // saveDefaultConfig writes the bundled config.yml only when the file is absent.
        saveDefaultConfig();

        try {
            Path configPath = getDataFolder().toPath().resolve("config.yml");
            // Back up the old config before the message-system migration rewrites it.
            if (getConfig().getInt("configuration-version", 0) < 5 && Files.exists(configPath)) {
                // The random UUID keeps every backup name distinct, because Files.copy without
                // options fails when the target already exists.
                Files.copy(configPath, configPath.resolveSibling("config-before-message-system-" + UUID.randomUUID() + ".yml"));
            }
            // The non-short-circuit | makes both upgrades run even when the first one already
            // reports a change.
            boolean migrated = GuiConfig.upgradeConfig(getConfig(), getDataFolder().toPath())
                | GuiConfig.upgradeLegacyKeys(getConfig());
            // The active configuration is first built without kit files, then rebuilt with them
            // once KitRepository has loaded.
            GuiConfig.setActiveConfig(GuiConfig.validateConfig(getConfig(), null));
            kitRepository = new KitRepository(getDataFolder().toPath());
            kitRepository.load();
            GuiConfig.setActiveConfig(GuiConfig.validateConfig(getConfig(), kitRepository));
            // Only a migrated config is written here; the unconditional write below saves the
            // removal of the message keys.
            if (migrated) writeConfig(getConfig());
            // The old messages section is passed only while language-files-migrated is unset, so
            // its content moves into the language files once; message-delivery is always passed.
            Lang.setCurrent(Lang.migrate(getDataFolder().toPath(), getConfig().getString("general.language", "POL"),
                getConfig().getBoolean("language-files-migrated") ? null : getConfig().getConfigurationSection("messages"),
                getConfig().getConfigurationSection("message-delivery")));
            // Message settings now live in the language files, so these keys are dropped and the
            // marker is set before the file is rewritten.
            getConfig().set("language-files-migrated", true);
            getConfig().set("messages", null);
            getConfig().set("message-delivery", null);
            getConfig().set("message-style-version", null);
            writeConfig(getConfig());
        } catch (Exception e) {
            // Any failure while loading config, language or kits disables the plugin and skips the
            // rest, so the later services stay null for onDisable.
            getLogger().log(Level.SEVERE, "Nie mo\u017cna wczyta\u0107 konfiguracji, j\u0119zyka lub zestaw\u00f3w.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        messageSender = new MessageSender(this);
        signSearchHandler = new SignInputListener(this);
        getServer().getPluginManager().registerEvents(signSearchHandler, this);

        // Construct services only once the configuration has loaded successfully.
        kitDataStore = new KitClaimStore(getDataFolder().toPath());
        itemClaimer = new ItemClaimer(this, kitDataStore);
        kitManager = new KitMenuListener(this, kitRepository, itemClaimer, kitDataStore);
        collectionGui = new CollectionGui(this);
        getServer().getPluginManager().registerEvents(kitManager, this);
        getServer().getPluginManager().registerEvents(collectionGui, this);

        KitCommand kitCommand = new KitCommand(this, kitRepository, kitDataStore, itemClaimer, kitManager);
        // getCommand returns null when plugin.yml does not declare the command, and enabling then
        // fails here.
        Objects.requireNonNull(getCommand("stormcode-kits")).setExecutor(kitCommand);
        Objects.requireNonNull(getCommand("stormcode-kits")).setTabCompleter(kitCommand);
        // parseKitCommands throws on an invalid kit-commands list, and the constructor throws when
        // the server command map cannot be reached; either case disables the plugin.
        try {
            (commandRegistrar = new CommandRegistrar(this, kitManager))
                .register(CommandRegistrar.parseKitCommands(getConfig()));
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Nie mo\u017cna zarejestrowa\u0107 komend menu zestaw\u00f3w.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        UpdateListener updateListener = new UpdateListener(this);
        getServer().getPluginManager().registerEvents(updateListener, this);
        updateListener.scheduleChecks();

        // Runs registration again on the first tick. register returns early while the same aliases
        // still point at the menu command, so this only rebinds labels taken over during startup.
        getServer().getScheduler().runTask(this, () ->
            commandRegistrar.register(CommandRegistrar.parseKitCommands(getConfig())));
        // Marks a completed start, so onDisable logs a shutdown only after a successful enable.
        enabled = true;
        PluginLifecycleLog.logStartup(getDescription().getVersion(), System.currentTimeMillis() - startedAt);
    }

    @Override
    public void onDisable() {
        // These references are absent when enabling aborted before the
        // corresponding phase was reached.
        if (commandRegistrar != null) {
            try { commandRegistrar.unregister(); } catch (RuntimeException e) {
                getLogger().log(Level.WARNING,
                    "Nie mo\u017cna od\u015bwie\u017cy\u0107 listy komend po wy\u0142\u0105czeniu pluginu.", e);
            }
        }
        if (signSearchHandler != null) signSearchHandler.cancelAll();
        if (kitManager != null) kitManager.shutdown();
        if (collectionGui != null) collectionGui.closeAll();
        // Release cached configuration and language state.
        GuiConfig.setActiveConfig(null);
        Lang.setCurrent(null);
        // Resetting the flag means a repeated onDisable logs nothing.
        if (enabled) {
            enabled = false;
            PluginLifecycleLog.logShutdown();
        }
    }

    public MessageSender messages() { return messageSender; }

    /** Reloads config.yml, the language files and the kits, applying them only if all load. */
    public void reloadPluginSettings() throws Exception {
        // Reloading is refused while reward editors are open.
        if (kitManager.hasEditorOpen()) throw Lang.error("errors.reward-editors-open");
        // config.yml is read into a separate configuration, so a parse error leaves the live
        // config untouched.
        YamlConfiguration pending = new YamlConfiguration();
        pending.load(new File(getDataFolder(), "config.yml"));
        // Captured before upgradeLayout can raise the version, so the backup decision reflects the
        // file as it stood on disk.
        boolean migrationBackupRequired = pending.getInt("configuration-version", 0) < 5;
        boolean migrated = GuiConfig.upgradeConfig(pending, getDataFolder().toPath())
            | GuiConfig.upgradeLegacyKeys(pending);
        KitRepository newKitRepository = new KitRepository(getDataFolder().toPath());
        // Kits load into a new KitRepository; the live instance is refilled only at the end.
        newKitRepository.loadFile(false);
        YamlConfiguration newConfig = GuiConfig.validateConfig(pending, newKitRepository);
        // An invalid command list throws here, before anything has been written.
        List<String> newCommands = CommandRegistrar.parseKitCommands(pending);
        // A backup is made only when a migration changed the config and the file was older than
        // version 5.
        if (migrated) {
            Path configPath = getDataFolder().toPath().resolve("config.yml");
            if (migrationBackupRequired) Files.copy(configPath,
                configPath.resolveSibling("config-before-message-system-" + UUID.randomUUID() + ".yml"));
            writeConfig(pending);
        }
        Lang.Language newMessages = Lang.migrate(getDataFolder().toPath(), pending.getString("general.language", "POL"),
            pending.getBoolean("language-files-migrated") ? null : pending.getConfigurationSection("messages"),
            pending.getConfigurationSection("message-delivery"));
        // Passing true to contains ignores defaults, so only keys actually present in the file
        // count.
        boolean oldLayout = List.of("messages", "message-delivery", "message-style-version")
            .stream().anyMatch(path -> pending.contains(path, true));
        for (String path : List.of("messages", "message-delivery", "message-style-version")) pending.set(path, null);
        pending.set("language-files-migrated", true);
        // The file is rewritten only when something changed; otherwise it stays byte for byte as
        // it was.
        if (migrated || oldLayout) writeConfig(pending);
        // register rolls back to the previous aliases on failure, so a throw here leaves the old
        // menu commands active.
        if (commandRegistrar != null) commandRegistrar.register(newCommands);
        signSearchHandler.cancelAll();
        kitManager.clearSessions();
        // Live state is replaced only after migration and refresh succeed.
        getConfig().loadFromString(pending.saveToString());
        GuiConfig.setActiveConfig(newConfig);
        Lang.setCurrent(newMessages);
        // The existing KitRepository maps are refilled in place because the same instance was handed to
        // KitMenuListener and KitCommand at startup, so they see the new kits without being rebuilt.
        kitRepository.kits.clear();
        kitRepository.kits.putAll(newKitRepository.kits);
        kitRepository.decorations.clear();
        kitRepository.decorations.putAll(newKitRepository.decorations);
    }

    /**
     * Rebuilds config.yml with configuration-version, language-files-migrated and general first
     * and the other root keys after them in their current order; the LinkedHashSet drops the
     * repeated ones.
     */
    private void writeConfig(FileConfiguration current) throws IOException {
        YamlConfiguration normalized = new YamlConfiguration();
        Set<String> rootKeys = new LinkedHashSet<>(
            List.of("configuration-version", "language-files-migrated", "general"));
        rootKeys.addAll(current.getKeys(false));
        YamlConfiguration canonical = GuiConfig.loadBundledConfig();
        for (String key : rootKeys) {
            if (!current.contains(key)) continue;
            // Sections are copied path by path with nested sections created explicitly, so empty
            // sections survive and every path keeps its comments.
            if (current.isConfigurationSection(key)) {
                normalized.createSection(key);
                for (String child : current.getConfigurationSection(key).getKeys(true)) {
                    String path = key + "." + child;
                    if (current.isConfigurationSection(path)) normalized.createSection(path);
                    else normalized.set(path, current.get(path));
                    normalized.setComments(path, current.getComments(path));
                }
            } else {
                normalized.set(key, current.get(key));
            }
            // The leading keys take their comments from the bundled default config.
            normalized.setComments(key, List.of(
                "configuration-version", "language-files-migrated", "general").contains(key)
                ? canonical.getComments(key) : current.getComments(key));
        }
        // The file header always comes from the bundled default configuration.
        normalized.options().setHeader(canonical.options().getHeader());
        FileUtil.write(getDataFolder().toPath().resolve("config.yml"), normalized.saveToString());
    }

    public CollectionGui lootGui() { return collectionGui; }

    public SignInputListener signSearch() { return signSearchHandler; }

    public void message(Player player, String path, Kit definition, long remaining) {
        messageSender.sendTimedMessage(player, path, definition, remaining);
    }
}
