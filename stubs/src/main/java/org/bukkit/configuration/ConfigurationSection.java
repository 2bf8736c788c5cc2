// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Values under '.'-separated paths, kept in insertion order, with comment lines per key. get(path)
 * and the typed getters without a default fall back to the root's defaults; those with a default
 * and contains(path, true) do not.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The section holding the last key of path, or null when it is absent and create is false. */
    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection section = this;
        // Paths always split on '.', while Bukkit takes the separator from the root's options.
        for (int dot; (dot = path.indexOf('.')) >= 0; path = path.substring(dot + 1)) {
            String key = path.substring(0, dot);
            Object next = section.map.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (!create) return null;
                section.map.put(key, next = new ConfigurationSection(section, key));
            }
            section = (ConfigurationSection) next;
        }
        return section;
    }

    private static String key(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    protected void clear() {
        map.clear();
        comments.clear();
    }

    public Object get(String path) {
        Object value = get(path, null);
        return value != null || root.defaults == null ? value
            : root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    /**
     * An empty path looks up the key "" here, while Bukkit returns the section itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = holder(path, false);
        Object value = section == null ? null : section.map.get(key(path));
        return value == null ? def : value;
    }

    /** A null value removes the key and its comments; a Map becomes a section. */
    public void set(String path, Object value) {
        ConfigurationSection section = holder(path, value != null);
        if (section == null) return;
        String key = key(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection created = section.createSection(key);
            values.forEach((k, v) -> created.set(String.valueOf(k), v));
        } else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = holder(path, true);
        ConfigurationSection created = new ConfigurationSection(section, key(path));
        section.map.put(key(path), created);
        return created;
    }

    /** Keys in insertion order; deep adds every nested path (sections too) after its parent. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section)
                for (String child : section.getKeys(true)) keys.add(key + "." + child);
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /**
     * Lists, sections and other objects give the default or null here, while Bukkit's getString
     * returns their toString.
     */
    private static String text(Object value, String def) {
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : def;
    }

    public String getString(String path) {
        return text(get(path), null);
    }

    public String getString(String path, String def) {
        return text(get(path, null), def);
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0;
    }

    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    /** Strings, numbers and booleans of the list as text; other entries are skipped. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object value : list) {
            String text = text(value, null);
            if (text != null) result.add(text);
        }
        return result;
    }

    /** Numbers and numeric strings of the list; other entries are skipped. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object value : list) {
            // Numeric strings longer than nine digits are skipped here even when they fit an int,
            // while Bukkit parses them with Integer.valueOf and skips only the failures.
            if (value instanceof Number number) result.add(number.intValue());
            else if (value instanceof String text && text.trim().matches("[-+]?[0-9]{1,9}")) result.add(Integer.valueOf(text.trim()));
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Comment lines above the key, without '# '; null is a blank line. Empty when absent. */
    public List<String> getComments(String path) {
        ConfigurationSection section = holder(path, false);
        return section == null ? List.of() : section.comments.getOrDefault(key(path), List.of());
    }

    /** Ignored when the path holds no value of its own. */
    public void setComments(String path, List<String> lines) {
        ConfigurationSection section = holder(path, false);
        if (section != null && section.map.containsKey(key(path)))
            section.comments.put(key(path), lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines)));
    }
}
