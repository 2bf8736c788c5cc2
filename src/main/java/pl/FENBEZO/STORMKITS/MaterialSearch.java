/*
 * Finds item materials whose names contain a loosely typed query, matching case-insensitively and
 * ignoring the namespace.
 */
package pl.FENBEZO.STORMKITS;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

public final class MaterialSearch {
    private static List<Material> materialCache;

    private MaterialSearch() {
    }

    /**
     * Example: " Minecraft:Oak Log" becomes oak_log, which matches OAK_LOG.
     */
    public static String normalize(String raw) {
        return raw.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_').replace('-', '_');
    }

    public static boolean matches(String material, String query) {
        return normalize(material).contains(normalize(query));
    }

    public static List<Material> findMaterials(String query) {
        if (materialCache == null)
            materialCache = Arrays.stream(Material.values()).filter(m -> !m.isLegacy() && m.isItem() && !m.isAir()).sorted(Comparator.comparing(Enum::name)).toList();
        return materialCache.stream().filter(m -> matches(m.name(), query)).toList();
    }

}
