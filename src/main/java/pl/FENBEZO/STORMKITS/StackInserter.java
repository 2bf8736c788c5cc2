/*
 * Puts as much of a stack into an inventory as fits, in two passes over the slots below a limit:
 * first topping up similar stacks, then filling empty or air slots. It returns the amount that did
 * not fit and places clones, leaving the given stack's amount unchanged.
 */
package pl.FENBEZO.STORMKITS;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class StackInserter {

    private StackInserter() {
    }

    public static int addStack(Inventory inventory, ItemStack stack) {
        // Limits insertion to slots 0 to 42.
        return addStackToSlots(inventory, stack, 43);
    }

    public static int addStackToSlots(Inventory inventory, ItemStack stack, int slotLimit) {
        int remaining = stack.getAmount();
        // Uses the lower of the inventory and item stack limits; below 1 nothing is inserted.
        int maxStack = Math.min(inventory.getMaxStackSize(), stack.getMaxStackSize());
        if (maxStack < 1) return remaining;
        for (int slot = 0; slot < slotLimit && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing == null || !existing.isSimilar(stack)) continue;
            // Max guards stacks already above the limit; e.g. limit 64, existing 60 and 10
            // remaining take 4, leaving 6.
            int take = Math.min(remaining, Math.max(0, maxStack - existing.getAmount()));
            ItemStack updated = existing.clone();
            updated.setAmount(existing.getAmount() + take);
            inventory.setItem(slot, updated);
            remaining -= take;
        }
        for (int slot = 0; slot < slotLimit && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing != null && existing.getType() != Material.AIR
                    && existing.getType() != Material.CAVE_AIR
                    && existing.getType() != Material.VOID_AIR) continue;
            int put = Math.min(remaining, maxStack);
            ItemStack placed = stack.clone();
            placed.setAmount(put);
            inventory.setItem(slot, placed);
            remaining -= put;
        }
        return remaining;
    }
}
