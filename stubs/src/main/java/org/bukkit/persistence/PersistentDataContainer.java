// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.persistence;

import java.util.Map;

import org.bukkit.NamespacedKey;

/** A view over the values its item meta holds; changes reach that meta. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values;

    public PersistentDataContainer(Map<NamespacedKey, Object> values) {
        this.values = values;
    }

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, type.type().cast(value));
    }

    /** null when absent; a value of another type throws ClassCastException. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return type.type().cast(values.get(key));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
