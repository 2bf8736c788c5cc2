// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    // Called by the server once, right after it created the plug-in.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        String prefix = "[" + description.getName() + "] ";
        // The prefix is always the plug-in name; Bukkit's plug-in logger uses the prefix from
        // plugin.yml when one is set.
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
    }

    public void onEnable() {}
    public void onDisable() {}

    public final Server getServer() { return server; }
    @Override
    public final PluginDescriptionFile getDescription() { return description; }
    @Override
    public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    @Override
    public final boolean isEnabled() { return enabled; }

    // The server enables and disables through here; the flag changes before onEnable/onDisable run.
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    public PluginCommand getCommand(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(description.getName().toLowerCase(Locale.ROOT) + ":" + label);
        if (command == null) command = server.getPluginCommand(label);
        return command != null && command.getPlugin() == this ? command : null;
    }

    // config.yml from the data folder, with the jar's config.yml as its defaults.
    public FileConfiguration getConfig() {
        if (config != null) return config;
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            // If this load throws, the catch below skips setting the defaults; Bukkit logs the
            // failed file and still applies the jar's config.yml as defaults.
            if (file.isFile()) config.load(file);
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                if (in != null) {
                    YamlConfiguration defaults = new YamlConfiguration();
                    defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    config.setDefaults(defaults);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }
}
