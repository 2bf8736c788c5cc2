/*
 * Decides whether a player may take a kit, builds the menu icon that reflects that decision, and
 * delivers the kit's items and commands. The status comes from the kit's permission settings, the
 * last claim time in CooldownStore and the current epoch second. A claim either packs the items
 * into storage slots or hands them to a callback. It then records the claim time, messages the
 * player and runs the commands configured for the resulting status. A per-player set rejects
 * re-entry while a claim or give is running.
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

public final class KitClaimer {
    private final STORMKITS plugin;
    private final CooldownStore store;
    // Players whose claim is currently being processed, to block concurrent claims
    private final Set<UUID> claimingPlayers = new HashSet<>();

    public KitClaimer(STORMKITS plugin, CooldownStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    public Long lastClaimed(Player player, KitDefinition kit) throws Exception {
        return store.get(player.getUniqueId(), kit.key);
    }

    public KitDefinition.ClaimStatus claimStatus(Player player, KitDefinition kit, Long lastClaimed) {
        // A kit that requires permission is authorized only with a non-blank permission the player
        // holds, so a blank permission locks everyone out.
        boolean authorized = !kit.permissionRequired || (!kit.permission.isBlank() && player.hasPermission(kit.permission));
        return kit.status(authorized, lastClaimed, Instant.now().getEpochSecond());
    }

    public long remainingCooldown(KitDefinition kit, Long lastClaimed) {
        return kit.cooldownRemaining(lastClaimed, Instant.now().getEpochSecond());
    }

    public ItemStack buildDisplayItem(Player player, KitDefinition kit) throws Exception {
        Long lastClaimed = lastClaimed(player, kit);
        KitDefinition.ClaimStatus status = claimStatus(player, kit, lastClaimed);
        // The icon for the current status is cloned, so the per-player text below never alters the
        // shared template.
        ItemStack item = kit.displayItems.get(status).clone();
        ItemMeta meta = item.getItemMeta();
        long remaining = remainingCooldown(kit, lastClaimed);
        if (meta.hasDisplayName()) {
            // Placeholders are filled first and the result is formatted again, so formatting codes
            // inside substituted values also take effect.
            meta.setDisplayName(ChatFormatter.format(ChatFormatter.format(meta.getDisplayName(), player, kit, remaining)));
        }
        if (meta.hasLore()) {
            meta.setLore(Objects.requireNonNull(meta.getLore()).stream()
                    .map(line -> line.replace(": {interval}", ": &f{interval}"))
                    .map(line -> status == KitDefinition.ClaimStatus.COOLDOWN && kit.oneTime
                            ? line.replace("{czas}", "nigdy (zestaw jednorazowy)").replace("{czas do konca cooldownu}", "nigdy (zestaw jednorazowy)") : line)
                    .map(line -> ChatFormatter.format(ChatFormatter.format(line, player, kit, remaining))).toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    public void claim(Player player, KitDefinition kit) {
        claim(player, kit, null);
    }

    // Gives the kit items without checking or recording the cooldown
    public boolean give(Player player, KitDefinition kit) {
        // Shares the re-entry guard with claim, and returns false if either is already running for
        // this player.
        if (!claimingPlayers.add(player.getUniqueId())) return false;
        try {
            // pack returns null when the items do not fit; the inventory is then left unchanged.
            ItemStack[] packedInventory = InventoryPacker.pack(player.getInventory().getStorageContents(),
                    player.getInventory().getMaxStackSize(), kit.items());
            if (packedInventory == null) {
                plugin.message(player, "full", kit, 0L);
                return false;
            }
            player.getInventory().setStorageContents(packedInventory);
            plugin.message(player, "received", kit, 0L);
            executeCommands(player, kit, KitDefinition.ClaimStatus.AVAILABLE, 0L);
            return true;
        } finally {
            claimingPlayers.remove(player.getUniqueId());
        }
    }

    public void claim(Player player, KitDefinition kit, Consumer<List<ItemStack>> notClaimedCallback) {
        if (!kit.claimable) return;
        if (!claimingPlayers.add(player.getUniqueId())) return;
        try {
            Long lastClaimed = lastClaimed(player, kit);
            KitDefinition.ClaimStatus status = claimStatus(player, kit, lastClaimed);
            long remaining = remainingCooldown(kit, lastClaimed);
            if (status != KitDefinition.ClaimStatus.AVAILABLE) {
                // Missing permission takes precedence. Any other blocked status shows once for
                // one-time kits and cooldown otherwise, and that status's commands still run.
                plugin.message(player, status == KitDefinition.ClaimStatus.NO_PERMISSION
                        ? "no-permission" : kit.oneTime ? "once" : "cooldown", kit, remaining);
                executeCommands(player, kit, status, remaining);
                return;
            }
            List<ItemStack> items = kit.items();
            ItemStack[] packedInventory = null;
            // Packing is tried only when items go to the inventory. With a callback, a full
            // inventory does not block the claim.
            if (notClaimedCallback == null) {
                packedInventory = InventoryPacker.pack(player.getInventory().getStorageContents(), player.getInventory().getMaxStackSize(), items);
                if (packedInventory == null) {
                    plugin.message(player, "full", kit, 0L);
                    return;
                }
            }
            // The claim time is stored before anything is handed over. If storing throws, nothing
            // is given and storage-error is shown.
            store.set(player.getUniqueId(), kit.key, Instant.now().getEpochSecond());
            if (notClaimedCallback != null) {
                notClaimedCallback.accept(items);
            } else {
                player.getInventory().setStorageContents(packedInventory);
            }
            plugin.message(player, "received", kit, 0L);
            executeCommands(player, kit, KitDefinition.ClaimStatus.AVAILABLE, 0L);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Nie udało się obsłużyć odbioru " + kit.name + " dla " + player.getUniqueId(), e);
            plugin.message(player, "storage-error", kit, 0L);
        } finally {
            claimingPlayers.remove(player.getUniqueId());
        }
    }

    private void executeCommands(Player player, KitDefinition kit, KitDefinition.ClaimStatus status, long remaining) {
        // Iterates over a copy of the status's command list. A leading [player] runs the command
        // as the player; otherwise the console runs it. The tag and one leading slash are
        // stripped, e.g. "[player] /spawn" becomes "spawn" sent by the player. A failing command
        // is logged and the rest still run.
        for (String configuredCommand : List.copyOf(kit.commands.get(status))) {
            String command = ChatFormatter.format(configuredCommand, player, kit, remaining).trim();
            boolean runAsPlayer = command.startsWith("[player]");
            command = command.replaceFirst("^\\[(?:console|player)]\\s*", "").replaceFirst("^/", "");
            if (command.isBlank()) continue;
            try {
                Bukkit.dispatchCommand(runAsPlayer ? player : Bukkit.getConsoleSender(), command);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Błąd komendy zestawu " + kit.name, e);
            }
        }
    }

}
