// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    int getMaxStackSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    boolean isEmpty();
    void clear();
    InventoryHolder getHolder();
}
