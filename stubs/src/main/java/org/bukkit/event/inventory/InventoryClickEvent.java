// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final Inventory clicked;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, Inventory clicked, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
        this.action = action;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public Inventory getClickedInventory() { return clicked; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isLeftClick() { return click == ClickType.LEFT || click == ClickType.SHIFT_LEFT; }
    public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }
    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }
    /**
     * With no clicked inventory the item is ignored and getCurrentItem stays null; Bukkit keeps an
     * item set for a click outside the window and returns it.
     */
    public void setCurrentItem(ItemStack item) { if (clicked != null) clicked.setItem(slot, item); }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
