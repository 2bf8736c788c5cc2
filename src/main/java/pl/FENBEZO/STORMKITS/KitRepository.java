/*
 * Loads kits and menu decorations from kits.yml into two public maps, validates them, and writes
 * them back. loadFile reads every kit section and rejects bad slots, pages, cooldowns and rewards.
 * assignSlots then merges kits from later pages into the single 45-slot menu. With migrate on, a
 * missing file is replaced by a sample kit. A file that uses the "page" key, the old default lore
 * or the old default glass border is copied to a backup and rewritten by save. The other methods
 * answer slot questions against the kits map.
 */
package pl.FENBEZO.STORMKITS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class KitRepository {
    private final Path kitsFile;
    /**
     * Kept in file order, which decides which later-page kits keep their slots in assignSlots.
     */
    public final Map<String, Kit> kits = new LinkedHashMap<>();
    /**
     * Menu slot to decoration item, with slots from 0 to 44.
     */
    public final Map<Integer, ItemStack> decorations = new HashMap<>();

    public KitRepository(Path pluginDirectory) {
        kitsFile = pluginDirectory.resolve("kits.yml");
    }

    public void load() throws Exception {
        loadFile(true);
    }

    public void loadFile(boolean migrate) throws Exception {
        if (!Files.exists(kitsFile)) {
            // Without migrate a missing file is an error rather than a reason to create one.
            if (!migrate) {
                throw new IOException("Brak pliku kits.yml.");
            }
            Kit kit = new Kit("testowy");
            kit.buildIcons();
            kit.rewards.add(new ItemStack(Material.DIAMOND, 3));
            kits.put(kit.kitName, kit);
            save();
            return;
        }
        YamlConfiguration kitsYml = new YamlConfiguration();
        kitsYml.load(kitsFile.toFile());
        ConfigurationSection kitsSection = kitsYml.getConfigurationSection("kits");
        Map<String, Integer> pageNumbers = new HashMap<>();
        boolean outdated = false;
        if (kitsSection != null) {
            for (String name : kitsSection.getKeys(false)) {
                ConfigurationSection configuredKit = Objects.requireNonNull(kitsSection.getConfigurationSection(name));
                // The claim key defaults to the kit name unless claim-key is set.
                Kit kit = new Kit(name, configuredKit.getString("claim-key", name));
                kit.displayName = configuredKit.getString("name", name);
                kit.slot = configuredKit.getInt("slot", 22);
                int page = configuredKit.getInt("page", 0);
                pageNumbers.put(name, page);
                // Any kit with a "page" key marks the file for rewrite, since save writes no
                // pages.
                outdated |= configuredKit.contains("page");
                kit.cooldownSeconds = configuredKit.getLong("cooldown", 86400L);
                kit.once = configuredKit.getBoolean("once");
                kit.enabled = configuredKit.getBoolean("enabled", true);
                kit.permission = configuredKit.getString("permission", "");
                // Requiring the permission defaults to true exactly when a non-blank permission is
                // set.
                kit.permissionRequired = configuredKit.getBoolean("require-permission", !kit.permission.isBlank());
                // The cooldown cap of 315360000 seconds is 3650 days; a slot must fit the 45 slots
                // of the menu.
                if (kit.slot < 0 || kit.slot > 44 || page < 0 || page > 99
                        || kit.cooldownSeconds < 0 || kit.cooldownSeconds > 315360000) {
                    throw new IOException("Niepoprawny slot, strona lub cooldown zestawu: " + name);
                }
                kit.buildIcons();
                for (Object object : configuredKit.getList("rewards", List.of())) {
                    // A null entry is kept as null rather than dropped, so the other rewards keep
                    // their list positions.
                    if (object == null) {
                        kit.rewards.add(null);
                    } else if (object instanceof ItemStack reward && !reward.getType().isAir() && reward.getAmount() >= 1) {
                        kit.rewards.add(reward.clone());
                    } else {
                        throw new IOException("Niepoprawna nagroda zestawu: " + name);
                    }
                }
                for (Kit.KitState state : Kit.KitState.values()) {
                    String stateName = state.name().toLowerCase(Locale.ROOT);
                    kit.commands.put(state, new ArrayList<>(configuredKit.getStringList("commands." + stateName)));
                    ItemStack icon = configuredKit.getItemStack("icons." + stateName);
                    if (icon != null && !icon.getType().isAir()) {
                        icon = icon.clone();
                        ItemMeta iconMeta = icon.getItemMeta();
                        // When Kit.isDefaultLore accepts the icon's lore for this state, the lore
                        // is rebuilt from Kit.defaultLore, colorized, and the file is marked for
                        // rewrite.
                        if (Kit.isDefaultLore(state, iconMeta.getLore())) {
                            iconMeta.setLore(Kit.defaultLore(state).stream().map(TextUtil::colorize).toList());
                            icon.setItemMeta(iconMeta);
                            outdated = true;
                        }
                        kit.guiItems.put(state, icon);
                    }
                }
                kits.put(name, kit);
            }
        }
        // Runs after all kits are read, since it needs every kit's page.
        assignSlots(pageNumbers);
        ConfigurationSection decorationSection = kitsYml.getConfigurationSection("decorations");
        if (decorationSection != null) {
            for (String rawSlot : decorationSection.getKeys(false)) {
                // A key that is not a number throws NumberFormatException; missing or air items
                // are skipped.
                int slot = Integer.parseInt(rawSlot);
                ItemStack decoration = decorationSection.getItemStack(rawSlot);
                if (slot < 0 || slot > 44) {
                    throw new IOException("Niepoprawny slot dekoracji: " + rawSlot);
                }
                if (decoration != null && !decoration.getType().isAir()) {
                    decorations.put(slot, decoration.clone());
                }
            }
        }
        // save writes this flag as true, so the border check runs only until the file has been
        // saved once.
        boolean decorationCleanup = !kitsYml.getBoolean("decoration-defaults-removed", false);
        if (decorationCleanup) {
            // Drop the old default glass border if it is still unchanged
            Map<Integer, ItemStack> defaultDecorations = new HashMap<>();
            for (int slot = 0; slot < 45; slot++) {
                // Marks the top and bottom rows and the first and last columns of a five-row grid,
                // 24 slots in all: 9 + 9 + 3 rows × 2.
                if (slot < 9 || slot >= 36 || slot % 9 == 0 || slot % 9 == 8) {
                    defaultDecorations.put(slot, ItemHelper.createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
                }
            }
            // Only an exact match with that border is removed; any changed, added or missing pane
            // keeps every decoration.
            if (decorations.equals(defaultDecorations)) {
                if (migrate) {
                    Files.copy(kitsFile, kitsFile.resolveSibling("kits-before-decoration-cleanup-" + UUID.randomUUID() + ".yml"));
                }
                decorations.clear();
            }
        }
        // The backup is made before save overwrites the file; a cleanup check alone also saves, so
        // the flag gets written.
        if (outdated && migrate) {
            Files.copy(kitsFile, kitsFile.resolveSibling("kits-before-update-" + UUID.randomUUID() + ".yml"));
            save();
        } else if (decorationCleanup && migrate) {
            save();
        }
    }

    void assignSlots(Map<String, Integer> pageNumbers) throws IOException {
        // More than 45 kits cannot fit one menu; the check runs before any slot moves.
        if (kits.size() > 45) {
            throw new IOException("Jedno menu mieści 45 kitów. Zapisano więcej; konfiguracja nie została zmieniona.");
        }
        Set<Integer> usedSlots = new HashSet<>();
        for (Kit kit : kits.values()) {
            // Kits on page 0, or without a recorded page, keep their slot and must not share it.
            if (pageNumbers.getOrDefault(kit.kitName, 0) == 0 && !usedSlots.add(kit.slot)) {
                throw new IOException("Powtórzony slot zestawu: " + kit.kitName);
            }
        }
        // Kits from later pages move to the first free slot when their slot is taken
        for (Kit kit : kits.values()) {
            // A later-page kit keeps its slot if that slot is still free; otherwise it takes the
            // lowest free slot. For example, a page-1 kit on slot 0 moves to slot 2 when page 0
            // uses slots 0 and 1. With at most 45 kits a free slot always exists.
            if (pageNumbers.getOrDefault(kit.kitName, 0) <= 0 || usedSlots.add(kit.slot)) {
                continue;
            }
            for (int slot = 0; slot < 45; slot++) {
                if (usedSlots.add(slot)) {
                    kit.slot = slot;
                    break;
                }
            }
        }
    }

    public boolean isSlotTaken(int slot, Kit ignored) {
        // Passing a kit as ignored keeps a kit that is being moved from counting its own slot.
        return kits.values().stream().anyMatch(kit -> kit != ignored && kit.slot == slot);
    }

    /**
     * Without use-kit-slots the enabled kits fill gui.kits.item-slots in order; true when no slot
     * is left for one more.
     */
    public boolean isMenuFull() {
        return !GuiConfig.getBoolean("gui.kits.use-kit-slots") && kits.values().stream().filter(k -> k.enabled).count() >= GuiConfig.getGuiItemSlots("kits").size();
    }

    public int findFreeSlot() {
        // Returns the lowest slot that no kit uses; decorations are not checked.
        for (int slot = 0; slot < 45; slot++) {
            if (!isSlotTaken(slot, null)) {
                return slot;
            }
        }
        throw new IllegalArgumentException("Brak wolnych miejsc w menu (45 kitów).");
    }

    /**
     * Rewrites the whole file from memory. "page" is not written.
     */
    public void save() throws IOException {
        YamlConfiguration kitsYml = new YamlConfiguration();
        // Keeps the border cleanup in loadFile from running again on this file.
        kitsYml.set("decoration-defaults-removed", true);
        for (Kit kit : kits.values()) {
            String path = "kits." + kit.kitName + ".";
            kitsYml.set(path + "claim-key", kit.claimKey);
            kitsYml.set(path + "name", kit.displayName);
            kitsYml.set(path + "slot", kit.slot);
            kitsYml.set(path + "cooldown", kit.cooldownSeconds);
            kitsYml.set(path + "permission", kit.permission);
            kitsYml.set(path + "require-permission", kit.permissionRequired);
            kitsYml.set(path + "once", kit.once);
            // Rewards are written as the list itself, null entries included.
            kitsYml.set(path + "rewards", kit.rewards);
            kitsYml.set(path + "enabled", kit.enabled);
            for (Kit.KitState state : Kit.KitState.values()) {
                String name = state.name().toLowerCase(Locale.ROOT);
                kitsYml.set(path + "commands." + name, kit.commands.get(state));
                // A state without an icon sets null, which leaves that key out of the file.
                kitsYml.set(path + "icons." + name, kit.guiItems.get(state));
            }
        }
        decorations.forEach((slot, decoration) -> kitsYml.set("decorations." + slot, decoration));
        FileUtil.write(kitsFile, kitsYml.saveToString());
    }
}
