/*
 * Lets one player take items out of a chest-style inventory that is filled batch by batch from a
 * queue. openCollection copies the items into a CollectionHolder, fills the chest from the
 * holder's queue and opens it. The click and drag listeners then limit that chest to its owner and
 * to taking items out. After each allowed click, a next-tick task refills the chest once it has
 * been emptied. Closing the chest discards everything still queued or shown, and closeAll closes
 * every open collection.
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

public final class CollectionGui implements Listener {
    private final STORMKITS plugin;
    private boolean closed;

    public CollectionGui(STORMKITS plugin) { this.plugin = plugin; }

    /**
     * Example: 10 items give (18 / 9) * 9 = 18 slots, 0 items give 0, which is raised to 9, and
     * 100 items give 108, which is capped at 54; the rest wait in the holder's queue.
     */
    public static int inventorySize(int items) {
        // Rounds up to whole rows, from one row up to a double chest.
        return Math.max(9, Math.min(54, ((items + 8) / 9) * 9));
    }

    public void openCollection(Player player, List<ItemStack> items) {
        CollectionHolder holder = new CollectionHolder(player.getUniqueId(), items);
        // With auto-rows off, the size comes from gui.collection.size and not from the
        // item count.
        holder.inventory = Bukkit.createInventory(holder, GuiConfig.getBoolean("gui.collection.auto-rows")
            ? inventorySize(items.size()) : GuiConfig.getGuiSize("collection"),
            TextUtil.colorize(GuiConfig.getText("gui.collection.title")));
        holder.fillInventory();
        player.openInventory(holder.inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only inventories held by a CollectionHolder are handled here; every other inventory
        // passes through untouched.
        if (!(event.getInventory().getHolder() instanceof CollectionHolder holder)) return;
        // Clicks by anyone but the owner, or clicks after the holder was closed, are cancelled.
        if (!holder.owner.equals(event.getWhoClicked().getUniqueId()) || holder.closed) {
            event.setCancelled(true);
            return;
        }

        // Raw slots below the chest size belong to the collection chest, higher ones to the
        // player's own inventory, and negative ones lie outside any slot.
        boolean topInventoryClick = event.getRawSlot() >= 0 && event.getRawSlot() < holder.inventory.getSize();
        // In the chest only taking, shift-moving out and dropping are allowed. In the player's
        // inventory every action is allowed except those that could pull items into the chest.
        boolean allowedAction = topInventoryClick ? switch (event.getAction()) {
            case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME, MOVE_TO_OTHER_INVENTORY,
                DROP_ALL_SLOT, DROP_ONE_SLOT, NOTHING -> true;
            default -> false;
        } : event.getAction() != InventoryAction.MOVE_TO_OTHER_INVENTORY
            && event.getAction() != InventoryAction.COLLECT_TO_CURSOR
            && event.getAction() != InventoryAction.CLONE_STACK;
        if (!allowedAction) {
            event.setCancelled(true);
            return;
        }

        // The click has not taken effect while the event runs, so emptiness is checked a tick
        // later. The listener's closed flag stops new tasks after closeAll, and the holder's flag
        // skips tasks for a chest closed in the meantime.
        if (!closed && !event.isCancelled()) Bukkit.getScheduler().runTask(plugin, () -> {
            if (!holder.closed && holder.inventory.isEmpty() && !holder.pending.isEmpty()) holder.fillInventory();
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof CollectionHolder holder)) return;
        // A drag that touches any chest slot is cancelled, so items can never be placed into the
        // collection.
        if (!holder.owner.equals(event.getWhoClicked().getUniqueId())
            || event.getRawSlots().stream().anyMatch(slot -> slot < holder.inventory.getSize())) event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof CollectionHolder holder) {
            // Setting closed stops any queued refill, and clearing the queue and the chest
            // discards every item the player did not take.
            holder.closed = true;
            holder.pending.clear();
            holder.inventory.clear();
        }
    }

    public void closeAll() {
        // Set before closing, so clicks during shutdown schedule no refill tasks.
        closed = true;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (CompatUtil.getOpenGui(player).getHolder() instanceof CollectionHolder) player.closeInventory();
        }
    }

    /**
     * Acts as the inventory's holder and carries the owner, the queue of items not yet shown, and
     * the closed flag that all three listeners read.
     */
    private static final class CollectionHolder implements InventoryHolder {
        final UUID owner;
        final Deque<ItemStack> pending;
        Inventory inventory;
        boolean closed;

        CollectionHolder(UUID owner, List<ItemStack> items) {
            this.owner = owner;
            // Each stack is cloned, so taking items from the chest never alters the caller's list.
            this.pending = new ArrayDeque<>(items.stream().map(ItemStack::clone).toList());
        }

        @Override
        public Inventory getInventory() { return inventory; }

        void fillInventory() {
            // Fills slots from 0 upward until the chest is full or the queue runs out. With 60
            // queued and 54 slots, 6 stay queued for the next refill.
            for (int slot = 0; slot < inventory.getSize() && !pending.isEmpty(); slot++) {
                inventory.setItem(slot, pending.removeFirst());
            }
        }
    }
}
