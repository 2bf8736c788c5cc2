/*
 * Holds one kit's settings, reward items, per-state commands and per-state menu icons, and decides
 * which of three states a player sees. rewards is a sparse list indexed by menu position:
 * setReward pads it with nulls and trims trailing nulls, while the getters skip nulls and hand out
 * clones. stateFor combines permission, the last claim time and remainingCooldown. Default icon
 * lore is read from GuiConfig, and isDefaultLore recognises the built-in Polish and English texts.
 */
package pl.FENBEZO.STORMKITS;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class Kit {
    public final String kitName;
    /**
     * With the one-argument constructor this is a random UUID string; KitCommand passes it to the
     * claim store, so claims follow this key, not kitName.
     */
    public final String claimKey;
    public String displayName;
    public int slot = 22;
    /**
     * The default is 86_400 seconds, which is 24 hours.
     */
    public long cooldownSeconds = 86_400;
    public String permission = "";
    public boolean permissionRequired;
    public boolean once;
    public boolean enabled = true;
    public final List<ItemStack> rewards = new ArrayList<>();
    public final EnumMap<KitState, List<String>> commands = new EnumMap<>(KitState.class);
    public final EnumMap<KitState, ItemStack> guiItems = new EnumMap<>(KitState.class);

    /**
     * Indices past the end read as empty (null), the same as gaps inside the list.
     */
    public ItemStack getReward(int index) {
        return index < rewards.size() ? rewards.get(index) : null;
    }

    /**
     * Counts only filled slots; rewards.size() would also count null gaps.
     */
    public long getRewardCount() {
        return rewards.stream().filter(Objects::nonNull).count();
    }

    public List<ItemStack> getRewards() {
        return rewards.stream().filter(Objects::nonNull).map(ItemStack::clone).toList();
    }

    public void setReward(int index, ItemStack item) {
        // Valid indices are 0 through 1007, since 36 * 28 = 1008.
        if (index < 0 || index >= 36 * 28)
            throw Lang.error("errors.too-many-reward-slots");
        while (rewards.size() <= index)
            rewards.add(null);
        rewards.set(index, item == null ? null : item.clone());
        // Trim trailing empty slots.
        while (!rewards.isEmpty() && rewards.get(rewards.size() - 1) == null)
            rewards.remove(rewards.size() - 1);
    }

    public enum KitState {
        AVAILABLE, NO_PERMISSION, COOLDOWN
    }

    public Kit(String name) {
        this(name, UUID.randomUUID().toString());
    }

    public Kit(String name, String claimKey) {
        this.kitName = name;
        this.claimKey = claimKey;
        displayName = name;
        // Every state gets a list, so commands.get never returns null for a constructed kit.
        for (KitState state : KitState.values())
            commands.put(state, new ArrayList<>());
    }

    /**
     * Replaces all three icons with the defaults, which discards any custom icons.
     */
    public void buildIcons() {
        guiItems.put(KitState.AVAILABLE, ItemHelper.createItem(Material.CHEST, "&a{kit}",
                defaultLore(KitState.AVAILABLE).toArray(String[]::new)));
        guiItems.put(KitState.NO_PERMISSION, ItemHelper.createItem(Material.BARRIER, "&c{kit}",
                defaultLore(KitState.NO_PERMISSION).toArray(String[]::new)));
        guiItems.put(KitState.COOLDOWN, ItemHelper.createItem(Material.CLOCK, "&e{kit}",
                defaultLore(KitState.COOLDOWN).toArray(String[]::new)));
    }

    public static List<String> defaultLore(KitState state) {
        // For example, NO_PERMISSION reads the list at "gui.default-kit-lore.no-permission".
        return GuiConfig.getStringList("gui.default-kit-lore." + state.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /**
     * A null lore never matches; otherwise it must equal the colorized built-in lore exactly, line
     * for line, in either language.
     */
    public static boolean isDefaultLore(KitState state, List<String> lore) {
        if (lore == null)
            return false;
        for (String language : List.of("POL", "ENG"))
            if (lore.equals(builtInLore(language, state).stream().map(TextUtil::colorize).toList()))
                return true;
        return false;
    }

    private static List<String> builtInLore(String language, KitState state) {
        // Any language other than "POL" gets the English texts.
        if (language.equals("POL"))
            return switch (state) {
                case AVAILABLE -> List.of("&7Kliknij, aby odebrać zestaw!");
                case NO_PERMISSION -> List.of("&cMasz za słabą rangę, aby odebrać.", "&7Wymagana permisja: &f{permission}");
                case COOLDOWN -> List.of("&7Ponowny odbiór za: &f{cooldown}");
            };
        return switch (state) {
            case AVAILABLE -> List.of("&7Click to claim this kit!");
            case NO_PERMISSION -> List.of("&cYour rank is too low to claim this kit.", "&7Required permission: &f{permission}");
            case COOLDOWN -> List.of("&7Claim again in: &f{cooldown}");
        };
    }

    /**
     * A once kit stays in COOLDOWN after any recorded claim. Example: cooldown 86400, lastClaim
     * 1000, now 50000 gives 86400 - 49000 = 37400 left, so COOLDOWN; a null lastClaim gives
     * AVAILABLE.
     */
    public KitState stateFor(boolean permitted, Long lastClaim, long now) {
        if (!permitted)
            return KitState.NO_PERMISSION;
        return lastClaim != null && (once || remainingCooldown(lastClaim, now) > 0) ? KitState.COOLDOWN : KitState.AVAILABLE;
    }

    public long remainingCooldown(Long lastClaim, long now) {
        if (lastClaim == null)
            return 0;
        // Elapsed time is subtracted straight from cooldownSeconds, so lastClaim and now must be
        // in seconds; a clock behind lastClaim counts as zero elapsed, and the result never goes
        // below 0.
        return Math.max(0, cooldownSeconds - Math.max(0, now - lastClaim));
    }
}
