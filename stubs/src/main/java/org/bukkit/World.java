// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
}
