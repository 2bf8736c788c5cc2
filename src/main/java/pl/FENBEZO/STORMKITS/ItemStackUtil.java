package pl.FENBEZO.STORMKITS;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemStackUtil {
    private ItemStackUtil() {
    }

    // Returns a copy of the slots with the items added, or null when they do not fit.
    public static ItemStack[] mergeRewards(ItemStack[] existingRewards, int size, List<ItemStack> add) {
        // Existing stacks are cloned into a new array, so the caller's array is never changed,
        // even when null is returned.
        ItemStack[] rewards = new ItemStack[existingRewards.length];
        for (int i = 0; i < existingRewards.length; i++) {
            if (existingRewards[i] != null)
                rewards[i] = existingRewards[i].clone();
        }

        for (ItemStack candidate : add) {
            int remaining = candidate.getAmount();
            // Per-slot cap is the smaller of size and the item's own stack limit. For example,
            // size 64 with a 16-stack item gives 16.
            int limit = Math.min(size, candidate.getMaxStackSize());
            // Air, empty or uncappable rewards throw instead of being skipped.
            if (limit < 1 || remaining < 1 || isAir(candidate.getType()))
                throw new IllegalArgumentException("Niepoprawna nagroda");
            // Top up existing similar stacks first, then fill empty slots.
            for (ItemStack reward : rewards) {
                if (reward == null || !reward.isSimilar(candidate))
                    continue;
                // max(0, …) keeps a stack that is already over the limit from being shrunk.
                int transferred = Math.min(remaining, Math.max(0, limit - reward.getAmount()));
                reward.setAmount(reward.getAmount() + transferred);
                remaining -= transferred;
            }
            for (int i = 0; i < rewards.length && remaining > 0; i++) {
                // Null and air slots both count as empty.
                if (rewards[i] != null && !isAir(rewards[i].getType()))
                    continue;
                int amount = Math.min(limit, remaining);
                rewards[i] = candidate.clone();
                rewards[i].setAmount(amount);
                remaining -= amount;
            }
            // One leftover item rejects the whole merge, including candidates that were already
            // placed.
            if (remaining > 0)
                return null;
        }

        return rewards;
    }

    private static boolean isAir(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }
}
