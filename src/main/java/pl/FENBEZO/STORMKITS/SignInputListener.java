/*
 * Collects one line of text from a player through a temporary editable oak sign placed near them,
 * and passes the text to a callback. Each player has at most one pending entry, holding the
 * replaced block state, the callback and a timeout task. Every path ends in finishInput or
 * cancelInput, which remove the entry and restore the original block. The block events keep a
 * pending sign from being broken, changed by physics or edited by others.
 */
package pl.FENBEZO.STORMKITS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public final class SignInputListener implements Listener {
    private final STORMKITS plugin;
    /**
     * Keyed by player UUID. openSignInput cancels any existing entry first, so a new request
     * replaces the old one and its sign is restored.
     */
    private final Map<UUID, PendingSignInput> pendingInputs = new HashMap<>();

    public SignInputListener(STORMKITS plugin) {
        this.plugin = plugin;
    }

    public boolean hasPendingInput(UUID playerId) {
        return pendingInputs.containsKey(playerId);
    }

    public void openSignInput(Player player, Consumer<String> callback) {
        cancelInput(player.getUniqueId());
        Block signBlock = null;
        Location location = player.getLocation();
        // Look for a free block above (or just below) the player to place a temporary sign
        for (int offset : new int[] {3, 2, 1, -1}) {
            int y = location.getBlockY() + offset;
            if (y < player.getWorld().getMinHeight() || y >= player.getWorld().getMaxHeight()) continue;
            Block candidate = player.getWorld().getBlockAt(location.getBlockX(), y, location.getBlockZ());
            // Besides being empty, the block must not belong to another pending input, so two
            // players never share one sign.
            if (candidate.isEmpty() && !isPendingSignBlock(candidate)) {
                signBlock = candidate;
                break;
            }
        }
        if (signBlock == null) { plugin.messages().sendMessage(player, "sign-no-space"); return; }

        // Captured before the sign is placed; release later writes it back with update(true,
        // false) to put the old block back without physics.
        BlockState replaced = signBlock.getState();
        signBlock.setType(Material.OAK_SIGN, false);
        Sign sign = (Sign) signBlock.getState();
        sign.setLine(0, "");
        sign.setLine(1, "^^^");
        sign.setLine(2, TextUtil.colorize("&7Wpisz nazwę przedmiotu"));
        sign.setLine(3, TextUtil.colorize("&7np. diamond sword"));
        sign.setEditable(true);
        sign.update(true, false);

        UUID playerId = player.getUniqueId();
        // The timeout is configured in seconds and converted at 20 ticks per second, e.g. 30 gives
        // 600 ticks. After that, finishInput runs with null.
        var task = Bukkit.getScheduler().runTaskLater(plugin, () -> finishInput(player, null),
                GuiConfig.getInt("input.sign-timeout-seconds") * 20L);
        PendingSignInput pending = new PendingSignInput(replaced, callback, task);
        pendingInputs.put(playerId, pending);
        player.closeInventory();
        // The editor opens two ticks later. The identity check against pending drops this job if
        // the input was already replaced or finished, or if the player left.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pendingInputs.get(playerId) != pending || !player.isOnline()) return;
            try {
                // If the sign is gone or opening fails, the input ends with null, so the block is
                // still restored.
                if (replaced.getBlock().getState() instanceof Sign currentSign) CompatUtil.openSignEditor(player, currentSign);
                else finishInput(player, null);
            } catch (Exception e) {
                plugin.messages().sendMessage(player, "sign-failed");
                finishInput(player, null);
            }
        }, 2L);
    }

    private boolean isPendingSignBlock(Block block) {
        return pendingInputs.values().stream().anyMatch(input -> input.replaced.getBlock().equals(block));
    }

    // Stops the timeout and restores the block that was replaced by the sign
    private void release(PendingSignInput input) {
        input.task.cancel();
        // The old state is written back only while the block is still an oak sign, so a block
        // changed by other means is left as it is.
        if (input.replaced.getBlock().getType() == Material.OAK_SIGN) {
            input.replaced.update(true, false);
        }
    }

    public void cancelInput(UUID playerId) {
        PendingSignInput input = pendingInputs.remove(playerId);
        if (input != null) release(input);
    }

    private void finishInput(Player player, String value) {
        PendingSignInput input = pendingInputs.remove(player.getUniqueId());
        if (input == null) return;
        release(input);
        // The callback runs only for a player who is still online and holds the admin permission.
        // A null value means a timeout, the cancel word or a failure.
        if (player.isOnline() && player.hasPermission("stormkits.admin")) input.callback.accept(value);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSignChange(SignChangeEvent event) {
        PendingSignInput input = pendingInputs.get(event.getPlayer().getUniqueId());
        if (input != null && input.replaced.getBlock().equals(event.getBlock())) {
            event.setCancelled(true);
            // Only the first line is taken as the answer; a null line becomes empty before
            // trimming.
            String value = Objects.requireNonNullElse(event.getLine(0), "").trim();
            // Cancelling keeps the sign text unchanged, and finishing is deferred to the next
            // tick.
            Bukkit.getScheduler().runTask(plugin, () -> finishInput(event.getPlayer(), Messages.isCancelInput(value) ? null : value));
            return;
        }
        if (isPendingSignBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (isPendingSignBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        if (isPendingSignBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cancelInput(event.getPlayer().getUniqueId());
    }

    public void cancelAll() {
        // Iterates over a copy because cancelInput removes entries from the map.
        for (UUID playerId : new ArrayList<>(pendingInputs.keySet())) cancelInput(playerId);
    }

    private record PendingSignInput(BlockState replaced, Consumer<String> callback, BukkitTask task) {}
}
