/*
 * Handles the admin /stormkits command and its tab completion, and both require stormkits.admin.
 * The first argument, lowercased, picks a subcommand. Subcommands look kits up by lowercased name
 * in the repository map and pass the work to the giver, the menu listener, the claim store or the
 * plugin. An IllegalArgumentException is shown to the sender as an error; any other exception is
 * logged and reported as a failed operation. onCommand returns true on every path, so Bukkit never
 * prints its own usage text.
 */
package pl.FENBEZO.STORMKITS;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class KitCommand implements CommandExecutor, TabCompleter {
    /**
     * These are shown in help and offered as first-argument completions; onCommand lowercases the
     * argument, so its case labels are the lowercase forms.
     */
    private static final List<String> SUBCOMMANDS = List.of("panel", "give", "resetCooldown", "resetOnce", "preview",
            "edit", "toggle", "reload");
    private final STORMKITS plugin;
    private final KitRepository kitStorage;
    private final KitClaimStore cooldownStore;
    private final ItemClaimer kitGiver;
    private final KitMenuListener kitGui;

    public KitCommand(STORMKITS plugin, KitRepository kitStorage, KitClaimStore cooldownStore,
                      ItemClaimer kitGiver, KitMenuListener kitGui) {
        this.plugin = plugin;
        this.kitStorage = kitStorage;
        this.cooldownStore = cooldownStore;
        this.kitGiver = kitGiver;
        this.kitGui = kitGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any argument is read, and onTabComplete applies the
        // same check.
        if (!sender.hasPermission("stormkits.admin")) {
            plugin.messages().sendMessage(sender, "admin-denied");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "panel" -> {
                    if (args.length != 1) {
                        sendUsage(sender, "panel");
                        return true;
                    }
                    kitGui.openAdminMenu(requirePlayer(sender));
                }
                case "give" -> {
                    if (args.length != 3) {
                        sendUsage(sender, "give <nick> <kit>");
                        return true;
                    }
                    // The kit is resolved before the player, so an unknown kit is reported first
                    // when both are wrong.
                    Kit kit = findKit(args[2]);
                    // getPlayerExact finds only online players, so give cannot target an offline
                    // player.
                    Player target = Bukkit.getPlayerExact(args[1]);
                    if (target == null)
                        throw Lang.error("errors.online-player", "player", args[1]);
                    if (kitGiver.giveKit(target, kit))
                        plugin.messages().sendMessage(sender, "given", "kit", kit.displayName, "player", target.getName());
                    else
                        plugin.messages().sendMessage(sender, "give-failed");
                }
                case "resetcooldown", "resetonce" -> resetCooldowns(sender, args);
                case "preview", "edit" -> {
                    if (args.length != 2) {
                        sendUsage(sender, args[0] + " <kit>");
                        return true;
                    }
                    Kit kit = findKit(args[1]);
                    Player player = requirePlayer(sender);
                    if (args[0].equalsIgnoreCase("preview"))
                        kitGui.openKitPreview(player, kit);
                    else
                        kitGui.openKitEditor(player, kit);
                }
                case "toggle" -> {
                    if (args.length != 2) {
                        sendUsage(sender, "toggle <kit>");
                        return true;
                    }
                    Kit kit = findKit(args[1]);
                    boolean previous = kit.enabled;
                    // Enabling is refused when the menu is full; disabling is always allowed.
                    if (!previous && kitStorage.isMenuFull())
                        throw Lang.error("errors.menu-full");
                    kit.enabled = !previous;
                    // The flag is changed before saving so the saved data includes it; if saving
                    // fails it is restored, so memory matches storage, and the exception goes on
                    // to the outer handler.
                    try {
                        kitStorage.save();
                    } catch (Exception exception) {
                        kit.enabled = previous;
                        throw exception;
                    }
                    plugin.messages().sendMessage(sender, kit.enabled ? "enabled" : "disabled", "kit", kit.displayName);
                }
                case "reload" -> {
                    if (args.length != 1) {
                        sendUsage(sender, "reload");
                        return true;
                    }
                    plugin.reloadPluginSettings();
                    plugin.messages().sendMessage(sender, "reloaded");
                }
                default -> sendHelp(sender);
            }
        } catch (IllegalArgumentException exception) {
            plugin.messages().sendError(sender, exception);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Błąd komendy /stormkits " + args[0], exception);
            // If the exception has no message, "?" is shown instead.
            plugin.messages().sendMessage(sender, "operation-failed", "error", Objects.requireNonNullElse(exception.getMessage(), "?"));
        }
        return true;
    }

    private void resetCooldowns(CommandSender sender, String[] args) throws Exception {
        boolean once = args[0].equalsIgnoreCase("resetOnce");
        if (args.length < 2 || args.length > 3) {
            sendUsage(sender, (once ? "resetOnce" : "resetCooldown") + " <nick> [kit]");
            return;
        }
        Kit kit = args.length == 3 ? findKit(args[2]) : null;
        // A kit named with resetOnce must be a once kit; without a kit name, every once kit is
        // affected.
        if (once && kit != null && !kit.once)
            throw Lang.error("errors.not-once", "kit", kit.kitName);
        // An exact online match comes first, then a case-insensitive scan of offline players,
        // where the first match in getOfflinePlayers order wins.
        OfflinePlayer target = Bukkit.getPlayerExact(args[1]);
        if (target == null)
            target = Arrays.stream(Bukkit.getOfflinePlayers())
                    .filter(player -> args[1].equalsIgnoreCase(player.getName())).findFirst().orElse(null);
        if (target == null)
            throw Lang.error("errors.unknown-player", "player", args[1]);

        // resetOnce removes claims under the named kit's key, or under every once kit's key;
        // resetCooldown passes null to resetClaims when no kit is named.
        if (once)
            cooldownStore.removeClaims(target.getUniqueId(), kit == null
                    ? kitStorage.kits.values().stream().filter(known -> known.once).map(known -> known.claimKey).toList()
                    : List.of(kit.claimKey));
        else
            cooldownStore.resetClaims(target.getUniqueId(), kit == null ? null : kit.claimKey);
        // The message key combines both choices; for example, resetOnce without a kit sends
        // "reset-once-all" with an empty kit placeholder.
        plugin.messages().sendMessage(sender,
                "reset-" + (once ? "once" : "cooldown") + (kit == null ? "-all" : "-kit"),
                "player", target.getName(), "kit", kit == null ? "" : kit.displayName);
    }

    private Kit findKit(String name) {
        // Only the input is lowercased, so the lookup matches map keys stored in lowercase.
        Kit kit = kitStorage.kits.get(name.toLowerCase(Locale.ROOT));
        if (kit == null)
            throw Lang.error("errors.unknown-kit", "kit", name);
        return kit;
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player)
            return player;
        throw Lang.error("errors.player-only");
    }

    private void sendUsage(CommandSender sender, String usage) {
        plugin.messages().sendMessage(sender, "usage", "command", "/stormkits " + usage);
    }

    private void sendHelp(CommandSender sender) {
        plugin.messages().sendMessage(sender, "help", "commands", String.join(", ", SUBCOMMANDS));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("stormkits.admin") || args.length == 0)
            return List.of();
        List<String> options = List.of();
        if (args.length == 1)
            options = SUBCOMMANDS;
        else {
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            // Player completions list only online names, although the reset subcommands also
            // accept offline players.
            if (args.length == 2 && List.of("give", "resetcooldown", "resetonce").contains(subcommand))
                options = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            // Because && binds tighter than ||, this offers kit names as the second argument of
            // preview, edit and toggle, or the third of give and resets; resetonce lists only once
            // kits.
            if (args.length == 2 && List.of("preview", "edit", "toggle").contains(subcommand)
                    || args.length == 3 && List.of("give", "resetcooldown", "resetonce").contains(subcommand))
                options = kitStorage.kits.values().stream()
                        .filter(kit -> !subcommand.equals("resetonce") || kit.once)
                        .map(kit -> kit.kitName).toList();
        }
        // Options are filtered by a case-insensitive prefix match on the argument being typed,
        // then sorted regardless of case.
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(current))
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }
}
