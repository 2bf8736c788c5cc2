// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit;

import java.util.Objects;

public final class NamespacedKey {
    private static final String NAMESPACE = "[a-z0-9._-]+", KEY = "[a-z0-9/._-]+";
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches(NAMESPACE) || !key.matches(KEY))
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "ns:key", or "key" for the minecraft namespace; null when not a valid key. */
    public static NamespacedKey fromString(String value) {
        int colon = value.indexOf(':');
        String namespace = colon < 1 ? "minecraft" : value.substring(0, colon), key = value.substring(colon + 1);
        return namespace.matches(NAMESPACE) && key.matches(KEY) ? new NamespacedKey(namespace, key) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
