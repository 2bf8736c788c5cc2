/*
 * Shows a player a chest view holding copies of their rewards, lets only that player take items
 * out, and refills the view from a queue as it empties. openCollection builds a CollectionHolder,
 * which holds the view, the queue of remaining items and its own closed flag. After each permitted
 * click, the click handler schedules a refill for the next tick. The drag handler blocks drags
 * into the view, and closing the view drops whatever is left. closeAll stops further refills and
 * closes every open collection view.
 */
package pl.FENBEZO.STORMKITS;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class CollectionMenuListener implements Listener {
    private final STORMKITS plugin;
    /**
     * Set by closeAll; once true, clicks no longer schedule refills for any holder.
     */
    private boolean closed;

    public CollectionMenuListener(STORMKITS plugin) {
        this.plugin = plugin;
    }

    /**
     * Rounds the item count up to whole rows of 9 and keeps it between one and six rows, e.g. 10
     * items give (18/9)*9 = 18, 0 give 9 and 60 give 63, capped to 54.
     */
    public static int clampRows(int items) {
        return Math.max(9, Math.min(54, ((items + 8) / 9) * 9));
    }

    public void openCollection(Player player, List<ItemStack> rewards) {
        CollectionHolder holder = new CollectionHolder(player.getUniqueId(), rewards);
        // With auto-rows the size follows the reward count; only the first guiSize items are shown
        // and the rest wait in the queue.
        int guiSize = GuiConfig.getBoolean("gui.collection.auto-rows")
                ? clampRows(rewards.size()) : GuiConfig.getGuiSize("collection");
        holder.inventory = Bukkit.createInventory(holder, guiSize, TextUtil.colorize(GuiConfig.getText("gui.collection.title")));
        // fillInventory reads holder.inventory, so it can only run after the assignment above.
        holder.fillInventory();
        player.openInventory(holder.inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof CollectionHolder holder)) {
            return;
        }
        boolean owner = holder.owner.equals(event.getWhoClicked().getUniqueId());
        // Raw slots below the top size belong to the collection view; higher ones are the player's
        // own inventory, and negative ones lie outside the window.
        boolean topInventory = event.getRawSlot() >= 0 && event.getRawSlot() < holder.inventory.getSize();
        boolean allowed;
        if (topInventory) {
            // In the view only taking or dropping items is allowed, so nothing can be placed into
            // it.
            allowed = switch (event.getAction()) {
                case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME, MOVE_TO_OTHER_INVENTORY, DROP_ALL_SLOT,
                        DROP_ONE_SLOT, NOTHING -> true;
                default -> false;
            };
        } else {
            // From the player's own inventory, shift-clicking into the view, gathering matching
            // stacks to the cursor (which also draws from the view) and cloning stacks are
            // blocked.
            allowed = event.getAction() != InventoryAction.MOVE_TO_OTHER_INVENTORY
                    && event.getAction() != InventoryAction.COLLECT_TO_CURSOR
                    && event.getAction() != InventoryAction.CLONE_STACK;
        }
        if (!owner || holder.closed || !allowed) {
            event.setCancelled(true);
        } else if (!closed && !event.isCancelled()) {
            // Refill the view with the next rewards once the player has emptied it
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The task runs a tick later, after the click has changed the slots, and rechecks
                // closed because the view may have been closed in between.
                if (!holder.closed && holder.inventory.isEmpty() && !holder.pending.isEmpty()) {
                    holder.fillInventory();
                }
            });
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Cancels when anyone but the owner drags, or when any dragged slot lies in the view.
        if (event.getInventory().getHolder() instanceof CollectionHolder holder
                && (!holder.owner.equals(event.getWhoClicked().getUniqueId())
                || event.getRawSlots().stream().anyMatch(slot -> slot < holder.inventory.getSize()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof CollectionHolder holder) {
            // Items still in the view or the queue are dropped, not handed out; the flag also
            // stops a refill task that is already scheduled.
            holder.closed = true;
            holder.pending.clear();
            holder.inventory.clear();
        }
    }

    public void closeAll() {
        closed = true;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // closeInventory fires the close event, which clears each holder as above.
            if (CompatUtil.getOpenGui(player).getHolder() instanceof CollectionHolder) {
                player.closeInventory();
            }
        }
    }

    private static final class CollectionHolder implements InventoryHolder {
        final UUID owner;
        final Deque<ItemStack> pending;
        Inventory inventory;
        boolean closed;

        CollectionHolder(UUID owner, List<ItemStack> rewards) {
            this.owner = owner;
            // The queue holds clones, so taking or changing items in the view leaves the caller's
            // ItemStacks untouched.
            pending = new ArrayDeque<>(rewards.stream().map(ItemStack::clone).toList());
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        void fillInventory() {
            // Puts queued items into slots from 0 upward until the view or the queue runs out;
            // both callers run it on an empty view, so no item is overwritten.
            for (int slot = 0; slot < inventory.getSize() && !pending.isEmpty(); slot++) {
                inventory.setItem(slot, pending.removeFirst());
            }
        }
    }
}
