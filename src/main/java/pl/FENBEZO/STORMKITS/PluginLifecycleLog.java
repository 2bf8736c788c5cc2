/*
 * Each method sends one fixed Polish message, prefixed with [STORMKITS] and filled with its
 * arguments, at info level to the Bukkit server logger. The class keeps no state and cannot be
 * instantiated.
 */
package pl.FENBEZO.STORMKITS;

import org.bukkit.Bukkit;

/** Writes the plugin's start, stop and update events to the server log. */
public final class PluginLifecycleLog {
    private PluginLifecycleLog() {
    }

    public static void logStartup(String version, long millis) {
        Bukkit.getLogger().info("[STORMKITS] W\u0142\u0105czono wersj\u0119 " + version + " w " + millis + " ms.");
    }

    public static void logShutdown() {
        Bukkit.getLogger().info("[STORMKITS] Wy\u0142\u0105czono plugin.");
    }

    public static void announceUpdate(String latest, String current, String url) {
        Bukkit.getLogger().info("[STORMKITS] Dost\u0119pna nowa wersja " + latest + " (obecna " + current + "): " + url);
    }
}
