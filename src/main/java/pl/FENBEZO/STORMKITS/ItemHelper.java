/*
 * Builds GUI item stacks with colorized names and lore. createEditorItem builds lore in this
 * order: a blank line, the description wrapped into 36-character bullet lines, optional detail
 * bullets, then a click hint; it also sets every item flag. withLore edits a clone, so the
 * caller's stack stays unchanged.
 */
package pl.FENBEZO.STORMKITS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemHelper {
    /**
     * In a nine-slot-wide inventory grid, these 28 indexes are columns 1–7 of rows 1–4, which
     * leaves the outer border out.
     */
    public static final int[] SLOT_INDEXES = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private ItemHelper() {
    }

    public static String yesNo(boolean value) {
        return value ? "&atak" : "&cnie";
    }

    public static ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(TextUtil.colorize(name));
        meta.setLore(Arrays.stream(lore).map(TextUtil::colorize).toList());
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createButton(Material material, String name) {
        return createItem(material, name);
    }

    public static ItemStack createEditorItem(Material material, String title, String description, String... details) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        for (String line : description.split("\\n")) addWrapped(lore, line);
        if (details.length > 0) {
            lore.add("");
            for (String detail : details) {
                // A detail that holds a formatting code, or has at most 36 characters, stays on
                // one bullet line, so wrapping never cuts through a code.
                if (detail.contains("&") || detail.length() <= 36) {
                    lore.add("&8 » &7" + detail);
                } else {
                    addWrapped(lore, detail);
                }
            }
        }
        lore.add("");
        lore.add("&aKliknij &2LPM&a, aby edytować!");
        ItemStack item = createItem(material, "&6" + title, lore.toArray(String[]::new));
        ItemMeta meta = item.getItemMeta();
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    private static void addWrapped(List<String> lore, String text) {
        // The -1 limit keeps empty segments, but wrapText returns nothing for them, so blank lines
        // add no lore.
        for (String line : text.split("\\R", -1)) {
            for (String part : wrapText(line, 36)) lore.add("&8 » &7" + part);
        }
    }

    /**
     * This yields at most two lines, so text longer than about twice the limit leaves an over-long
     * second line. Example: 40 characters with the only space at index 30 split into the first 30
     * characters and the trimmed last 9.
     */
    private static List<String> wrapText(String text, int limit) {
        if (text == null || text.isEmpty()) return Collections.emptyList();
        String remaining = text.trim();
        if (remaining.length() <= limit) return List.of(remaining);
        int split = findWrapIndex(remaining, limit);
        String first = remaining.substring(0, split).trim();
        String second = remaining.substring(split).trim();
        if (first.isEmpty()) return List.of(second);
        if (second.isEmpty()) return List.of(first);
        return List.of(first, second);
    }

    private static int findWrapIndex(String text, int limit) {
        // The search first takes the last space from the limit down to just above a third of it
        // (36 to 13 for limit 36). Failing that, it takes the first space from the middle onward,
        // then one before the middle, and finally a hard cut at the smaller of the limit and the
        // middle.
        for (int index = Math.min(limit, text.length() - 1); index > limit / 3; index--) {
            if (text.charAt(index) == ' ') return index;
        }
        int middle = text.length() / 2;
        for (int index = middle; index < text.length(); index++) {
            if (text.charAt(index) == ' ') return index;
        }
        for (int index = middle; index > 0; index--) {
            if (text.charAt(index) == ' ') return index;
        }
        return Math.min(limit, middle);
    }

    public static void playClickSound(Player player) {
        GuiConfig.playClickSound(player);
    }

    public static ItemStack withLore(ItemStack item, String... extraLore) {
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        // Existing lore is kept as stored; only the added lines are colorized.
        List<String> lore = meta.hasLore() ? new ArrayList<>(Objects.requireNonNull(meta.getLore())) : new ArrayList<>();
        lore.add("");
        Arrays.stream(extraLore).map(TextUtil::colorize).forEach(lore::add);
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.values());
        copy.setItemMeta(meta);
        return copy;
    }
}
