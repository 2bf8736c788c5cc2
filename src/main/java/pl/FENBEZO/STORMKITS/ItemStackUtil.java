package pl.FENBEZO.STORMKITS;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemStackUtil {
    private ItemStackUtil() {
    }

    // Returns a copy of the slots with the items added, or null when they do not fit.
    public static ItemStack[] mergeRewards(ItemStack[] slots, int maxStackSize, List<ItemStack> rewards) {
        // Existing stacks are cloned into a new array, so the caller's array is never changed,
        // even when null is returned.
        ItemStack[] merged = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null)
                merged[i] = slots[i].clone();
        }

        for (ItemStack candidate : rewards) {
            int remaining = candidate.getAmount();
            // Per-slot cap is the smaller of maxStackSize and the item's own stack limit. For
            // example, maxStackSize 64 with a 16-stack item gives 16.
            int limit = Math.min(maxStackSize, candidate.getMaxStackSize());
            // Air, empty or uncappable rewards throw instead of being skipped.
            if (limit < 1 || remaining < 1 || isAir(candidate.getType()))
                throw new IllegalArgumentException("Niepoprawna nagroda");
            // Top up existing similar stacks first, then fill empty slots.
            for (ItemStack stack : merged) {
                if (stack == null || !stack.isSimilar(candidate))
                    continue;
                // max(0, …) keeps a stack that is already over the limit from being shrunk.
                int transferred = Math.min(remaining, Math.max(0, limit - stack.getAmount()));
                stack.setAmount(stack.getAmount() + transferred);
                remaining -= transferred;
            }
            for (int i = 0; i < merged.length && remaining > 0; i++) {
                // Null and air slots both count as empty.
                if (merged[i] != null && !isAir(merged[i].getType()))
                    continue;
                int amount = Math.min(limit, remaining);
                merged[i] = candidate.clone();
                merged[i].setAmount(amount);
                remaining -= amount;
            }
            // One leftover item rejects the whole merge, including candidates that were already
            // placed.
            if (remaining > 0)
                return null;
        }

        return merged;
    }

    private static boolean isAir(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }
}
