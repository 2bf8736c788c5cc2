// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public final class Registry<T extends Keyed> implements Iterable<T> {
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment.values());
    private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

    private Registry(T[] values) {
        for (T value : values)
            byKey.put(value.getKey(), value);
    }

    public T get(NamespacedKey key) {
        return byKey.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byKey.values()).iterator();
    }
}
