// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
