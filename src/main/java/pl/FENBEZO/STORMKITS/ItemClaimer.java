/*
 * Hands out kit rewards to players. It reads the player's last claim time from the store and
 * derives the kit state from permission and cooldown. It then either merges the rewards into the
 * inventory or passes them to a caller-supplied consumer, records the claim time and runs the
 * kit's configured commands. buildIcon uses the same state lookup to pick and fill in the GUI
 * item. A per-player in-progress set stops claimKit and giveKit from overlapping: each adds the
 * player's id on entry and removes it in a finally block.
 */
package pl.FENBEZO.STORMKITS;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemClaimer {
    private final STORMKITS plugin;
    private final KitClaimStore store;
    /**
     * Holds a player's id only while claimKit or giveKit is running for them; a second call during
     * that time returns at once without giving anything.
     */
    private final Set<UUID> inProgress = new HashSet<>();

    public ItemClaimer(STORMKITS plugin, KitClaimStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    public Long getLastClaim(Player player, Kit kit) throws Exception {
        return this.store.getClaimTime(player.getUniqueId(), kit.claimKey);
    }

    public Kit.KitState getStatus(Player player, Kit kit, Long lastClaim) {
        // The kit counts as permitted when no permission is required, or when its permission
        // string is non-blank and the player holds it, so a required but blank permission always
        // yields the not-permitted case.
        return kit.stateFor(!kit.permissionRequired || !kit.permission.isBlank() && player.hasPermission(kit.permission), lastClaim, Instant.now().getEpochSecond());
    }

    public long getRemaining(Kit kit, Long lastClaim) {
        return kit.remainingCooldown(lastClaim, Instant.now().getEpochSecond());
    }

    public ItemStack buildIcon(Player player, Kit kit) throws Exception {
        Long lastClaim = getLastClaim(player, kit);
        Kit.KitState state = getStatus(player, kit, lastClaim);
        // Cloned so the per-player name and lore edits below never alter the kit's shared template
        // item.
        ItemStack icon = kit.guiItems.get(state).clone();
        ItemMeta meta = icon.getItemMeta();
        long remaining = getRemaining(kit, lastClaim);
        if (meta.hasDisplayName()) {
            meta.setDisplayName(TextUtil.colorize(TextUtil.applyPlaceholders(meta.getDisplayName(), player, kit, remaining)));
        }
        if (meta.hasLore()) {
            // Order matters: the "&f" colour code is inserted before {interval}, and for one-time
            // kits on cooldown the time placeholders are swapped for fixed text, all before
            // applyPlaceholders would otherwise fill them in.
            meta.setLore(Objects.requireNonNull(meta.getLore()).stream().map(line -> line.replace(": {interval}", ": &f{interval}")).map(line -> state == Kit.KitState.COOLDOWN && kit.once ? line.replace("{czas}", "nigdy (zestaw jednorazowy)").replace("{czas do konca cooldownu}", "nigdy (zestaw jednorazowy)") : line).map(line -> TextUtil.colorize(TextUtil.applyPlaceholders(line, player, kit, remaining))).toList());
        }
        icon.setItemMeta(meta);
        return icon;
    }

    public void claim(Player player, Kit kit) {
        claimKit(player, kit, null);
    }

    /**
     * Unlike claimKit, this skips the enabled, permission and cooldown checks and records no claim
     * time; it returns false when already in progress or when the rewards don't fit.
     */
    public boolean giveKit(Player player, Kit kit) {
        if (!inProgress.add(player.getUniqueId())) {
            return false;
        }
        try {
            ItemStack[] merged = ItemStackUtil.mergeRewards(player.getInventory().getStorageContents(), player.getInventory().getMaxStackSize(), kit.getRewards());
            if (merged == null) {
                plugin.message(player, "full", kit, 0L);
                return false;
            }
            player.getInventory().setStorageContents(merged);
            plugin.message(player, "received", kit, 0L);
            runCommands(player, kit, Kit.KitState.AVAILABLE, 0L);
            return true;
        } finally {
            inProgress.remove(player.getUniqueId());
        }
    }

    /**
     * With a null rewardSink the items go into the inventory after a space check; with a sink the
     * reward list is handed over and inventory space is not checked. Disabled kits are ignored
     * without a message.
     */
    public void claimKit(Player player, Kit kit, Consumer<List<ItemStack>> rewardSink) {
        if (!kit.enabled || !this.inProgress.add(player.getUniqueId())) {
            return;
        }
        try {
            Long lastClaim = getLastClaim(player, kit);
            Kit.KitState state = getStatus(player, kit, lastClaim);
            long remaining = getRemaining(kit, lastClaim);
            if (state != Kit.KitState.AVAILABLE) {
                // NO_PERMISSION maps to "no-permission"; any other unavailable state maps to
                // "once" for one-time kits and "cooldown" otherwise, and that state's commands
                // still run.
                this.plugin.message(player, state == Kit.KitState.NO_PERMISSION ? "no-permission" : kit.once ? "once" : "cooldown", kit, remaining);
                runCommands(player, kit, state, remaining);
                return;
            }

            ItemStack[] merged = null;
            List<ItemStack> claimed = kit.getRewards();
            if (rewardSink == null) {
                merged = ItemStackUtil.mergeRewards(player.getInventory().getStorageContents(), player.getInventory().getMaxStackSize(), claimed);
                if (merged == null) {
                    this.plugin.message(player, "full", kit, 0L);
                    return;
                }
            }

            // The space check happens first, so a full inventory does not start the cooldown. If
            // saving throws, nothing is delivered and the catch sends "storage-error".
            this.store.setClaimTime(player.getUniqueId(), kit.claimKey, Instant.now().getEpochSecond());
            if (rewardSink != null) {
                rewardSink.accept(claimed);
            } else {
                player.getInventory().setStorageContents(merged);
            }
            this.plugin.message(player, "received", kit, 0L);
            runCommands(player, kit, Kit.KitState.AVAILABLE, 0L);
        } catch (Exception exception) {
            this.plugin.getLogger().log(Level.SEVERE, "Nie udało się obsłużyć odbioru " + kit.kitName + " dla " + player.getUniqueId(), exception);
            this.plugin.message(player, "storage-error", kit, 0L);
        } finally {
            this.inProgress.remove(player.getUniqueId());
        }
    }

    // Lines prefixed with [player] run as the player, everything else as the console.
    private void runCommands(Player player, Kit kit, Kit.KitState state, long remaining) {
        // Iterates a snapshot of the state's command list.
        for (String rawCommand : List.copyOf(kit.commands.get(state))) {
            String line = TextUtil.applyPlaceholders(rawCommand, player, kit, remaining).trim();
            boolean playerSender = line.startsWith("[player]");
            // Example: "[player] /spawn" runs "spawn" as the player, and "[console] say hi" runs
            // "say hi" as the console; only one leading slash is removed.
            String command = line.replaceFirst("^\\[(?:console|player)]\\s*", "").replaceFirst("^/", "");
            if (command.isBlank()) {
                continue;
            }
            try {
                // A failing command is logged and the remaining commands still run.
                Bukkit.dispatchCommand(playerSender ? player : Bukkit.getConsoleSender(), command);
            } catch (Exception exception) {
                this.plugin.getLogger().log(Level.WARNING, "Błąd komendy zestawu " + kit.kitName, exception);
            }
        }
    }
}
