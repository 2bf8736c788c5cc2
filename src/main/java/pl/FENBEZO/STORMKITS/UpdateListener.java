/*
 * Periodically fetches the latest release off the main thread and stores it on the main thread,
 * announcing each newer version once. Admins who join are then told about it. checkForUpdates
 * drives the fetch, applyLatest records the result, and notifyAdmin reads it later. The switches
 * are read from the updates section of the plugin config.
 */
package pl.FENBEZO.STORMKITS;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

final class UpdateListener implements Listener {
    /**
     * Period in server ticks for runTaskTimer. The first check runs 20 ticks after scheduling.
     */
    private static final long CHECK_INTERVAL = 432000L;
    private final STORMKITS plugin;
    private volatile UpdateChecker.UpdateInfo latestRelease;
    /**
     * The last version announced, so repeated checks that find the same release don't announce it
     * again.
     */
    private String notifiedVersion;

    UpdateListener(STORMKITS plugin) {
        this.plugin = plugin;
    }

    void scheduleChecks() {
        Bukkit.getScheduler().runTaskTimer(this.plugin, this::checkForUpdates, 20L, CHECK_INTERVAL);
    }

    private boolean isCheckEnabled() {
        FileConfiguration config = this.plugin.getConfig();
        return config.getBoolean("updates.check-updates", true);
    }

    private void checkForUpdates() {
        if (this.isCheckEnabled()) {
            // Read on the main thread before the asynchronous fetch begins.
            String currentVersion = this.plugin.getDescription().getVersion();
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
                try {
                    UpdateChecker.UpdateInfo latest = UpdateChecker.fetchLatest(currentVersion);
                    // Skips the main-thread hop once the plugin is disabled, because Bukkit
                    // refuses new tasks from a disabled plugin.
                    if (this.plugin.isEnabled()) {
                        Bukkit.getScheduler().runTask(this.plugin, () -> this.applyLatest(latest, currentVersion));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    this.plugin.getLogger().warning("Nie udało się sprawdzić aktualizacji: " + e.getMessage());
                }
            });
        }
    }

    void applyLatest(UpdateChecker.UpdateInfo latest, String currentVersion) {
        this.latestRelease = latest;
        if (isNewer(latest.version(), currentVersion) && !latest.version().equals(this.notifiedVersion)) {
            this.notifiedVersion = latest.version();
            PluginLifecycleLog.announceUpdate(latest.version(), currentVersion, latest.url());
        }
    }

    private static boolean isNewer(String latestVersion, String currentVersion) {
        Version latest = Version.parse(latestVersion);
        Version current = Version.parse(currentVersion);
        return latest != null && current != null && latest.compareTo(current) > 0;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        FileConfiguration config = this.plugin.getConfig();
        if (this.isCheckEnabled() && config.getBoolean("updates.notify-admins", true)) {
            Player player = event.getPlayer();
            // Delay in ticks from updates.notify-delay, defaulting to 40 and never below 1.
            long delay = Math.max(1L, config.getLong("updates.notify-delay", 40L));
            Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.notifyAdmin(player), delay);
        }
    }

    void notifyAdmin(Player player) {
        UpdateChecker.UpdateInfo latest = this.latestRelease;
        // Nothing is sent before the first check completes, or if the player left during the
        // delay.
        if (latest != null && player.isOnline()) {
            if (!player.hasPermission("stormkits.admin")) {
                return;
            }

            String currentVersion = this.plugin.getDescription().getVersion();
            Version current = Version.parse(currentVersion);
            if (current == null) {
                return;
            }

            String messageKey;
            // A newer release always takes priority. Otherwise beta and test builds get their own
            // notice, and a release at or above the latest gets none.
            if (isNewer(latest.version(), currentVersion)) {
                messageKey = "update-available";
            } else {
                if (!current.isBeta()) {
                    if (!current.isTest()) {
                        return;
                    }

                    messageKey = "update-test";
                } else {
                    messageKey = "update-beta";
                }
            }

            this.plugin.messages().sendMessage(player, messageKey, "latest", latest.version(), "current", currentVersion, "url", latest.url());
        }
    }
}
