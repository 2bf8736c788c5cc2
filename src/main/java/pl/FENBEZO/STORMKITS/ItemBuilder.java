/*
 * Builds menu items with colourised names and lore, including edit buttons whose descriptions
 * become short bulleted lore lines. Text is split on line breaks, and each line is cut at a space
 * into at most two pieces of roughly 36 characters. Each piece gets the same grey bullet prefix.
 * appendLore adds lines to a copy of an existing item.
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

public final class ItemBuilder {
    /**
     * These 28 slots are the inner seven columns of rows 1 to 4 of a nine-wide inventory (slot =
     * row × 9 + column), leaving a one-slot border.
     */
    public static final int[] guiSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    private ItemBuilder() {
    }

    public static String yesNo(boolean value) {
        return value ? "&atak" : "&cnie";
    }

    public static ItemStack createItem(Material material, String name, String... lore) {
        var item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(TextUtil.colorize(name));
        meta.setLore(Arrays.stream(lore).map(TextUtil::colorize).toList());
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createEditItem(Material material, String name, String description, String... details) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        for (String line : description.split("\\n")) {
            addWrappedLore(lore, line);
        }
        if (details.length > 0) {
            lore.add("");
            for (String detail : details) {
                // Lines with colour codes, or of at most 36 characters, are added whole. Only
                // longer plain lines are wrapped.
                if (detail.contains("&") || detail.length() <= 36) {
                    lore.add("&8 » &7" + detail);
                } else {
                    addWrappedLore(lore, detail);
                }
            }
        }
        lore.add("");
        lore.add("&aKliknij &2LPM&a, aby edytować!");
        var item = createItem(material, "&6" + name, lore.toArray(String[]::new));
        var meta = item.getItemMeta();
        // Hides every item flag, so vanilla attribute and enchantment lines don't appear under the
        // lore.
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    private static void addWrappedLore(List<String> lore, String text) {
        for (String paragraph : text.split("\\R", -1)) {
            for (String line : wrapLine(paragraph, 36)) {
                lore.add("&8 » &7" + line);
            }
        }
    }

    /**
     * Returns at most two lines, and the second part is not wrapped again, so it can exceed 36
     * characters. An empty line yields nothing, while a blank one yields one empty bullet.
     */
    private static List<String> wrapLine(String line, int maxLength) {
        if (line == null || line.isEmpty()) return Collections.emptyList();
        String normalized = line.trim();
        if (normalized.length() <= maxLength) return List.of(normalized);
        int point = findBreakIndex(normalized, maxLength);
        String first = normalized.substring(0, point).trim();
        String second = normalized.substring(point).trim();
        if (first.isEmpty()) return List.of(second);
        if (second.isEmpty()) return List.of(first);
        return List.of(first, second);
    }

    /**
     * Looks first for the last space between maxLength/3 (12 for 36) and maxLength, then from the
     * middle onward, then before the middle. Example: a 50-character line with spaces at 8 and 40
     * has none in 13–36, so scanning from 25 breaks at 40.
     */
    private static int findBreakIndex(String text, int maxLength) {
        int end = Math.min(maxLength, text.length() - 1);
        int minHalf = maxLength / 3;

        for (int i = end; i > minHalf; --i) {
            if (text.charAt(i) == ' ') return i;
        }

        int mid = text.length() / 2;
        for (int i = mid; i < text.length(); ++i) {
            if (text.charAt(i) == ' ') return i;
        }
        for (int i = mid; i > 0; --i) {
            if (text.charAt(i) == ' ') return i;
        }

        // With no space anywhere, the word is cut at the middle, capped at maxLength.
        return Math.min(maxLength, mid);
    }

    public static void playClickSound(Player player) {
        GuiConfig.playClickSound(player);
    }

    public static ItemStack appendLore(ItemStack item, String... lore) {
        // Works on a clone, so the item passed in keeps its original lore.
        var copy = item.clone();
        var meta = copy.getItemMeta();
        List<String> lines = meta.hasLore() ? new ArrayList<>(Objects.requireNonNull(meta.getLore())) : new ArrayList<>();
        lines.add("");
        Arrays.stream(lore).map(TextUtil::colorize).forEach(lines::add);
        meta.setLore(lines);
        meta.addItemFlags(ItemFlag.values());
        copy.setItemMeta(meta);
        return copy;
    }
}
