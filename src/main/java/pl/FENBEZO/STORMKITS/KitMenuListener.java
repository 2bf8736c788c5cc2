/*
 * Runs the chest menus of a kit system. Players get a kit list with optional preview and claiming,
 * and admins get an editor to create, configure and delete kits, backed by chat and sign text
 * input. Each menu is a MenuHolder whose inventory maps slots to click actions. Clicks are
 * cancelled, and the matching action runs on the next tick once the menu is confirmed still open
 * and any edit lock still held. Edit menus take a per-kit lock in editLocks, and chat prompts wait
 * in pendingInputs with an expiry until handleInput consumes them and reopens the previous menu. A
 * repeating task expires prompts, refreshes subtitles and redraws open list and preview menus,
 * while saveKits writes each change and aborts the current action if writing fails.
 */
package pl.FENBEZO.STORMKITS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registered as a Bukkit listener; one instance owns all menu sessions, prompts and edit locks,
 * and shutdown or clearSessions tears them down.
 */
public final class KitMenuListener implements Listener {
    private final STORMKITS plugin;
    private final KitRepository kitRepository;
    private final ItemClaimer claimService;
    private final KitClaimStore claimStore;

    /**
     * Concurrent because onChat reads it from the asynchronous chat thread while the main thread
     * adds, replaces and removes prompts; the key is the player's UUID, so each player has at most
     * one prompt.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();
    /**
     * Maps a kit name to the UUID of the admin editing it; lockEdit keeps each admin on at most
     * one key by dropping their other entries when taking a new one.
     */
    private final Map<String, UUID> editLocks = new HashMap<>();
    private final BukkitTask refreshTask;
    /**
     * Set by shutdown so onInventoryClose stops scheduling lock-release tasks while menus are
     * force-closed.
     */
    private boolean disabled;
    /**
     * Wall-clock millisecond time before which the timer does not resend prompt subtitles, letting
     * subtitles refresh less often than the one-second timer.
     */
    private long nextRefreshAt;

    public KitMenuListener(STORMKITS plugin, KitRepository kitRepository, ItemClaimer claimService, KitClaimStore claimStore) {
        this.plugin = plugin;
        this.kitRepository = kitRepository;
        this.claimService = claimService;
        this.claimStore = claimStore;
        // Repeats every 20 ticks after a 20-tick delay on the main thread, so prompt expiry is
        // checked at about one-second granularity.
        this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            boolean refreshSubtitle = now >= nextRefreshAt;
            // Converts the configured tick interval to milliseconds at 50 ms per tick; for example
            // 40 ticks gives 2000 ms, so subtitles are resent on every second run.
            if (refreshSubtitle) nextRefreshAt = now + GuiConfig.getInt("input.subtitle-refresh-ticks") * 50L;
            pendingInputs.forEach((uuid, input) -> {
                // The two-argument remove only succeeds if the map still holds this exact prompt,
                // so a prompt replaced or consumed meanwhile is not dropped twice; expiry also
                // frees every edit lock the player held.
                if (now > input.expiresAt() && pendingInputs.remove(uuid, input)) {
                    editLocks.entrySet().removeIf(e -> e.getValue().equals(uuid));
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        plugin.messages().clearTitle(player);
                        plugin.messages().sendMessage(player, "edit-expired");
                    }
                } else if (pendingInputs.get(uuid) == input) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null && refreshSubtitle) plugin.messages().sendSubtitle(player, input.prompt());
                }
            });
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Open kit lists and previews are rebuilt every run so cooldown and status texts
                // stay current without the player reopening them.
                if (CompatUtil.getOpenGui(player).getHolder() instanceof MenuHolder menu) {
                    if (menu.kitsMenu) {
                        fillKitsMenu(player, menu);
                    } else if (menu.previewKit != null) {
                        // Leaves the preview when the kit was deleted or replaced in the
                        // repository, or, for a player preview, disabled; admin read-only previews
                        // still show disabled kits.
                        if (kitRepository.kits.get(menu.previewKit.kitName) != menu.previewKit
                                || (!menu.readOnly && !menu.previewKit.enabled)) {
                            openKitsMenu(player);
                        } else {
                            fillPreview(player, menu);
                        }
                    }
                }
            }
        }, 20L, 20L);
    }

    /**
     * Marks the listener disabled before closing menus so the close handler does nothing further,
     * then clears prompt titles, all prompts and all locks.
     */
    public void shutdown() {
        disabled = true;
        refreshTask.cancel();
        for (UUID uuid : pendingInputs.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) plugin.messages().clearTitle(player);
        }
        pendingInputs.clear();
        editLocks.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (CompatUtil.getOpenGui(player).getHolder() instanceof MenuHolder) player.closeInventory();
        }
    }

    /**
     * Sends the denial message itself, so callers only need to stop when it returns false.
     */
    private boolean checkAdmin(Player player) {
        if (player.hasPermission("stormkits.admin")) return true;
        plugin.messages().sendMessage(player, "admin-denied");
        return false;
    }

    /**
     * Fails if another admin holds the key; the same player may take it again. Before storing, the
     * player's locks on other kits are released, so moving between kits never leaves stale locks.
     */
    private boolean lockEdit(Player player, String key) {
        if (!checkAdmin(player)) return false;
        UUID owner = editLocks.get(key);
        if (owner != null && !owner.equals(player.getUniqueId())) {
            plugin.messages().sendMessage(player, "edit-locked");
            return false;
        }
        editLocks.entrySet().removeIf(e -> e.getValue().equals(player.getUniqueId()) && !e.getKey().equals(key));
        editLocks.put(key, player.getUniqueId());
        return true;
    }

    private MenuHolder createMenu(Player owner, boolean adminMenu, String lockKey, String kitId, int size, String title) {
        return new MenuHolder(owner, adminMenu, lockKey, kitId, size, title);
    }

    private MenuHolder createKitMenu(Player player, Kit kit, int size, String title) {
        // The identity check rejects a kit object that was deleted or replaced since the menu was
        // built; null tells every caller to stop without opening anything.
        return kitRepository.kits.get(kit.kitName) == kit && lockEdit(player, kit.kitName)
                ? createMenu(player, true, kit.kitName, kit.kitName, size, title)
                : null;
    }

    /**
     * On failure the player is told and AbortException unwinds the rest of the action, such as
     * reopening a menu; the click dispatcher and handleInput catch it silently.
     */
    private void saveKits(Player player) {
        try {
            kitRepository.save();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Błąd zapisu kits.yml", e);
            plugin.messages().sendMessage(player, "save-failed");
            throw new AbortException();
        }
    }

    /**
     * Cancels both a pending sign search and a chat prompt; the title is only cleared if a chat
     * prompt was actually removed.
     */
    private void cancelInput(Player player) {
        if (plugin.signSearch() != null) plugin.signSearch().cancelInput(player.getUniqueId());
        if (pendingInputs.remove(player.getUniqueId()) != null) plugin.messages().clearTitle(player);
    }

    /**
     * Stores the prompt before closing the inventory, so the close handler sees the pending input
     * and keeps the player's edit lock while they type.
     */
    private void startInput(Player player, String prompt, String subtitle, Consumer<String> onInput, Runnable onDone) {
        pendingInputs.put(player.getUniqueId(), new PendingInput(System.currentTimeMillis() + GuiConfig.getInt("input.timeout-seconds") * 1000L, prompt, subtitle, onInput, onDone));
        player.closeInventory();
        plugin.messages().sendPrompt(player, prompt, subtitle);
    }

    /**
     * Input is applied only if the kit is still the registered object at the moment of typing, and
     * saveKits runs after onInput, so a rejected value is neither applied nor saved.
     */
    private void startKitInput(Player player, Kit kit, String prompt, String subtitle, Consumer<String> onInput, Runnable onDone) {
        startInput(player, prompt, subtitle, input -> {
            if (kitRepository.kits.get(kit.kitName) != kit) throw Lang.error("errors.kit-no-longer-exists");
            onInput.accept(input);
            saveKits(player);
        }, onDone);
    }

    /**
     * Public entry for the admin menu; any running prompt is cancelled before the first page is
     * shown.
     */
    public void openAdminMenu(Player player) {
        if (!checkAdmin(player)) return;
        cancelInput(player);
        openAdmin(player);
    }

    /**
     * Opening the player list releases every edit lock this player held, since none of its menus
     * edit a kit.
     */
    public void openKitsMenu(Player player) {
        cancelInput(player);
        editLocks.entrySet().removeIf(e -> e.getValue().equals(player.getUniqueId()));
        MenuHolder menu = createMenu(player, false, null, null, GuiConfig.getGuiSize("kits"), GuiConfig.getText("gui.kits.title"));
        menu.kitsMenu = true;
        fillKitsMenu(player, menu);
        menu.open(player);
    }

    /**
     * Clears slots and click actions before rebuilding, because the timer calls this on an already
     * open menu every second.
     */
    private void fillKitsMenu(Player player, MenuHolder menu) {
        menu.inventory.clear();
        menu.clickActions.clear();
        GuiConfig.fillDecorations("kits", menu.inventory);
        int index = 0;
        for (Kit kit : kitRepository.kits.values()) {
            if (!kit.enabled) continue;
            // With use-kit-slots each kit takes its own slot; otherwise enabled kits fill the
            // configured slot list in order, so the enabled count must not exceed that list (kit
            // creation and enabling check this).
            int slot = GuiConfig.getBoolean("gui.kits.use-kit-slots") ? kit.slot : GuiConfig.getGuiItemSlots("kits").get(index++);
            try {
                // buildIcon may throw for a single kit; the catch keeps the rest of the menu
                // working.
                menu.setButton(slot, claimService.buildIcon(player, kit), event -> {
                    // Rechecked at click time, because the kit could be removed, replaced or
                    // disabled between drawing and clicking.
                    if (kitRepository.kits.get(kit.kitName) == kit && kit.enabled) {
                        if (GuiConfig.getBoolean("gui.preview.enabled")) showPreview(player, kit);
                        else claimKit(player, kit);
                    }
                    // Redraws only if this menu is still the open one; a preview or collection
                    // menu opened by the click replaces it.
                    if (CompatUtil.getOpenGui(player) == menu.inventory) fillKitsMenu(player, menu);
                });
            } catch (Exception e) {
                // Fallback icon for a kit whose data could not be read; clicking still tries a
                // direct claim.
                menu.inventory.setItem(slot, ItemHelper.createItem(Material.BARRIER, "&cBłąd odczytu danych", "&7Odbiór chwilowo niedostępny."));
                menu.clickActions.put(slot, event -> claimService.claim(player, kit));
            }
        }
        if (GuiConfig.getBoolean("gui.kits.close.enabled")) {
            int close = GuiConfig.getInt("gui.kits.close.slot");
            // With auto-position on, a close slot already used by a kit is dropped and a free
            // bottom-row slot is searched for instead.
            if (GuiConfig.getBoolean("gui.kits.close.auto-position") && menu.clickActions.containsKey(close)) {
                close = -1;
                // search the bottom row starting from its middle slot
                for (int i = 0; i < 9; i++) {
                    // The bottom row is scanned from its middle outward to the right and then
                    // wraps; for a 54-slot menu the order is 49, 50, 51, 52, 53, 45, 46, 47, 48.
                    int candidate = menu.inventory.getSize() - 9 + (i + 4) % 9;
                    if (!menu.clickActions.containsKey(candidate)) {
                        close = candidate;
                        break;
                    }
                }
            }
            // If every bottom-row slot is taken, close stays -1 and no close button is added.
            if (close >= 0 && !menu.clickActions.containsKey(close)) menu.setButton(close, GuiConfig.buildItem("gui.kits.close"), event -> player.closeInventory());
        }
    }

    /**
     * With the collection GUI enabled, rewards are handed to a collection menu through a callback
     * instead of being given directly.
     */
    private void claimKit(Player player, Kit kit) {
        if (GuiConfig.getBoolean("gui.collection.enabled")) claimService.claimKit(player, kit, rewards -> plugin.lootGui().openCollection(player, rewards));
        else claimService.claim(player, kit);
    }

    private void showPreview(Player player, Kit kit) {
        buildPreview(player, kit, false);
    }

    public void openKitPreview(Player player, Kit kit) {
        if (checkAdmin(player)) buildPreview(player, kit, true);
    }

    /**
     * Player previews are only built for enabled kits, and admin previews for any kit; the size is
     * rounded down to whole rows, so a configured 50 becomes 45.
     */
    private void buildPreview(Player player, Kit kit, boolean readOnly) {
        if (readOnly || kit.enabled) {
            if (kitRepository.kits.get(kit.kitName) != kit) return;
            int size = GuiConfig.getGuiSize("preview") / 9;
            MenuHolder menu = createMenu(player, false, null, kit.kitName, size * 9,
                    GuiConfig.applyPlaceholders(GuiConfig.getText("gui.preview.title"), "kit", kit.displayName));
            menu.previewKit = kit;
            menu.readOnly = readOnly;
            fillPreview(player, menu);
            menu.open(player);
        }
    }

    /**
     * Read-only previews show only the reward items, without decorations, back button or claim
     * button.
     */
    private void fillPreview(Player player, MenuHolder menu) {
        Kit kit = menu.previewKit;
        menu.inventory.clear();
        menu.clickActions.clear();
        if (!menu.readOnly) GuiConfig.fillDecorations("preview", menu.inventory);
        // Shows as many rewards as there are both reward slots and reward entries; null entries
        // leave their slot empty.
        for (int i = 0; i < Math.min(GuiConfig.getRewardSlots().size(), kit.rewards.size()); i++) {
            ItemStack reward = kit.getReward(i);
            // The clone keeps items taken from the menu from being the kit's own stacks.
            if (reward != null) menu.inventory.setItem(GuiConfig.getRewardSlots().get(i), reward.clone());
        }
        if (menu.readOnly) return;
        if (GuiConfig.getBoolean("gui.preview.back.enabled")) {
            menu.setButton(GuiConfig.getInt("gui.preview.back.slot"), GuiConfig.buildItem("gui.preview.back"), event -> openKitsMenu(player));
        }
        try {
            Long last = claimService.getLastClaim(player, kit);
            Kit.KitState status = claimService.getStatus(player, kit, last);
            // Maps each claim state to the config section of its claim button.
            String statusKey = switch (status) {
                case AVAILABLE -> "available";
                case NO_PERMISSION -> "no-permission";
                case COOLDOWN -> "cooldown";
            };
            // One-time kits show a fixed text in place of a remaining time; both placeholders
            // below receive the same value.
            String remaining = kit.once ? "nigdy (zestaw jednorazowy)"
                    : TextUtil.formatDuration(claimService.getRemaining(kit, last));
            ItemStack claim = GuiConfig.buildItem("gui.preview.claim." + statusKey,
                    "czas", remaining, "cooldown", remaining,
                    "kit", kit.displayName, "player", player.getName(), "permission", kit.permission);
            menu.setButton(GuiConfig.getInt("gui.preview.claim.slot"), claim, event -> {
                // If the kit was disabled, deleted or replaced since drawing, the player is sent
                // back to the list.
                if (!kit.enabled || kitRepository.kits.get(kit.kitName) != kit) {
                    openKitsMenu(player);
                    return;
                }
                // Only a plain left click claims; right clicks just redraw the button.
                if (event.getClick() == ClickType.LEFT) claimKit(player, kit);
                if (CompatUtil.getOpenGui(player) == menu.inventory) fillPreview(player, menu);
            });
        } catch (Exception e) {
            // Shown when claim data cannot be read; the slot gets no click action, so clicks on it
            // do nothing.
            menu.inventory.setItem(GuiConfig.getInt("gui.preview.claim.slot"),
                    ItemHelper.createItem(Material.RED_DYE, "&4Brak dostępu",
                            "&8 » &7Nie udało się odczytać danych odbioru."));
        }
    }

    /**
     * Page targets are clamped, so previous on page 0 reopens page 0 and next on the last page
     * reopens the last page.
     */
    private void addPageButtons(MenuHolder menu, Player player, int page, int pages, Consumer<Integer> open) {
        menu.setButton(GuiConfig.getGuiSlot("lists", "previous"), ItemHelper.createButton(Material.RED_DYE, "&cPoprzednia strona"),
                event -> open.accept(Math.max(0, page - 1)));
        menu.setButton(GuiConfig.getGuiSlot("lists", "next"), ItemHelper.createButton(Material.LIME_DYE, "&aNastępna strona"),
                event -> open.accept(Math.min(pages - 1, page + 1)));
    }

    /**
     * Clamps to the last page of a list with total entries; with 28 list slots, 0 or 28 entries
     * give page 0, and 29 entries allow page 1.
     */
    private int clampPage(int page, int total) {
        return Math.max(0, Math.min(page, Math.max(0, (total - 1) / GuiConfig.getGuiItemSlots("lists").size())));
    }

    public void openAdmin(Player player) {
        openAdminPage(player, 0);
    }

    /**
     * Taking any admin page releases this player's kit locks, since the overview itself edits no
     * kit.
     */
    private void openAdminPage(Player player, int requestedPage) {
        if (!checkAdmin(player)) return;
        editLocks.entrySet().removeIf(e -> e.getValue().equals(player.getUniqueId()));
        List<Kit> kits = new ArrayList<>(kitRepository.kits.values());
        int size = GuiConfig.getGuiItemSlots("admin").size();
        // Worked case: with 21 item slots and 22 kits the highest page is (22 - 1) / 21 = 1 and
        // pages below is (22 + 20) / 21 = 2.
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (kits.size() - 1) / size)));
        int pages = Math.max(1, (kits.size() + size - 1) / size);
        MenuHolder menu = createMenu(player, true, null, null, GuiConfig.getGuiSize("admin"),
                GuiConfig.applyPlaceholders(GuiConfig.getText("gui.admin.title"),
                        "version", plugin.getDescription().getVersion(), "page", String.valueOf(page + 1)));
        GuiConfig.fillDecorations("admin", menu.inventory);
        // Fills item slots in order with kits from this page until either the slots or the kits
        // run out.
        for (int i = 0; i < GuiConfig.getGuiItemSlots("admin").size() && page * GuiConfig.getGuiItemSlots("admin").size() + i < kits.size(); i++) {
            Kit kit = kits.get(page * GuiConfig.getGuiItemSlots("admin").size() + i);
            menu.setButton(GuiConfig.getGuiItemSlots("admin").get(i),
                    ItemHelper.createEditorItem(kit.guiItems.get(Kit.KitState.AVAILABLE).getType(), kit.displayName,
                            "Ustawienia zestawu: " + kit.kitName, "Slot: &f" + kit.slot,
                            "Cooldown: &f" + TextUtil.formatDuration(kit.cooldownSeconds)),
                    event -> openKitEditor(player, kit));
        }
        menu.setButton(GuiConfig.getGuiSlot("admin", "previous"), ItemHelper.createButton(Material.RED_DYE, "&cPoprzednia strona"),
                event -> openAdminPage(player, Math.max(0, page - 1)));
        menu.setButton(GuiConfig.getGuiSlot("admin", "next"), ItemHelper.createButton(Material.LIME_DYE, "&aNastępna strona"),
                event -> openAdminPage(player, Math.min(pages - 1, page + 1)));
        menu.setButton(GuiConfig.getGuiSlot("admin", "close"), ItemHelper.createButton(Material.BARRIER, "&cZamknij"), event -> player.closeInventory());
        menu.setButton(GuiConfig.getGuiSlot("admin", "create"), ItemHelper.createEditorItem(Material.YELLOW_BANNER,
                        "Utwórz nowy kit", "Dodaj nowy zestaw do konfiguracji."),
                event -> startInput(player, "ID zestawu", "Dozwolone: " + Messages.highlightPlain("a-z, 0-9, _ i -") + "; maks. 48 znaków.", input -> {
                    // Lowercased and then trimmed, so " VIP " becomes "vip" before validation.
                    String id = input.toLowerCase(Locale.ROOT).trim();
                    // Allows 1 to 48 characters of lowercase letters, digits, underscore and
                    // hyphen.
                    if (!id.matches("[a-z0-9_-]{1,48}")) throw Lang.error("errors.invalid-kit-id");
                    if (kitRepository.kits.containsKey(id)) throw Lang.error("errors.kit-already-exists");
                    if (kitRepository.isMenuFull())
                        throw Lang.error("errors.menu-full");
                    // The new kit takes a free slot.
                    int free = kitRepository.findFreeSlot();
                    // The kit is built with default icons, placed in the repository and only then
                    // written out.
                    Kit kit = new Kit(id);
                    kit.slot = free;
                    kit.buildIcons();
                    kitRepository.kits.put(id, kit);
                    saveKits(player);
                }, () -> openAdminPage(player, page)));
        menu.open(player);
    }

    /**
     * Every editor screen goes through createKitMenu, so opening one takes or renews the admin's
     * lock on this kit.
     */
    public void openKitEditor(Player player, Kit kit) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("editor"),
                "\u1d07\u1d05\u028f\u1d1b\u1d0f\u0280 \u1d22\u1d07\ua731\u1d1b\u1d00\u1d21\u1d1c");
        if (menu == null) return;
        GuiConfig.fillDecorations("editor", menu.inventory);
        // Shared reopen used as the prompt completion and after toggles, so the editor redraws
        // with updated values.
        Runnable reopen = () -> openKitEditor(player, kit);
        menu.setButton(GuiConfig.getGuiSlot("editor", "name"), ItemHelper.createEditorItem(Material.NAME_TAG, "Nazwa", "Nazwa wyświetlana graczom.", "Aktualnie: &f" + kit.displayName),
                event -> startKitInput(player, kit, "nową nazwę zestawu", "Kolory: " + Messages.highlightPlain("& i &#RRGGBB") + ".", input -> {
                    // Names must be non-blank and at most 128 characters.
                    if (input.isBlank() || input.length() > 128) throw Lang.error("errors.invalid-kit-name-length");
                    kit.displayName = input;
                }, reopen));
        menu.setButton(GuiConfig.getGuiSlot("editor", "position"), ItemHelper.createEditorItem(Material.ITEM_FRAME, "Pozycja", "Wybierz pozycję w menu /kit.", "Slot: &f" + kit.slot),
                event -> openPositionEditor(player, kit));
        menu.setButton(GuiConfig.getGuiSlot("editor", "cooldown"), ItemHelper.createEditorItem(Material.CLOCK, "Cooldown", "Czas między kolejnymi odbiorami.", "Aktualnie: &f" + TextUtil.formatDuration(kit.cooldownSeconds)),
                event -> startKitInput(player, kit, "cooldown", "Przykład: " + Messages.highlightPlain("30m, 1h 30m, 1d") + ". " + Messages.highlightPlain("0") + " wyłącza cooldown.", input -> kit.cooldownSeconds = TextUtil.parseDuration(input), reopen));
        menu.setButton(GuiConfig.getGuiSlot("editor", "permission"), ItemHelper.createEditorItem(Material.TRIPWIRE_HOOK, "Permisja", "Ustaw uprawnienie i wymaganie permisji.",
                "Wymagana: " + ItemHelper.yesNo(kit.permissionRequired), "Aktualnie: &f" + (kit.permission.isBlank() ? "brak" : kit.permission)),
                event -> openPermissionEditor(player, kit));
        menu.setButton(GuiConfig.getGuiSlot("editor", "once"), ItemHelper.createEditorItem(Material.TOTEM_OF_UNDYING, "Jednorazowość",
                "Po jednym odebraniu zestawu nie można odebrać go ponownie.", "Włączona: " + ItemHelper.yesNo(kit.once)),
                event -> {
                    // Toggled in memory, written out, then the editor reopens; if saving fails the
                    // reopen is skipped by AbortException.
                    kit.once = !kit.once;
                    saveKits(player);
                    reopen.run();
                });
        menu.setButton(GuiConfig.getGuiSlot("editor", "rewards"), ItemHelper.createEditorItem(Material.CHEST, "Nagrody", "Przedmioty otrzymywane po odebraniu.", "Liczba nagród: &f" + kit.getRewardCount()),
                event -> openRewardEditor(player, kit, 0));
        menu.setButton(GuiConfig.getGuiSlot("editor", "commands"), ItemHelper.createEditorItem(Material.COMMAND_BLOCK, "Komendy", "Akcje dla trzech stanów odbioru."), event -> openCategories(player, kit, true));
        menu.setButton(GuiConfig.getGuiSlot("editor", "appearance"), ItemHelper.createEditorItem(Material.PAINTING, "Wygląd przycisków", "Ikony dostępności, braku rangi i cooldownu."), event -> openCategories(player, kit, false));
        menu.setButton(GuiConfig.getGuiSlot("editor", "delete"), ItemHelper.createEditorItem(Material.LAVA_BUCKET, "Usuń kit", "Wymaga potwierdzenia w nowym oknie."), event -> openDeleteConfirm(player, kit));
        menu.setButton(GuiConfig.getGuiSlot("editor", "status"), ItemHelper.createEditorItem(kit.enabled ? Material.LIME_DYE : Material.RED_DYE,
                "Status zestawu", "Przełącz widoczność i możliwość odbioru kita.", "Włączony: " + ItemHelper.yesNo(kit.enabled)),
                event -> {
                    // Only enabling checks capacity, because a newly enabled kit needs a place in
                    // the player menu; disabling is always allowed.
                    if (!kit.enabled && kitRepository.isMenuFull())
                        throw Lang.error("errors.menu-full");
                    kit.enabled = !kit.enabled;
                    saveKits(player);
                    reopen.run();
                });
        // Back returns to the admin list, which releases the kit lock.
        menu.setBackButton(GuiConfig.getGuiSlot("editor", "back"), () -> openAdmin(player));
        menu.open(player);
    }

    /**
     * Separate confirmation screen under the same kit lock, so a deletion needs two clicks.
     */
    private void openDeleteConfirm(Player player, Kit kit) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("delete"),
                "\u1d1c\ua731\u1d1c\u1d21\u1d00\u0274\u026a\u1d07 \u1d22\u1d07\ua731\u1d1b\u1d00\u1d21\u1d1c");
        if (menu == null) return;
        GuiConfig.fillDecorations("delete", menu.inventory);
        menu.setButton(GuiConfig.getGuiSlot("delete", "confirm"), ItemHelper.createButton(Material.LIME_WOOL, "&aPotwierdź usunięcie: " + kit.kitName), event -> {
            // Removing the kit makes the identity checks in other menus and the timer send their
            // viewers away.
            kitRepository.kits.remove(kit.kitName);
            saveKits(player);
            openAdmin(player);
        });
        menu.setButton(GuiConfig.getGuiSlot("delete", "cancel"), ItemHelper.createButton(Material.RED_WOOL, "&cAnuluj usunięcie"), event -> openKitEditor(player, kit));
        menu.open(player);
    }

    /**
     * Edits whether a permission is required and which node is used.
     */
    private void openPermissionEditor(Player player, Kit kit) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("permissions"), "\u1d18\u1d07\u0280\u1d0d\u026a\ua731\u1d0a\u1d00");
        if (menu == null) return;
        GuiConfig.fillDecorations("permissions", menu.inventory);
        menu.setButton(GuiConfig.getGuiSlot("permissions", "required"), ItemHelper.createEditorItem(Material.LEVER, "Wymaganie permisji", "Przełącz sprawdzanie uprawnienia przy odbiorze.",
                "Włączone: " + ItemHelper.yesNo(kit.permissionRequired)), event -> {
            kit.permissionRequired = !kit.permissionRequired;
            // Turning the requirement on with no node set fills in a default node built from the
            // kit id.
            if (kit.permissionRequired && kit.permission.isBlank()) kit.permission = "stormkits.kit." + kit.kitName;
            saveKits(player);
            openPermissionEditor(player, kit);
        });
        menu.setButton(GuiConfig.getGuiSlot("permissions", "node"), ItemHelper.createEditorItem(Material.TRIPWIRE_HOOK, "Permisja", "Zmień uprawnienie przypisane do kita.", "Aktualnie: &f" + (kit.permission.isBlank() ? "brak" : kit.permission)),
                event -> startKitInput(player, kit, "permisję", "Przykład: " + Messages.highlightPlain("stormkits.vip") + "; " + Messages.highlightPlain("-") + " usuwa wymaganie.", input -> {
                    String permission = input.trim();
                    // "-" clears the node; any other value must be 1 to 128 characters of letters,
                    // digits, dot, underscore, star or hyphen.
                    if (!permission.equals("-") && !permission.matches("[a-zA-Z0-9_.*-]{1,128}")) throw Lang.error("errors.invalid-permission");
                    kit.permission = permission.equals("-") ? "" : permission;
                    // A blank node cannot be required, so clearing it also switches the
                    // requirement off.
                    if (kit.permission.isBlank()) kit.permissionRequired = false;
                }, () -> openPermissionEditor(player, kit)));
        menu.setBackButton(GuiConfig.getGuiSlot("permissions", "back"), () -> openKitEditor(player, kit));
        menu.open(player);
    }

    /**
     * Offers the first 45 slots, or fewer if the player menu is smaller, as kit positions.
     */
    private void openPositionEditor(Player player, Kit kit) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("position"), "\u1d18\u1d0f\u1d22\u028f\u1d04\u1d0a\u1d00");
        if (menu == null) return;
        GuiConfig.fillDecorations("position", menu.inventory);
        for (int slot = 0; slot < Math.min(45, GuiConfig.getGuiSize("kits")); slot++) {
            int target = slot;
            // Marks a slot occupied by the first kit found there, including the kit being edited.
            Kit occupied = kitRepository.kits.values().stream().filter(k -> k.slot == target).findFirst().orElse(null);
            menu.setButton(slot, GuiConfig.buildItem(occupied == null ? "gui.position.free" : "gui.position.occupied",
                            "slot", String.valueOf(slot), "kit", occupied == null ? "" : occupied.displayName, "kit_id", occupied == null ? "" : occupied.kitName),
                    event -> {
                        // Occupancy is checked again against the repository at click time, not
                        // from the state shown when drawing.
                        if (kitRepository.isSlotTaken(target, kit)) {
                            plugin.messages().sendMessage(player, "slot-occupied");
                            return;
                        }
                        kit.slot = target;
                        saveKits(player);
                        openKitEditor(player, kit);
                    });
        }
        menu.setBackButton(GuiConfig.getInt("gui.position.back-slot"), () -> openKitEditor(player, kit));
        menu.open(player);
    }

    /**
     * Labels used on the category buttons for each claim state.
     */
    private String describeState(Kit.KitState state) {
        return switch (state) {
            case AVAILABLE -> "Możliwość odebrania";
            case NO_PERMISSION -> "Brak rangi";
            case COOLDOWN -> "Cooldown / odebrany jednorazowy";
        };
    }

    private Material stateIcon(Kit.KitState state) {
        return switch (state) {
            case AVAILABLE -> Material.CHEST;
            case NO_PERMISSION -> Material.RED_DYE;
            case COOLDOWN -> Material.CLOCK;
        };
    }

    /**
     * Shared by the command and appearance editors; commands chooses which list each state button
     * opens.
     */
    private void openCategories(Player player, Kit kit, boolean commands) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("categories"),
                commands ? "\u1d0b\u1d00\u1d1b\u1d07\u0262\u1d0f\u0280\u026a\u1d07 \u1d0b\u1d0f\u1d0d\u1d07\u0274\u1d05"
                        : "\u1d21\u028f\u0262\u029f\u0105\u1d05 \u1d18\u0280\u1d22\u028f\u1d04\u026a\ua731\u1d0b\u00f3\u1d21");
        if (menu == null) return;
        GuiConfig.fillDecorations("categories", menu.inventory);
        for (Kit.KitState state : Kit.KitState.values()) {
            // Builds the button key from the state name, for example NO_PERMISSION becomes
            // "no-permission".
            menu.setButton(GuiConfig.getGuiSlot("categories", state.name().toLowerCase(Locale.ROOT).replace("_", "-")),
                    ItemHelper.createEditorItem(stateIcon(state), describeState(state),
                            commands ? "Komendy uruchamiane po kliknięciu kita." : "Edytuj ikonę dla tego stanu.",
                            commands ? "Komendy: &f" + kit.commands.get(state).size() : "Materiał: &f" + kit.guiItems.get(state).getType().name()),
                    event -> {
                        if (commands) openCommandList(player, kit, state, 0);
                        else openAppearance(player, kit, state);
                    });
        }
        menu.setBackButton(GuiConfig.getGuiSlot("categories", "back"), () -> openKitEditor(player, kit));
        menu.open(player);
    }

    /**
     * Slots below the reward capacity are editable and the remaining rows above the last row are
     * blocked; with 54 slots and a capacity of 36, slots 36 to 44 are blocked.
     */
    private void openRewardEditor(Player player, Kit kit, int page) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("reward-editor"), "\u0274\u1d00\u0262\u0280\u1d0f\u1d05\u028f");
        if (menu == null) return;
        GuiConfig.fillDecorations("reward-editor", menu.inventory);
        // Setting rewardKit is what lets onInventoryClick, onInventoryDrag and onInventoryClose
        // treat this menu as an item editor.
        menu.rewardKit = kit;
        for (int i = 0; i < GuiConfig.getRewardCapacity(); i++) {
            ItemStack reward = kit.getReward(i);
            if (reward != null) menu.inventory.setItem(i, reward.clone());
        }
        for (int i = GuiConfig.getRewardCapacity(); i < menu.inventory.getSize() - 9; i++) {
            menu.inventory.setItem(i, ItemHelper.createItem(Material.RED_STAINED_GLASS_PANE, "&cZablokowany slot",
                    "&8 » &7Miejsce przycisku w podglądzie zestawu.", "&8 » &7Nie można tutaj ustawiać nagród."));
        }
        // Saves before leaving; the close event that follows then skips because rewardsSaved is
        // set.
        menu.setBackButton(GuiConfig.getInt("gui.reward-editor.back-slot"), () -> {
            saveRewards(player, menu);
            openKitEditor(player, kit);
        });
        menu.open(player);
    }

    /**
     * Runs at most once per menu and only if the kit is still registered; the first capacity slots
     * are written back, with empty slots stored as null.
     */
    private void saveRewards(Player player, MenuHolder menu) {
        if (menu.rewardsSaved || menu.rewardKit == null || kitRepository.kits.get(menu.rewardKit.kitName) != menu.rewardKit) return;
        for (int i = 0; i < GuiConfig.getRewardCapacity(); i++) {
            ItemStack item = menu.inventory.getItem(i);
            menu.rewardKit.setReward(i, hasItem(item) ? item : null);
        }
        saveKits(player);
        menu.rewardsSaved = true;
    }

    /**
     * Edits the kit's own command list in place, so each change is visible once saveKits writes
     * it.
     */
    private void openCommandList(Player player, Kit kit, Kit.KitState state, int requestedPage) {
        List<String> commands = kit.commands.get(state);
        int page = clampPage(requestedPage, commands.size());
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("lists"), "\u1d0b\u1d0f\u1d0d\u1d07\u0274\u1d05\u028f &7(" + (page + 1) + ")");
        if (menu == null) return;
        GuiConfig.fillDecorations("lists", menu.inventory);
        Runnable reopen = () -> openCommandList(player, kit, state, page);
        for (int i = 0; i < GuiConfig.getGuiItemSlots("lists").size() && page * GuiConfig.getGuiItemSlots("lists").size() + i < commands.size(); i++) {
            int index = page * GuiConfig.getGuiItemSlots("lists").size() + i;
            menu.setButton(GuiConfig.getGuiItemSlots("lists").get(i), ItemHelper.createItem(Material.PAPER, "&6Komenda #" + (index + 1),
                            "&f" + commands.get(index), "", "&aKliknij &2LPM&a, aby edytować!",
                            "&bKliknij &3PPM&b, aby przesunąć do góry!", "&cKliknij &4SHIFT + PPM&c, aby usunąć!"),
                    event -> {
                        if (event.getClick() == ClickType.SHIFT_RIGHT) {
                            // index was fixed when the menu was drawn; reopening after each change
                            // rebuilds buttons with current indexes.
                            commands.remove(index);
                            saveKits(player);
                            reopen.run();
                        } else if (event.isRightClick() && index > 0) {
                            // Right click swaps the line with the one above; the first line cannot
                            // move up.
                            Collections.swap(commands, index, index - 1);
                            saveKits(player);
                            reopen.run();
                        } else if (event.isLeftClick()) {
                            // Left click replaces the command at this index with the parsed input.
                            startKitInput(player, kit, "komendę", "Domyślnie konsola; " + Messages.highlightPlain("[player]") + " wykonuje jako gracz.", input -> commands.set(index, parseCommand(input)), reopen);
                        }
                    });
        }
        menu.setButton(GuiConfig.getGuiSlot("lists", "add"), ItemHelper.createEditorItem(Material.AMETHYST_SHARD, "Dodaj komendę", "Domyślnie wykonywane przez konsolę.",
                "Zmienne: {player}, {uuid}, {kit}, {kit_id}", "{cooldown}, {seconds}, {permission}"),
                event -> startKitInput(player, kit, "komendę", "Przykład: " + Messages.highlightPlain("say {player} odebrał {kit}") + ".", input -> {
                    // The list is capped at 128 commands.
                    if (commands.size() >= 128) throw Lang.error("errors.too-many-commands");
                    commands.add(parseCommand(input));
                }, reopen));
        addPageButtons(menu, player, page, Math.max(1, (commands.size() + GuiConfig.getGuiItemSlots("lists").size() - 1) / GuiConfig.getGuiItemSlots("lists").size()),
                value -> openCommandList(player, kit, state, value));
        menu.setBackButton(GuiConfig.getGuiSlot("lists", "back"), () -> openCategories(player, kit, true));
        menu.open(player);
    }

    /**
     * Trims, then requires 1 to 512 characters with no line breaks; a bare "[console]" or
     * "[player]" prefix with optional slash is rejected, so "[player] /" fails and "[player]
     * spawn" passes.
     */
    private static String parseCommand(String input) {
        String command = input.trim();
        if (command.isBlank() || command.length() > 512 || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0)
            throw Lang.error("errors.invalid-command-length");
        if (command.matches("\\[(console|player)]\\s*/?\\s*")) throw Lang.error("errors.empty-command");
        return command;
    }

    /**
     * stack is the kit's icon for this state, and edits change its meta in place before saving.
     */
    private void openAppearance(Player player, Kit kit, Kit.KitState state) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("appearance"),
                "\u1d07\u1d05\u028f\u1d1b\u1d0f\u0280 \u1d18\u0280\u1d22\u028f\u1d04\u026a\ua731\u1d0b\u1d1c");
        if (menu == null) return;
        GuiConfig.fillDecorations("appearance", menu.inventory);
        Runnable reopen = () -> openAppearance(player, kit, state);
        ItemStack stack = kit.guiItems.get(state);
        // Captured at draw time; the glow button sets the opposite value and reopens to redraw.
        boolean glint = CompatUtil.hasGlint(stack.getItemMeta());
        menu.inventory.setItem(GuiConfig.getGuiSlot("appearance", "preview"), stack.clone());
        menu.setButton(GuiConfig.getGuiSlot("appearance", "icon"), ItemHelper.createEditorItem(stack.getType(), "Ikona",
                "Wybierz przedmiot z listy ikon.", "Wyszukiwanie nazwy przez tabliczkę."), event -> openIconPicker(player, kit, state, 0, ""));
        // clicking an item in the player's own inventory uses it as the icon
        menu.playerClick = event -> {
            // Clicks on empty slots of the player's inventory are ignored.
            if (!hasItem(event.getCurrentItem())) return;
            ItemStack selected = event.getCurrentItem().clone();
            // The icon is a copy of the clicked item with its amount forced to 1; the player's own
            // item is untouched.
            selected.setAmount(1);
            kit.guiItems.put(state, selected);
            saveKits(player);
            reopen.run();
        };
        menu.setButton(GuiConfig.getGuiSlot("appearance", "name"), ItemHelper.createEditorItem(Material.NAME_TAG, "Nazwa przycisku", "Kolory & i &#RRGGBB; zmienna {kit}."),
                event -> startKitInput(player, kit, "nazwę przycisku", Messages.highlightPlain("-") + " usuwa nazwę. Dostępne kolory i zmienna " + Messages.highlightPlain("{kit}") + ".", input -> {
                    // Names over 128 characters are rejected; "-" removes the display name instead
                    // of setting one.
                    if (input.length() > 128) throw Lang.error("errors.icon-name-too-long");
                    ItemMeta meta = stack.getItemMeta();
                    meta.setDisplayName(input.equals("-") ? null : TextUtil.colorize(input));
                    stack.setItemMeta(meta);
                }, reopen));
        menu.setButton(GuiConfig.getGuiSlot("appearance", "lore"), ItemHelper.createEditorItem(Material.WRITABLE_BOOK, "Lore", "Dodawaj, edytuj i usuwaj linie opisu.",
                        "Zmienne: {kit}, {player}, {cooldown}", "{seconds}, {permission}, {kit_id}, {uuid}"),
                event -> openLoreLines(player, kit, state, 0));
        menu.setButton(GuiConfig.getGuiSlot("appearance", "glowing"), ItemHelper.createEditorItem(Material.GLOWSTONE_DUST, "Glowing",
                        "Efekt poświaty niezależnie od enchantów.", "Włączony: " + ItemHelper.yesNo(glint)),
                event -> {
                    ItemMeta meta = stack.getItemMeta();
                    CompatUtil.setGlint(meta, !glint);
                    stack.setItemMeta(meta);
                    saveKits(player);
                    reopen.run();
                });
        menu.setButton(GuiConfig.getGuiSlot("appearance", "flags"), ItemHelper.createEditorItem(Material.WHITE_BANNER, "Flagi przedmiotu",
                "Przełącz widoczność informacji o ikonie."), event -> openItemFlags(player, kit, state));
        menu.setButton(GuiConfig.getGuiSlot("appearance", "enchants"), ItemHelper.createEditorItem(Material.ENCHANTED_BOOK, "Enchanty",
                "Dodaj, zmień lub usuń enchanty ikony."), event -> openEnchants(player, kit, state, 0));
        menu.setBackButton(GuiConfig.getGuiSlot("appearance", "back"), () -> openCategories(player, kit, false));
        menu.open(player);
    }

    /**
     * Lists materials matching the search text, minus those hidden in config, and pages them over
     * the picker's item slots.
     */
    private void openIconPicker(Player player, Kit kit, Kit.KitState state, int requestedPage, String input) {
        List<Material> materials = MaterialSearch.findMaterials(input).stream()
                .filter(material -> !GuiConfig.getStringList("gui.icon-picker.hidden-materials").contains(material.name())).toList();
        // Same clamping as clampPage but over the picker's slots; an empty result still gives page
        // 0 of 1.
        int page = Math.max(0, Math.min(requestedPage, Math.max(0, (materials.size() - 1) / GuiConfig.getGuiItemSlots("icon-picker").size())));
        int pages = Math.max(1, (materials.size() + GuiConfig.getGuiItemSlots("icon-picker").size() - 1) / GuiConfig.getGuiItemSlots("icon-picker").size());
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("icon-picker"),
                "\u1d21\u028f\u0299\u026a\u1d07\u0280\u1d22 \u026a\u1d0b\u1d0f\u0274\u0119 &7(" + (page + 1) + "/" + pages + ")");
        if (menu == null) return;
        GuiConfig.fillDecorations("icon-picker", menu.inventory);
        for (int i = 0; i < GuiConfig.getGuiItemSlots("icon-picker").size() && page * GuiConfig.getGuiItemSlots("icon-picker").size() + i < materials.size(); i++) {
            Material material = materials.get(page * GuiConfig.getGuiItemSlots("icon-picker").size() + i);
            menu.setButton(GuiConfig.getGuiItemSlots("icon-picker").get(i), ItemHelper.createItem(material,
                            "&7Ikona: &6" + material.name(), "", "&aKliknij &2LPM&a, aby wybrać!"),
                    event -> {
                        // The current icon is copied and only its material changed, so name, lore,
                        // flags and enchants carry over.
                        ItemStack selected = kit.guiItems.get(state).clone();
                        selected.setType(material);
                        kit.guiItems.put(state, selected);
                        saveKits(player);
                        openAppearance(player, kit, state);
                    });
        }
        // With no matches a barrier marks the first item slot; it gets no click action.
        if (materials.isEmpty()) {
            menu.inventory.setItem(GuiConfig.getGuiItemSlots("icon-picker").get(0), ItemHelper.createItem(Material.BARRIER, "&cBrak wyników",
                    "&8 » &7Zmień wyszukiwaną nazwę."));
        }
        menu.setButton(GuiConfig.getGuiSlot("icon-picker", "search"), ItemHelper.createItem(Material.OAK_SIGN,
                        "&aSzybka wyszukiwarka", "", "&8 » &7Wyszukaj przedmiot po nazwie.",
                        "&8 » &7Filtr: &f" + (input.isBlank() ? "brak" : input), "", "&aKliknij &2LPM&a, aby wyszukać!",
                        "&bKliknij &3PPM&b, aby wyczyścić filtr!"),
                event -> {
                    if (event.isRightClick()) openIconPicker(player, kit, state, 0, "");
                    else plugin.signSearch().openSignInput(player, value -> openIconPicker(player, kit, state, 0, value == null ? input : value));
                });
        menu.setButton(GuiConfig.getGuiSlot("icon-picker", "previous"), ItemHelper.createButton(Material.ARROW, "&cPoprzednia strona"),
                event -> openIconPicker(player, kit, state, Math.max(0, page - 1), input));
        menu.setBackButton(GuiConfig.getGuiSlot("icon-picker", "back"), () -> openAppearance(player, kit, state));
        menu.setButton(GuiConfig.getGuiSlot("icon-picker", "next"), ItemHelper.createButton(Material.ARROW, "&aNastępna strona"),
                event -> openIconPicker(player, kit, state, Math.min(pages - 1, page + 1), input));
        menu.open(player);
    }

    /**
     * Edits lore on a working copy and writes the whole list back into the icon's meta on each
     * change.
     */
    private void openLoreLines(Player player, Kit kit, Kit.KitState state, int requestedPage) {
        ItemStack stack = kit.guiItems.get(state);
        // An icon without lore is treated as an empty list.
        List<String> lore = new ArrayList<>(Objects.requireNonNullElse(stack.getItemMeta().getLore(), List.of()));
        int page = clampPage(requestedPage, lore.size());
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("lists"), "\u029f\u1d0f\u0280\u1d07 &7(" + (page + 1) + ")");
        if (menu == null) return;
        GuiConfig.fillDecorations("lists", menu.inventory);
        Runnable reopen = () -> openLoreLines(player, kit, state, page);
        // Writes the edited list into the icon's meta; saveKits is still needed to store it.
        Consumer<List<String>> save = updated -> {
            ItemMeta meta = stack.getItemMeta();
            meta.setLore(updated);
            stack.setItemMeta(meta);
        };
        for (int i = 0; i < GuiConfig.getGuiItemSlots("lists").size() && page * GuiConfig.getGuiItemSlots("lists").size() + i < lore.size(); i++) {
            int index = page * GuiConfig.getGuiItemSlots("lists").size() + i;
            menu.setButton(GuiConfig.getGuiItemSlots("lists").get(i), ItemHelper.createItem(Material.PAPER, "&6Linia #" + (index + 1),
                            lore.get(index), "", "&aKliknij &2LPM&a, aby edytować!",
                            "&bKliknij &3PPM&b, aby przesunąć do góry!", "&cKliknij &4SHIFT + PPM&c, aby usunąć!"),
                    event -> {
                        if (event.getClick() == ClickType.SHIFT_RIGHT) {
                            // Remove, write back, save and reopen happen in this order so the
                            // redrawn list matches what was saved.
                            lore.remove(index);
                            save.accept(lore);
                            saveKits(player);
                            reopen.run();
                        } else if (event.isRightClick() && index > 0) {
                            Collections.swap(lore, index, index - 1);
                            save.accept(lore);
                            saveKits(player);
                            reopen.run();
                        } else if (event.isLeftClick()) {
                            startKitInput(player, kit, "treść linii lore", Messages.highlightPlain("-") + " = pusta linia.", input -> {
                                // The copy is written back inside the prompt, so startKitInput
                                // saves it only after parsing succeeds.
                                lore.set(index, parseLoreLine(input));
                                save.accept(lore);
                            }, reopen);
                        }
                    });
        }
        menu.setButton(GuiConfig.getGuiSlot("lists", "add"), ItemHelper.createEditorItem(Material.AMETHYST_SHARD, "Dodaj linię", "Kolory & i &#RRGGBB."),
                event -> startKitInput(player, kit, "treść linii lore", Messages.highlightPlain("-") + " = pusta linia.", input -> {
                    // Lore is capped at 128 lines.
                    if (lore.size() >= 128) throw Lang.error("errors.too-many-lore-lines");
                    lore.add(parseLoreLine(input));
                    save.accept(lore);
                }, reopen));
        addPageButtons(menu, player, page, Math.max(1, (lore.size() + GuiConfig.getGuiItemSlots("lists").size() - 1) / GuiConfig.getGuiItemSlots("lists").size()),
                value -> openLoreLines(player, kit, state, value));
        menu.setBackButton(GuiConfig.getGuiSlot("lists", "back"), () -> openAppearance(player, kit, state));
        menu.open(player);
    }

    /**
     * Lines over 256 characters are rejected; "-" gives an empty line, and anything else is
     * colorized.
     */
    private static String parseLoreLine(String input) {
        if (input.length() > 256) throw Lang.error("errors.lore-line-too-long");
        return input.equals("-") ? "" : TextUtil.colorize(input);
    }

    /**
     * One toggle per item flag in enum order; flags beyond the number of list slots are not shown,
     * as this screen has no pages.
     */
    private void openItemFlags(Player player, Kit kit, Kit.KitState state) {
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("lists"),
                "\ua730\u029f\u1d00\u0262\u026a \u1d18\u0280\u1d22\u1d07\u1d05\u1d0d\u026a\u1d0f\u1d1b\u1d1c");
        if (menu == null) return;
        GuiConfig.fillDecorations("lists", menu.inventory);
        ItemStack stack = kit.guiItems.get(state);
        int i = 0;
        // i counts flags placed and stops once every list slot is used.
        for (ItemFlag flag : ItemFlag.values()) {
            if (i >= GuiConfig.getGuiItemSlots("lists").size()) break;
            boolean active = stack.getItemMeta().hasItemFlag(flag);
            menu.setButton(GuiConfig.getGuiItemSlots("lists").get(i++), ItemHelper.createEditorItem(active ? Material.LIME_DYE : Material.GRAY_DYE,
                    flag.name(), "Przełącz flagę ikony.", "Włączona: " + ItemHelper.yesNo(active)), event -> {
                ItemMeta meta = stack.getItemMeta();
                // Each click reads the current meta and flips the flag, so it works even if the
                // drawn state is stale.
                if (meta.hasItemFlag(flag)) meta.removeItemFlags(flag);
                else meta.addItemFlags(flag);
                stack.setItemMeta(meta);
                saveKits(player);
                openItemFlags(player, kit, state);
            });
        }
        menu.setBackButton(GuiConfig.getGuiSlot("lists", "back"), () -> openAppearance(player, kit, state));
        menu.open(player);
    }

    /**
     * Lists every registered enchantment, sorted by namespaced key so paging is stable between
     * openings.
     */
    private void openEnchants(Player player, Kit kit, Kit.KitState state, int requestedPage) {
        List<Enchantment> enchantments = new ArrayList<>();
        Registry.ENCHANTMENT.forEach(enchantments::add);
        enchantments.sort(Comparator.comparing(enchantment -> enchantment.getKey().toString()));
        int page = clampPage(requestedPage, enchantments.size());
        MenuHolder menu = createKitMenu(player, kit, GuiConfig.getGuiSize("lists"), "\u1d07\u0274\u1d04\u029c\u1d00\u0274\u1d1b\u028f &7(" + (page + 1) + ")");
        if (menu == null) return;
        GuiConfig.fillDecorations("lists", menu.inventory);
        ItemStack stack = kit.guiItems.get(state);
        for (int i = 0; i < GuiConfig.getGuiItemSlots("lists").size() && page * GuiConfig.getGuiItemSlots("lists").size() + i < enchantments.size(); i++) {
            Enchantment enchantment = enchantments.get(page * GuiConfig.getGuiItemSlots("lists").size() + i);
            menu.setButton(GuiConfig.getGuiItemSlots("lists").get(i), ItemHelper.createItem(Material.ENCHANTED_BOOK,
                            "&6" + enchantment.getKey().getKey(), "", "&8 » &7Ustaw poziom enchantu ikony.", "",
                            "&8 » &7Poziom: &f" + stack.getEnchantmentLevel(enchantment), "", "&aKliknij &2LPM&a, aby ustawić poziom!",
                            "&cKliknij &4SHIFT + PPM&c, aby usunąć enchant!"),
                    event -> {
                        if (event.getClick() == ClickType.SHIFT_RIGHT) {
                            // Shift plus right click removes the enchantment without a prompt.
                            stack.removeEnchantment(enchantment);
                            saveKits(player);
                            openEnchants(player, kit, state, page);
                        } else {
                            // Any other click asks for a level from 0 to 255; 0 removes it, and
                            // other levels go through addUnsafeEnchantment, which allows levels
                            // past the normal maximum.
                            startKitInput(player, kit, "poziom enchantu", "Zakres: " + Messages.highlightPlain("1–255") + "; " + Messages.highlightPlain("0") + " usuwa enchant.", input -> {
                                int level = parseBoundedInt(input, 0, 255);
                                if (level == 0) stack.removeEnchantment(enchantment);
                                else stack.addUnsafeEnchantment(enchantment, level);
                            }, () -> openEnchants(player, kit, state, page));
                        }
                    });
        }
        addPageButtons(menu, player, page, Math.max(1, (enchantments.size() + GuiConfig.getGuiItemSlots("lists").size() - 1) / GuiConfig.getGuiItemSlots("lists").size()),
                value -> openEnchants(player, kit, state, value));
        menu.setBackButton(GuiConfig.getGuiSlot("lists", "back"), () -> openAppearance(player, kit, state));
        menu.open(player);
    }

    /**
     * Accepts only whole numbers within min and max; parse errors and out-of-range values give the
     * same error with the bounds filled in.
     */
    private static int parseBoundedInt(String input, int min, int max) {
        try {
            int number = Integer.parseInt(input.trim());
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException ignored) {
        }
        throw Lang.error("errors.number", "min", String.valueOf(min), "max", String.valueOf(max));
    }

    /**
     * Treats null, air and zero-amount stacks as empty.
     */
    private static boolean hasItem(ItemStack stack) {
        return stack != null && !stack.getType().isAir() && stack.getAmount() > 0;
    }

    /**
     * Runs at the highest priority and cancels every click in these menus first, so no item moves
     * unless a later branch uncancels it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder menu)) return;
        // Remembered so the reward editor keeps a cancellation made by an earlier handler.
        boolean alreadyCancelled = event.isCancelled();
        event.setCancelled(true);
        // Clicks from anyone but the menu's owner stay cancelled and do nothing.
        if (!(event.getWhoClicked() instanceof Player player) || !menu.owner.equals(player.getUniqueId())) return;
        // Admin menus close if the player lost the admin permission or the kit lock now belongs to
        // someone else.
        if (menu.adminMenu && (!checkAdmin(player) || menu.lockKey != null && !player.getUniqueId().equals(editLocks.get(menu.lockKey)))) {
            player.closeInventory();
            return;
        }
        // If the menu's kit is gone, the player is moved to the matching top-level menu.
        if (menu.kitId != null && !kitRepository.kits.containsKey(menu.kitId)) {
            if (menu.adminMenu) openAdminMenu(player);
            else openKitsMenu(player);
            return;
        }
        // reward slots and the player's inventory behave like a normal inventory in the reward editor
        if (menu.rewardKit != null && (event.getRawSlot() < GuiConfig.getRewardCapacity() || event.getRawSlot() >= menu.inventory.getSize())) {
            // Double-click collecting stays cancelled, since it gathers matching items from the
            // whole view, including buttons and blocked slots.
            if (alreadyCancelled || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) return;
            // Shift-clicks from the player's inventory are handled here so items land only in
            // reward slots; the returned count stays in the player's slot.
            if (event.getRawSlot() >= menu.inventory.getSize() && event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                ItemStack moved = event.getCurrentItem();
                if (hasItem(moved)) {
                    int remaining = StackInserter.addStackToSlots(menu.inventory, moved, GuiConfig.getRewardCapacity());
                    if (remaining == 0) event.setCurrentItem(null);
                    else {
                        ItemStack leftover = moved.clone();
                        leftover.setAmount(remaining);
                        event.setCurrentItem(leftover);
                    }
                }
            } else event.setCancelled(false);
            return;
        }
        // Only left, right and shift-right clicks trigger menu actions.
        if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT && event.getClick() != ClickType.SHIFT_RIGHT) return;
        int slot = event.getRawSlot();
        // Top-menu slots use their slot action; clicks in the player's own inventory use
        // playerClick, which only the appearance editor sets.
        Consumer<InventoryClickEvent> action = slot >= 0 && slot < menu.inventory.getSize() ? menu.clickActions.get(slot)
                : event.getClickedInventory() == player.getInventory() ? menu.playerClick : null;
        if (action == null) return;
        // Runs on the next tick so actions can close and open inventories outside the click event;
        // the checks are repeated because the menu or lock may have changed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || CompatUtil.getOpenGui(player) != menu.inventory) return;
            if (menu.adminMenu && (!player.hasPermission("stormkits.admin") || menu.lockKey != null && !player.getUniqueId().equals(editLocks.get(menu.lockKey)))) return;
            // AbortException means saveKits already told the player; IllegalArgumentException is
            // shown as an error; anything else is logged with a generic message.
            try {
                ItemHelper.playClickSound(player);
                action.accept(event);
            } catch (AbortException ignored) {
            } catch (IllegalArgumentException e) {
                plugin.messages().sendError(player, e);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Błąd GUI", e);
                plugin.messages().sendMessage(player, "gui-failed");
            }
        });
    }

    /**
     * Drags are allowed only in a reward editor by its owner holding admin permission and the kit
     * lock, and are cancelled if any dragged slot lies in the blocked or button rows.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder menu)) return;
        boolean allowed = menu.rewardKit != null && menu.owner.equals(event.getWhoClicked().getUniqueId())
                && event.getWhoClicked().hasPermission("stormkits.admin") && menu.owner.equals(editLocks.get(menu.lockKey));
        if (!allowed || event.getRawSlots().stream().anyMatch(slot -> slot >= GuiConfig.getRewardCapacity() && slot < menu.inventory.getSize()))
            event.setCancelled(true);
    }

    /**
     * Runs on the async chat thread, so it only cancels the message and passes the captured prompt
     * to handleInput on the main thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        PendingInput input = pendingInputs.get(uuid);
        if (input == null) return;
        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> handleInput(event.getPlayer(), input, message));
    }

    /**
     * Only cancel-input commands are taken over; other commands pass through while a prompt waits.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        PendingInput input = pendingInputs.get(event.getPlayer().getUniqueId());
        if (input != null && Messages.isCancelInput(event.getMessage())) {
            event.setCancelled(true);
            handleInput(event.getPlayer(), input, event.getMessage());
        }
    }

    /**
     * Consumes one prompt, then handles expiry, cancellation, accepted input or an error, each
     * ending with onDone, a repeated prompt, or cleanup.
     */
    private void handleInput(Player player, PendingInput input, String message) {
        UUID uuid = player.getUniqueId();
        // The conditional remove lets only one message consume a given prompt; a message arriving
        // after expiry, cancel or replacement is dropped.
        if (!pendingInputs.remove(uuid, input)) return;
        plugin.messages().clearTitle(player);
        // A player who went offline or lost admin rights loses all sessions and locks instead of
        // returning to a menu.
        if (!player.isOnline() || !checkAdmin(player)) {
            cleanup(uuid);
            return;
        }
        // A message sent after the deadline but before the timer removed the prompt is treated as
        // expired.
        if (System.currentTimeMillis() > input.expiresAt()) {
            plugin.messages().sendMessage(player, "edit-expired");
            input.onDone().run();
            return;
        }
        if (Messages.isCancelInput(message)) {
            plugin.messages().sendMessage(player, "edit-cancelled");
            input.onDone().run();
            return;
        }
        try {
            input.onInput().accept(message);
            plugin.messages().sendMessage(player, "edit-saved", "field", input.prompt());
            input.onDone().run();
        } catch (AbortException ignored) {
            input.onDone().run();
        } catch (IllegalArgumentException e) {
            plugin.messages().sendError(player, e);
            pendingInputs.put(uuid, new PendingInput(System.currentTimeMillis() + GuiConfig.getInt("input.timeout-seconds") * 1000L,
                    input.prompt(), input.subtitle(), input.onInput(), input.onDone()));
            plugin.messages().sendPrompt(player, input.prompt(), input.subtitle());
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Błąd edycji wartości na czacie", e);
            plugin.messages().sendMessage(player, "edit-failed");
            cleanup(uuid);
        }
    }

    /**
     * Saves reward edits at once on close; lock release is deferred one tick so a menu or prompt
     * opened right after can keep the lock.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder menu)) return;
        if (menu.rewardKit != null && event.getPlayer() instanceof Player player) {
            try {
                saveRewards(player, menu);
            } catch (AbortException ignored) {
            }
        }
        // During shutdown nothing more is scheduled.
        if (disabled) return;
        UUID uuid = event.getPlayer().getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            // A chat prompt or sign search in progress keeps the lock while the inventory is
            // closed.
            if (pendingInputs.containsKey(uuid) || plugin.signSearch() != null && plugin.signSearch().hasPendingInput(uuid)) return;
            // Moving into another kit-locked menu keeps the locks as they are.
            if (player != null && CompatUtil.getOpenGui(player).getHolder() instanceof MenuHolder next && next.lockKey != null) return;
            editLocks.entrySet().removeIf(e -> e.getValue().equals(uuid));
        });
    }

    /**
     * Leaving the server drops prompts, locks and loaded claim data for that player.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    /**
     * Titles are only cleared for online players; for offline ones the prompt is just removed.
     */
    private void cleanup(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) cancelInput(player);
        else pendingInputs.remove(uuid);
        editLocks.entrySet().removeIf(e -> e.getValue().equals(uuid));
        claimStore.unloadPlayer(uuid);
    }

    /**
     * True only when an online player has a reward editor open.
     */
    public boolean hasEditorOpen() {
        return Bukkit.getOnlinePlayers().stream().anyMatch(player -> CompatUtil.getOpenGui(player).getHolder() instanceof MenuHolder menu && menu.rewardKit != null);
    }

    /**
     * Same reset as shutdown, but the refresh task keeps running and the close handler stays
     * active.
     */
    public void clearSessions() {
        for (UUID uuid : new ArrayList<>(pendingInputs.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) cancelInput(player);
        }
        pendingInputs.clear();
        editLocks.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (CompatUtil.getOpenGui(player).getHolder() instanceof MenuHolder) player.closeInventory();
        }
    }

    /**
     * Thrown after saveKits reports a failure; callers catch it to stop the current action
     * silently.
     */
    private static final class AbortException extends RuntimeException {
    }

    /**
     * One chat prompt: millisecond deadline, prompt and subtitle text, the value handler, and the
     * step that reopens a menu afterwards.
     */
    private record PendingInput(long expiresAt, String prompt, String subtitle, Consumer<String> onInput, Runnable onDone) {
    }

    /**
     * Links a Bukkit inventory to its menu state; handlers find it through the inventory's holder.
     */
    private final class MenuHolder implements InventoryHolder {
        final UUID owner;
        final boolean adminMenu;
        /**
         * Kit name whose lock must still be held for clicks to run; null for menus that edit no
         * kit.
         */
        final String lockKey;
        /**
         * Kit the menu shows; when it leaves the repository, clicks send the player to a top-level
         * menu.
         */
        final String kitId;
        /**
         * Slot-to-action map filled by setButton; slots without an entry do nothing on click.
         */
        final Map<Integer, Consumer<InventoryClickEvent>> clickActions = new HashMap<>();
        Inventory inventory;
        Consumer<InventoryClickEvent> playerClick;
        boolean kitsMenu;
        Kit previewKit;
        boolean readOnly;
        Kit rewardKit;
        /**
         * Set once rewards are saved so the back button and the close event do not save twice.
         */
        boolean rewardsSaved;

        MenuHolder(Player owner, boolean adminMenu, String lockKey, String kitId, int size, String title) {
            this.owner = owner.getUniqueId();
            this.adminMenu = adminMenu;
            this.lockKey = lockKey;
            this.kitId = kitId;
            // The inventory is created with this holder, which is how the handlers recognise their
            // own menus.
            this.inventory = Bukkit.createInventory(this, size, TextUtil.colorize(GuiConfig.getText("gui.title-prefix") + title));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        /**
         * Places the item and action together; a later call on the same slot replaces both.
         */
        void setButton(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
            inventory.setItem(slot, item);
            clickActions.put(slot, action);
        }

        void setBackButton(int slot, Runnable action) {
            setButton(slot, ItemHelper.createButton(Material.BARRIER, "&cPowrót"), event -> action.run());
        }

        /**
         * Any running prompt is cancelled before the inventory opens, so a menu and a chat prompt
         * are never active together.
         */
        void open(Player player) {
            cancelInput(player);
            ItemHelper.playClickSound(player);
            player.openInventory(inventory);
        }
    }
}
