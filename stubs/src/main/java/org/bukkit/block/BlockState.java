// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.block;

// A snapshot of a block; update writes it back.
public interface BlockState {
    Block getBlock();
    int getX();
    int getY();
    int getZ();
    boolean update(boolean force, boolean applyPhysics);
}
