// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// Reads plugin.yml: name, version, main, commands and permissions.
@SuppressWarnings("unchecked")
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        yaml = new Yaml().load(in);
        for (String key : new String[] {"name", "version", "main"})
            if (!(yaml.get(key) instanceof String)) throw new IllegalArgumentException("plugin.yml lacks '" + key + "'");
    }

    public String getName() { return (String) yaml.get("name"); }
    public String getVersion() { return (String) yaml.get("version"); }
    public String getMain() { return (String) yaml.get("main"); }
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }

    private Map<String, Map<String, Object>> section(String key) {
        Object value = yaml.get(key);
        return value instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }
}
