// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public enum Enchantment implements Keyed {
    /**
     * These are all the constants here, while the game defines more enchantments than these.
     */
    PROTECTION(4), FIRE_PROTECTION(4), FEATHER_FALLING(4), BLAST_PROTECTION(4), PROJECTILE_PROTECTION(4), RESPIRATION(3),
    AQUA_AFFINITY(1), THORNS(3), DEPTH_STRIDER(3), SHARPNESS(5), SMITE(5), BANE_OF_ARTHROPODS(5), KNOCKBACK(2), FIRE_ASPECT(2),
    LOOTING(3), EFFICIENCY(5), SILK_TOUCH(1), UNBREAKING(3), FORTUNE(3), POWER(5), PUNCH(2), FLAME(1), INFINITY(1),
    LUCK_OF_THE_SEA(3), LURE(3), MENDING(1);

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
