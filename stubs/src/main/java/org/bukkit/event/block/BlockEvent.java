// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

// All block events the plug-in handles can be cancelled.
public abstract class BlockEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    protected BlockEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
