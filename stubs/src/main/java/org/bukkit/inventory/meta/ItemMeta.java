// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** Name, lore, flags, enchantments, custom model data, glint override and data of an item. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private EnumMap<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);
    private Integer customModelData;
    private Boolean glint;
    private HashMap<NamespacedKey, Object> data = new HashMap<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    /** A copy, or null when there is no lore. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** null or an empty list removes the lore. */
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    public void addItemFlags(ItemFlag... added) {
        flags.addAll(List.of(added));
    }

    public void removeItemFlags(ItemFlag... removed) {
        List.of(removed).forEach(flags::remove);
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    /** Without ignoreLevelRestriction a level outside 1..max level is refused (false). */
    public boolean addEnchant(Enchantment enchant, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchant.getMaxLevel()))
            return false;
        return !Objects.equals(enchants.put(enchant, level), level);
    }

    public boolean removeEnchant(Enchantment enchant) {
        return enchants.remove(enchant) != null;
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    /** 0 when absent. */
    public int getEnchantLevel(Enchantment enchant) {
        return enchants.getOrDefault(enchant, 0);
    }

    public void setCustomModelData(Integer value) {
        customModelData = value;
    }

    public boolean hasEnchantmentGlintOverride() {
        return glint != null;
    }

    /** null when there is no override. */
    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    /** null removes the override. */
    public void setEnchantmentGlintOverride(Boolean value) {
        glint = value;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        // Each call wraps the same map in a new container object; Bukkit returns one container per
        // meta, so two calls here give distinct objects.
        return new PersistentDataContainer(data);
    }

    /** The entries ItemStack.serialize writes after type and amount; only those that are set. Data values are strings. */
    public Map<String, Object> serialize() {
        // These keys are this stub's own; Bukkit's item meta serializes under other names, such as
        // display-name for the name and ItemFlags for the flags.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((enchant, level) -> levels.put(enchant.getKey().toString(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (glint != null) map.put("glint", glint);
        if (!data.isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            data.forEach((key, value) -> values.put(key.toString(), value));
            map.put("data", values);
        }
        return map;
    }

    /** Reads what serialize writes; other entries are ignored. Unknown enchantments or flags throw. */
    public static ItemMeta deserialize(Map<String, ?> map) {
        ItemMeta meta = new ItemMeta();
        if (map.get("name") != null) meta.displayName = map.get("name").toString();
        if (map.get("lore") instanceof List<?> lines) meta.setLore(lines.stream().map(String::valueOf).toList());
        if (map.get("enchants") instanceof Map<?, ?> levels)
            levels.forEach((key, level) -> {
                Enchantment enchant = Enchantment.getByKey(NamespacedKey.fromString(key.toString()));
                // Bukkit's item meta leaves out an enchantment it cannot resolve and reads on.
                if (enchant == null) throw new IllegalArgumentException("Unknown enchantment: " + key);
                meta.enchants.put(enchant, ((Number) level).intValue());
            });
        // Bukkit's item meta skips a flag name it does not know instead of failing the whole read.
        if (map.get("flags") instanceof List<?> names) names.forEach(name -> meta.flags.add(ItemFlag.valueOf(name.toString())));
        if (map.get("custom-model-data") instanceof Number number) meta.customModelData = number.intValue();
        if (map.get("glint") instanceof Boolean value) meta.glint = value;
        if (map.get("data") instanceof Map<?, ?> values)
            values.forEach((key, value) -> meta.data.put(NamespacedKey.fromString(key.toString()), value.toString()));
        return meta;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.flags = flags.clone();
            copy.enchants = enchants.clone();
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && flags.equals(that.flags) && enchants.equals(that.enchants) && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(glint, that.glint) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, enchants, customModelData, glint, data);
    }

    @Override
    public String toString() {
        return "ItemMeta" + serialize();
    }
}
