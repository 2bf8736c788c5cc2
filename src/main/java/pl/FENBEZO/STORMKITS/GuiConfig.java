/*
 * Loads the bundled config.yml as a fixed set of defaults, rewrites older config layouts into the
 * current one, validates a config before use and then serves the active config to GUI code.
 * upgradeConfig and upgradeLegacyKeys edit a FileConfiguration in place and report whether
 * anything changed. validateConfig checks a reparsed copy and returns it with the defaults
 * attached. The getters, buildItem, fillDecorations and playClickSound all read through active(),
 * which returns the config given to setActiveConfig, or the bundled defaults while none has been
 * set.
 */
package pl.FENBEZO.STORMKITS;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GuiConfig {

    /**
     * Loaded during class initialization, so a missing or unparsable bundled config.yml makes the
     * class unusable instead of failing later.
     */
    private static final YamlConfiguration DEFAULTS = loadBundledConfig();
    /**
     * Every GUI name here gets the rows-to-size migration, the size check and the decoration
     * checks.
     */
    private static final List<String> GUI_SECTIONS = List.of(
            "kits", "preview", "collection",
            "admin", "editor", "appearance", "categories", "permissions",
            "delete", "position", "reward-editor", "lists", "icon-picker"
    );
    /**
     * Volatile, so a config set by one thread is seen by readers on other threads without locking;
     * null until setActiveConfig is called.
     */
    private static volatile YamlConfiguration activeConfig;

    private GuiConfig() {
    }

    public static YamlConfiguration loadBundledConfig() {
        try (InputStreamReader reader = new InputStreamReader(
                Objects.requireNonNull(GuiConfig.class.getResourceAsStream("/config.yml")), StandardCharsets.UTF_8)) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(reader);
            return config;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The language file is optional; when it is absent, lang stays empty and every '@' reference
     * falls back to the bundled default at the same config path.
     */
    public static boolean upgradeConfig(FileConfiguration config, Path directory) throws Exception {
        YamlConfiguration lang = new YamlConfiguration();
        Path langPath = directory.resolve("lang/POL.yml");
        if (Files.exists(langPath)) {
            lang.load(langPath.toFile());
        }
        boolean changed = false;
        // Values starting with '@' reference a key in lang/POL.yml.
        for (String path : new ArrayList<>(config.getKeys(true))) {
            // For example, a value "@gui.title" is replaced by lang key gui.title, or else by the
            // bundled value at this path; if neither exists, the upgrade fails naming the path.
            if (config.get(path) instanceof String text && text.startsWith("@")) {
                Object value = lang.get(text.substring(1));
                if (value == null) {
                    value = DEFAULTS.get(path);
                }
                if (value == null) {
                    throw new IllegalArgumentException(path + ": brak polskiego tekstu " + text);
                }
                config.set(path, value);
                changed = true;
            }
        }
        if (config.contains("gui.text", true)) {
            config.set("gui.text", null);
            changed = true;
        }
        // Copies lang list gui.kit-available-lore into gui.default-kit-lore.available (and
        // likewise for the other two states), but only when the config has no such entry yet.
        for (String state : List.of("available", "no-permission", "cooldown")) {
            String path = "gui.default-kit-lore." + state;
            if (!config.contains(path, true) && lang.isList("gui.kit-" + state + "-lore")) {
                config.set(path, lang.getStringList("gui.kit-" + state + "-lore"));
                changed = true;
            }
        }
        // An existing general.language wins over the old top-level key, which is removed either
        // way.
        if (config.contains("language", true)) {
            if (!config.contains("general.language", true)) {
                config.set("general.language", config.get("language"));
            }
            config.set("language", null);
            changed = true;
        }
        for (String gui : GUI_SECTIONS) {
            String base = "gui." + gui;
            // Rows become slots, e.g. rows 3 gives size 27; a size already present is kept, and
            // rows is removed in both cases.
            if (config.contains(base + ".rows", true)) {
                if (!config.contains(base + ".size", true)) {
                    config.set(base + ".size", config.getInt(base + ".rows") * 9);
                }
                config.set(base + ".rows", null);
                changed = true;
            }
            // Leaf values under the old plural section are copied to the same relative key under
            // decoration, e.g. decorations.border.material to decoration.border.material, without
            // overwriting existing entries; then the old section is dropped.
            ConfigurationSection decorations = config.getConfigurationSection(base + ".decorations");
            if (decorations != null) {
                for (String decorationKey : decorations.getKeys(true)) {
                    if (!decorations.isConfigurationSection(decorationKey)
                            && !config.contains(base + ".decoration." + decorationKey, true)) {
                        config.set(base + ".decoration." + decorationKey,
                                decorations.get(decorationKey));
                    }
                }
                config.set(base + ".decorations", null);
                changed = true;
            }
        }
        // The version alone counts as a change when it was not already 5, and it is written on
        // every call.
        changed |= config.getInt("configuration-version", 0) != 5;
        config.set("configuration-version", 5);
        return changed;
    }

    /**
     * Moves old top-level keys to their gui paths, then fills missing leaf values and comments
     * from the bundled defaults and attaches them as the config's defaults.
     */
    public static boolean upgradeLegacyKeys(FileConfiguration config) {
        boolean changed = false;
        Map<String, String> renamed = Map.of(
                "menu-rows", "gui.kits.size",
                "menu-title", "gui.kits.title",
                "kit-preview.enabled", "gui.preview.enabled",
                "kit-preview.rows", "gui.preview.size",
                "manual-collection.enabled", "gui.collection.enabled",
                "manual-collection.title", "gui.collection.title");
        for (Map.Entry<String, String> entry : renamed.entrySet()) {
            // Skips keys that are absent, or whose new path is already set, so current values are
            // never overwritten.
            if (!config.contains(entry.getKey(), true) || config.contains(entry.getValue(), true)) {
                continue;
            }
            Object value = config.get(entry.getKey());
            // Row counts become slot counts, e.g. menu-rows 4 gives gui.kits.size 36.
            if (entry.getKey().endsWith("rows")) {
                value = config.getInt(entry.getKey()) * 9;
            }
            // Since && binds tighter than ||, each key is compared only with its own literal; a
            // match is not copied, and the new path is filled from the defaults further down.
            if (entry.getKey().equals("menu-title") && "&8Zestawy graczy".equals(value)
                    || entry.getKey().equals("manual-collection.title") && "&8Odbierz zestawy".equals(value)) {
                continue;
            }
            config.set(entry.getValue(), value);
            changed = true;
        }
        // Removes every old key, including those skipped above.
        for (String key : renamed.keySet()) {
            if (config.contains(key, true)) {
                config.set(key, null);
                changed = true;
            }
        }
        // Clears the legacy parent sections too, taking any sub-keys the map does not cover.
        config.set("kit-preview", null);
        config.set("manual-collection", null);
        // Only leaf values are copied; sections appear as their leaves are set, and values already
        // present are left alone.
        for (String path : DEFAULTS.getKeys(true)) {
            if (!DEFAULTS.isConfigurationSection(path) && !config.contains(path, true)) {
                config.set(path, DEFAULTS.get(path));
                changed = true;
            }
        }
        // Gives each path the bundled comments only where the config has none of its own.
        for (String path : DEFAULTS.getKeys(true)) {
            if (config.getComments(path).isEmpty()) {
                config.setComments(path, DEFAULTS.getComments(path));
            }
        }
        config.setDefaults(DEFAULTS);
        return changed;
    }

    /**
     * Works on a copy made by serializing the source and parsing it again, so the source is not
     * changed. Each check throws IllegalArgumentException with the offending path at the first
     * problem. A null repository skips the checks that need kits.
     */
    public static YamlConfiguration validateConfig(FileConfiguration source,
                                                   KitRepository repository) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(source.saveToString());
        config.setDefaults(DEFAULTS);
        CommandRegistrar.parseKitCommands(config);
        for (String gui : GUI_SECTIONS) {
            String path = "gui." + gui + ".size";
            // The size must be a multiple of 9 from 9 to 54, e.g. 30 or 63 fail, as does a
            // non-integer value.
            if (!config.isInt(path) || config.getInt(path) < 9 || config.getInt(path) > 54 || config.getInt(path) % 9 != 0) {
                throw new IllegalArgumentException(path + ": 9, 18, 27, 36, 45 lub 54");
            }
        }
        for (String path : DEFAULTS.getKeys(true)) {
            // Every path that holds a boolean in the defaults must also hold one here, so a string
            // such as "yes" fails.
            if (DEFAULTS.isBoolean(path) && !config.isBoolean(path)) {
                throw new IllegalArgumentException(path + ": true / false");
            }
        }
        // Compared after upper-casing, so "eng" is accepted.
        if (!Set.of("POL", "ENG").contains(config.getString("general.language", "POL").toUpperCase(Locale.ROOT))) {
            throw new IllegalArgumentException("general.language: POL / ENG");
        }
        for (String path : List.of("input.timeout-seconds", "input.subtitle-refresh-ticks",
                "input.sign-timeout-seconds")) {
            if (!config.isInt(path) || config.getInt(path) < 1 || config.getInt(path) > 3600) {
                throw new IllegalArgumentException(path + ": 1\u20133600");
            }
        }
        for (String gui : List.of("admin", "editor", "appearance", "categories", "permissions",
                "delete", "lists", "icon-picker")) {
            // A GUI without a slots section fails in requireNonNull with a NullPointerException
            // rather than an IllegalArgumentException.
            ConfigurationSection slots = config.getConfigurationSection("gui." + gui + ".slots");
            Set<Integer> occupied = new HashSet<>();
            for (String key : Objects.requireNonNull(slots).getKeys(false)) {
                int slot = readSlot(config, "gui." + gui + ".slots." + key, gui);
                // Two buttons on one slot fail, and list item slots may not land on any button
                // slot.
                if (!occupied.add(slot)) {
                    throw new IllegalArgumentException("gui." + gui + ".slots: powt\u00f3rzony slot " + slot);
                }
            }
            if (config.isList("gui." + gui + ".item-slots")) {
                for (int slot : readSlotList(config, "gui." + gui + ".item-slots", gui)) {
                    if (occupied.contains(slot)) {
                        throw new IllegalArgumentException("gui." + gui
                                + ": element listy na slocie przycisku " + slot);
                    }
                }
            }
        }
        int previewBack = readSlot(config, "gui.preview.back.slot", "preview");
        int previewClaim = readSlot(config, "gui.preview.claim.slot", "preview");
        if (previewBack == previewClaim) {
            throw new IllegalArgumentException("gui.preview: przyciski wymagaj\u0105 r\u00f3\u017cnych slot\u00f3w.");
        }
        List<Integer> rewardSlots = readSlotList(config, "gui.preview.reward-slots", "preview");
        if (rewardSlots.contains(previewBack) || rewardSlots.contains(previewClaim)) {
            throw new IllegalArgumentException("gui.preview.reward-slots: nagrody zajmuj\u0105 slot przycisku.");
        }
        int editorSize = config.getInt("gui.reward-editor.size");
        // Capacity is the editor's slots above its last row, capped by the preview's reward slots;
        // e.g. an editor of size 54 with 28 reward slots gives min(45, 28) = 28. A size-9 editor
        // gives 0 and fails.
        int capacity = Math.min(editorSize - 9, rewardSlots.size());
        int rewardEditorBack = readSlot(config, "gui.reward-editor.back-slot", "reward-editor");
        // The back button must be in the editor's last row, e.g. slot 45 or higher when the size
        // is 54.
        if (capacity < 1 || rewardEditorBack < editorSize - 9) {
            throw new IllegalArgumentException("gui.reward-editor: ostatni rz\u0105d musi zawiera\u0107 powr\u00f3t.");
        }
        int positionBack = readSlot(config, "gui.position.back-slot", "position");
        if (config.getInt("gui.position.size") != 54 || positionBack < 45) {
            throw new IllegalArgumentException(
                    "gui.position: wymagane 6 rz\u0119d\u00f3w i powr\u00f3t poza slotami 0\u201344.");
        }
        List<Integer> kitSlots = readSlotList(config, "gui.kits.item-slots", "kits");
        // Called only for its range check on the close slot.
        readSlot(config, "gui.kits.close.slot", "kits");
        if (repository != null) {
            // Without use-kit-slots, enabled kits are laid out on item-slots, so 10 enabled kits
            // with 9 slots fail.
            if (!config.getBoolean("gui.kits.use-kit-slots")
                    && repository.kits.values().stream().filter(kit -> kit.enabled).count() > kitSlots.size()) {
                throw new IllegalArgumentException("gui.kits.item-slots: za ma\u0142o miejsc na aktywne zestawy.");
            }
            for (Kit kit : repository.kits.values()) {
                // With use-kit-slots, a kit's slot must not hit a fixed close button or fall
                // outside the menu.
                if (config.getBoolean("gui.kits.close.enabled")
                        && !config.getBoolean("gui.kits.close.auto-position")
                        && config.getBoolean("gui.kits.use-kit-slots") && kit.enabled
                        && kit.slot == config.getInt("gui.kits.close.slot")) {
                    throw new IllegalArgumentException("gui.kits.close.slot: kolizja z kitem " + kit.kitName);
                }
                if (config.getBoolean("gui.kits.use-kit-slots")
                        && kit.slot >= config.getInt("gui.kits.size")) {
                    throw new IllegalArgumentException("gui.kits.size: kit poza menu: " + kit.kitName);
                }
                // Rewards stored at indexes from capacity up must be null; e.g. with capacity 28,
                // a reward at index 30 fails.
                for (int slot = capacity; slot < kit.rewards.size(); slot++) {
                    if (kit.getReward(slot) != null) {
                        throw new IllegalArgumentException(
                                "gui.preview.reward-slots: za ma\u0142o miejsc na nagrody kita " + kit.kitName);
                    }
                }
            }
        }
        // Within one GUI, a slot may belong to only one enabled decoration group; disabled groups
        // are skipped for both slot and item checks.
        for (String gui : GUI_SECTIONS) {
            String path = "gui." + gui + ".decoration";
            if (gui.equals("collection")) {
                if (config.contains(path, true)) {
                    throw new IllegalArgumentException(path + ": okno odbioru nie obs\u0142uguje dekoracji.");
                }
                continue;
            }
            if (config.contains(path, true) && !config.isConfigurationSection(path)) {
                throw new IllegalArgumentException(path + ": wymagana sekcja dekoracji.");
            }
            ConfigurationSection decorations = config.getConfigurationSection(path);
            if (decorations == null) {
                continue;
            }
            Set<Integer> occupied = new HashSet<>();
            for (String key : decorations.getKeys(false)) {
                String item = path + "." + key;
                if (!config.isConfigurationSection(item)) {
                    throw new IllegalArgumentException(item + ": wymagana sekcja przedmiotu.");
                }
                if (config.contains(item + ".enabled", true) && !config.isBoolean(item + ".enabled")) {
                    throw new IllegalArgumentException(item + ".enabled: true / false");
                }
                if (!config.getBoolean(item + ".enabled", true)) {
                    continue;
                }
                for (int slot : parseSlots(config, item, gui)) {
                    if (!occupied.add(slot)) {
                        throw new IllegalArgumentException(item
                                + ": slot dekoracji wyst\u0119puje w kilku grupach: " + slot);
                    }
                    if (gui.equals("reward-editor") && slot < editorSize - 9) {
                        throw new IllegalArgumentException(item
                                + ": dekoracje dozwolone tylko w ostatnim rz\u0119dzie edytora nagr\u00f3d.");
                    }
                }
                validateItem(config, item);
            }
        }
        // These fixed button materials must name a valid non-air Material.
        for (String path : List.of("gui.position.free", "gui.position.occupied", "gui.kits.close",
                "gui.preview.back", "gui.preview.claim.available",
                "gui.preview.claim.no-permission", "gui.preview.claim.cooldown")) {
            readMaterial(config, path + ".material");
        }
        return config;
    }

    /**
     * Returns the integer at path, which must lie in 0 to size minus 1 of the named GUI.
     */
    private static int readSlot(YamlConfiguration config, String path, String gui) {
        if (!config.isInt(path) || config.getInt(path) < 0
                || config.getInt(path) >= config.getInt("gui." + gui + ".size")) {
            throw new IllegalArgumentException(path + ": slot poza GUI.");
        }
        return config.getInt(path);
    }

    /**
     * Entries must be actual integers (a quoted "5" fails), inside the GUI and unique; the
     * returned list keeps their order and cannot be modified.
     */
    private static List<Integer> readSlotList(YamlConfiguration config, String path, String gui) {
        List<?> values = config.getList(path);
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(path + ": wymagana lista slot\u00f3w.");
        }
        Set<Integer> unique = new HashSet<>();
        List<Integer> slots = new ArrayList<>();
        int size = config.getInt("gui." + gui + ".size");
        for (Object value : values) {
            if (!(value instanceof Integer slot) || slot < 0 || slot >= size || !unique.add(slot)) {
                throw new IllegalArgumentException(path + ": niepoprawny lub powt\u00f3rzony slot " + value);
            }
            slots.add(slot);
        }
        return List.copyOf(slots);
    }

    private static Material readMaterial(YamlConfiguration config, String path) {
        try {
            // A missing value becomes "", which valueOf rejects; names are upper-cased, so "stone"
            // gives STONE.
            Material material = Material.valueOf(config.getString(path, "").toUpperCase(Locale.ROOT));
            // The three air types are rejected by throwing into the same catch, which gives them
            // the same message as an unknown name.
            if (material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
                throw new IllegalArgumentException();
            }
            return material;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(path + ": nieprawid\u0142owy materia\u0142 dla tej wersji serwera.");
        }
    }

    public static void setActiveConfig(YamlConfiguration config) {
        activeConfig = config;
    }

    private static YamlConfiguration active() {
        // Until setActiveConfig runs, every reader sees the bundled defaults.
        return activeConfig == null ? DEFAULTS : activeConfig;
    }

    /**
     * Returns "" rather than null for a missing path.
     */
    public static String getText(String path) {
        return active().getString(path, "");
    }

    public static int getInt(String path) {
        return active().getInt(path);
    }

    public static boolean getBoolean(String path) {
        return active().getBoolean(path);
    }

    public static int getGuiSize(String gui) {
        return getInt("gui." + gui + ".size");
    }

    public static int getGuiSlot(String gui, String key) {
        return getInt("gui." + gui + ".slots." + key);
    }

    public static List<Integer> getGuiItemSlots(String gui) {
        return active().getIntegerList("gui." + gui + ".item-slots");
    }

    public static List<Integer> getRewardSlots() {
        return active().getIntegerList("gui.preview.reward-slots");
    }

    public static int getRewardCapacity() {
        // Uses the same formula as validateConfig, so the editor and the validation agree on how
        // many rewards fit.
        return Math.min(getGuiSize("reward-editor") - 9, getRewardSlots().size());
    }

    public static List<String> getStringList(String path) {
        return active().getStringList(path);
    }

    /**
     * Placeholders are applied to the name and to each lore line; an invalid material throws
     * IllegalArgumentException from readMaterial.
     */
    public static ItemStack buildItem(String path, String... placeholders) {
        List<String> lore = active().getStringList(path + ".lore");
        ItemStack item = ItemHelper.createItem(
                readMaterial(active(), path + ".material"),
                applyPlaceholders(getText(path + ".name"), placeholders),
                lore.stream().map(line -> applyPlaceholders(line, placeholders)).toArray(String[]::new));
        // Amount defaults to 1 when not set.
        item.setAmount(active().getInt(path + ".amount", 1));
        ItemMeta meta = item.getItemMeta();
        // Adds every ItemFlag, hiding all flag-controlled tooltip details.
        meta.addItemFlags(ItemFlag.values());
        // Custom model data is set only when the key exists, so an absent key leaves the meta
        // untouched.
        if (active().contains(path + ".customModelData")) {
            meta.setCustomModelData(active().getInt(path + ".customModelData"));
        }
        if (getBoolean(path + ".glowing")) {
            CompatUtil.setGlint(meta, true);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Placeholders come in name/value pairs: ("kit", "vip") replaces each "{kit}" with "vip". A
     * null value becomes "", and an unpaired trailing name is ignored.
     */
    public static String applyPlaceholders(String input, String... placeholders) {
        for (int index = 0; index + 1 < placeholders.length; index += 2) {
            input = input.replace("{" + placeholders[index] + "}",
                    Objects.requireNonNullElse(placeholders[index + 1], ""));
        }
        return input;
    }

    /**
     * Each enabled group's item is built once and cloned per slot, so slots do not share one
     * ItemStack.
     */
    public static void fillDecorations(String gui, Inventory inventory) {
        ConfigurationSection section = active().getConfigurationSection("gui." + gui + ".decoration");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "gui." + gui + ".decoration." + key;
            if (!active().getBoolean(path + ".enabled", true)) {
                continue;
            }
            ItemStack item = buildItem(path);
            for (int slot : parseSlots(active(), path, gui)) {
                // Slots past the inventory's size are skipped, which allows an inventory smaller
                // than the configured size.
                if (slot < inventory.getSize()) {
                    inventory.setItem(slot, item.clone());
                }
            }
        }
    }

    /**
     * Accepts either slot or slots, not both; each entry is a number or an inclusive range, e.g.
     * ["0-2", 8] gives [0, 1, 2, 8] in that order. Without either key, a numeric last path segment
     * is used, so a group named 12 gives [12].
     */
    static List<Integer> parseSlots(YamlConfiguration config, String path, String gui) {
        Object raw = config.get(path + ".slots");
        if (config.contains(path + ".slot", true)) {
            if (raw != null) {
                throw new IllegalArgumentException(path + ": u\u017cyj slot albo slots, nie obu naraz.");
            }
            raw = config.get(path + ".slot");
        }
        // Without slot/slots, a numeric last path segment is used as the slot.
        if (raw == null) {
            String segment = path.substring(path.lastIndexOf('.') + 1);
            if (!segment.matches("[0-9]+")) {
                throw new IllegalArgumentException(path + ": podaj slot lub slots.");
            }
            raw = segment;
        }
        // A single value is wrapped so that scalars and lists go through the same loop.
        List<?> values = raw instanceof List<?> list ? list : List.of(raw);
        if (values.isEmpty()) {
            throw new IllegalArgumentException(path + ": lista slot\u00f3w nie mo\u017ce by\u0107 pusta.");
        }
        Set<Integer> slots = new LinkedHashSet<>();
        int size = config.getInt("gui." + gui + ".size");
        for (Object value : values) {
            String entry = String.valueOf(value).trim();
            if (!entry.matches("[0-9]+(?:-[0-9]+)?")) {
                throw new IllegalArgumentException(path + ": niepoprawny slot lub zakres " + entry);
            }
            String[] bounds = entry.split("-", 2);
            int start;
            int end;
            try {
                start = Integer.parseInt(bounds[0]);
                end = bounds.length == 2 ? Integer.parseInt(bounds[1]) : start;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(path + ": niepoprawny zakres " + entry);
            }
            // A reversed range such as "8-2" is rejected, as is any end at or past the GUI size.
            if (start > end || start < 0 || end >= size) {
                throw new IllegalArgumentException(path + ": slot lub zakres poza GUI: " + entry);
            }
            for (int slot = start; slot <= end; slot++) {
                // Overlapping entries such as "0-3" and 2 fail on the repeated slot.
                if (!slots.add(slot)) {
                    throw new IllegalArgumentException(path + ": powt\u00f3rzony slot " + slot);
                }
            }
        }
        return List.copyOf(slots);
    }

    /**
     * Only material is required; name, lore, glowing, amount and customModelData are checked only
     * when present.
     */
    private static void validateItem(YamlConfiguration config, String path) {
        readMaterial(config, path + ".material");
        if (config.contains(path + ".name", true) && !config.isString(path + ".name")) {
            throw new IllegalArgumentException(path + ".name: wymagany tekst.");
        }
        if (config.contains(path + ".lore", true)
                && (!config.isList(path + ".lore")
                || config.getList(path + ".lore").stream().anyMatch(value -> !(value instanceof String)))) {
            throw new IllegalArgumentException(path + ".lore: wymagana lista tekst\u00f3w.");
        }
        if (config.contains(path + ".glowing", true) && !config.isBoolean(path + ".glowing")) {
            throw new IllegalArgumentException(path + ".glowing: true / false");
        }
        for (String key : List.of("amount", "customModelData")) {
            if (!config.contains(path + "." + key, true)) {
                continue;
            }
            // Amount must be 1 to 64; customModelData only needs to be 0 or more.
            int minimum = key.equals("amount") ? 1 : 0;
            if (!config.isInt(path + "." + key) || config.getInt(path + "." + key) < minimum
                    || key.equals("amount") && config.getInt(path + ".amount") > 64) {
                throw new IllegalArgumentException(path + "." + key + ": nieprawid\u0142owa liczba.");
            }
        }
    }

    /**
     * Does nothing when sounds are disabled; an unknown or missing sound name makes valueOf throw,
     * which is ignored, so no sound plays. Volume and pitch default to 0.6 and 1.2.
     */
    public static void playClickSound(Player player) {
        if (!getBoolean("sounds.enabled")) {
            return;
        }
        try {
            player.playSound(player.getLocation(), Sound.valueOf(getText("sounds.click.name")),
                    (float) active().getDouble("sounds.click.volume", 0.6),
                    (float) active().getDouble("sounds.click.pitch", 1.2));
        } catch (IllegalArgumentException ignored) {
        }
    }

}
