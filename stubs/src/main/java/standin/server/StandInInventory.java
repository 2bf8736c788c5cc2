// Stand-in Minecraft server: an inventory of item slots (chests made by createInventory, and the player's own inventory).
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    final String title;
    private final ItemStack[] slots;
    private final InventoryHolder holder;

    StandInInventory(int size, InventoryHolder holder, String title) {
        slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    // The player's own storage: slots 0-8 are the hotbar, 9-35 the main inventory.
    static final class Own extends StandInInventory implements PlayerInventory {
        Own(HumanEntity player) { super(36, player, "Inventory"); }

        @Override
        public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }

    static boolean empty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    @Override
    public int getSize() { return slots.length; }
    @Override
    public int getMaxStackSize() { return 64; }
    @Override
    public InventoryHolder getHolder() { return holder; }

    // Slots keep their own copy; getItem hands out the stack in the slot itself, so changing it changes the slot.
    @Override
    public ItemStack getItem(int slot) {
        if (empty(slots[slot])) slots[slot] = null;
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) { slots[slot] = empty(item) ? null : item.clone(); }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] items = new ItemStack[slots.length];
        for (int i = 0; i < items.length; i++) items[i] = getItem(i);
        return items;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    @Override
    public void clear() { java.util.Arrays.fill(slots, null); }

    // Puts a stack into slots [from, to): first onto similar stacks, then into empty slots. Returns what did not fit.
    int add(ItemStack stack, int from, int to) {
        int left = stack.getAmount();
        int limit = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        for (int pass = 0; pass < 2; pass++) for (int i = from; i < to && left > 0; i++) {
            ItemStack there = getItem(i);
            if (pass == 0 ? there == null || !there.isSimilar(stack) : there != null) continue;
            int have = there == null ? 0 : there.getAmount();
            int put = Math.min(left, limit - have);
            if (put <= 0) continue;
            setItem(i, StandInPlayer.withAmount(stack, have + put));
            left -= put;
        }
        return left;
    }
}
