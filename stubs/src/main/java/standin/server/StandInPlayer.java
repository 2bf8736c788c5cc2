// Stand-in Minecraft server: an online player; what the player is sent is printed with the player's name.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInPlayer implements Player {
    /** Everything this player was sent, one line each, e.g. "chat: hello" or "title: Kits". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Permission nodes granted to this player besides what being op gives. */
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final boolean op;
    private final StandInInventory.Own inventory = new StandInInventory.Own(this);
    private final InventoryView ownView;
    private final Location location;
    private InventoryView view;
    private ItemStack cursor;
    private Block signEditor;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        location = new Location(0.5, 64, 0.5);
        // With no window open, the view shows the 2x2 crafting grid above the player's inventory.
        view = ownView = new InventoryView(new StandInInventory(5, this, "Crafting"), this, "Crafting");
    }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUniqueId() { return id; }
    @Override
    public boolean isOnline() { return server.getPlayer(id) == this; }
    /**
     * Only exact nodes are looked up, so a granted node does not carry the children that a
     * plugin.yml gives it, whereas Bukkit grants those children too.
     */
    @Override
    public boolean hasPermission(String node) { return permissions.contains(node) || server.permissionDefault(node, op); }
    /**
     * Each call hands out the same Location object, so a caller that changes it changes what later
     * calls see; Bukkit gives a new copy on each call.
     */
    @Override
    public Location getLocation() { return location; }
    @Override
    public World getWorld() { return server.world; }
    @Override
    public StandInInventory.Own getInventory() { return inventory; }
    @Override
    public InventoryView getOpenInventory() { return view; }

    void receive(String line) {
        line = StandInServer.plain(line);
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) receive("chat: " + line);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        title = title == null ? "" : title;
        subtitle = subtitle == null ? "" : subtitle;
        if (title.isEmpty() && subtitle.isEmpty()) receive("title cleared");
        if (!title.isEmpty()) receive("title: " + title);
        if (!subtitle.isEmpty()) receive("subtitle: " + subtitle);
    }

    /**
     * The location is ignored and the sound is only recorded, whereas Bukkit plays it to the
     * player at that location.
     */
    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) { receive("sound: " + sound + " " + volume + " " + pitch); }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType type, BaseComponent... components) {
                receive((type == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ") + BaseComponent.toPlainText(components));
            }
        };
    }

    // A real server sends the client its new command tree here; the console has no client.
    @Override
    public void updateCommands() {}

    @Override
    public void openSign(Sign sign) {
        signEditor = sign.getBlock();
        receive("sign editor: " + sign.getLine(0) + " | " + sign.getLine(1) + " | " + sign.getLine(2) + " | " + sign.getLine(3));
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is called, so listeners cannot stop the window from opening and a
        // view is always returned; Bukkit calls that event and returns null when it is cancelled.
        closeInventory();
        String title = top instanceof StandInInventory own ? own.title : "Chest";
        view = new InventoryView(top, this, title);
        receive("window: " + title + " (" + top.getSize() + " slots)");
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView old = view;
        if (old == ownView) return;
        server.events.callEvent(new InventoryCloseEvent(old));
        if (view == old) view = ownView;
        // What the cursor held goes back into the inventory.
        if (cursor != null && inventory.add(cursor, 0, 36) > 0) receive("dropped " + describe(cursor));
        // What did not fit is only reported and then lost, whereas a real server drops it into the
        // world as an item.
        cursor = null;
        receive("window closed: " + old.getTitle());
    }

    static ItemStack withAmount(ItemStack stack, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    // Raw slots number the top inventory first, then the main inventory (9-35), then the hotbar (0-8).
    private int bottomStart() { return view == ownView ? 9 : view.getTopInventory().getSize(); }

    private int[] slotOf(int raw) {
        int top = view.getTopInventory().getSize(), start = bottomStart();
        if (raw >= 0 && raw < top) return new int[] {0, raw};
        if (raw >= start && raw < start + 36) return new int[] {1, raw - start < 27 ? raw - start + 9 : raw - start - 27};
        throw new IllegalArgumentException("No raw slot " + raw + " in " + view.getTitle());
    }

    private int rawOf(int ownSlot) { return bottomStart() + (ownSlot >= 9 ? ownSlot - 9 : ownSlot + 27); }

    private static int limit(ItemStack stack, Inventory inventory) { return Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize()); }

    private InventoryAction actionFor(ClickType click, ItemStack current, Inventory inventory) {
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        boolean left = click == ClickType.LEFT;
        if (cursor == null) return current == null ? InventoryAction.NOTHING : left ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        if (current != null && !current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = limit(cursor, inventory) - (current == null ? 0 : current.getAmount());
        if (room <= 0) return InventoryAction.NOTHING;
        return !left ? InventoryAction.PLACE_ONE : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    void click(int raw, ClickType click) {
        int[] at = slotOf(raw);
        Inventory clicked = at[0] == 0 ? view.getTopInventory() : inventory;
        int slot = at[1];
        InventoryClickEvent event = new InventoryClickEvent(view, raw, clicked, slot, click, actionFor(click, clicked.getItem(slot), clicked));
        server.events.callEvent(event);
        if (event.isCancelled()) return;
        // The click takes effect on the slot as the listeners left it.
        ItemStack current = clicked.getItem(slot);
        switch (event.getAction()) {
            case PICKUP_ALL -> {
                cursor = current;
                clicked.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                cursor = withAmount(current, take);
                clicked.setItem(slot, withAmount(current, current.getAmount() - take));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                if (cursor == null || current != null && !current.isSimilar(cursor)) return;
                int have = current == null ? 0 : current.getAmount();
                int moved = Math.min(event.getAction() == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), limit(cursor, clicked) - have);
                if (moved <= 0) return;
                clicked.setItem(slot, withAmount(cursor, have + moved));
                cursor = withAmount(cursor, cursor.getAmount() - moved);
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor;
                cursor = current;
                clicked.setItem(slot, held);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (current == null) return;
                // From the window into the own inventory, or back; with no window open, between hotbar and main inventory.
                StandInInventory target = inventory;
                // Into the own inventory the stack fills own slots from 0 upward, hotbar first,
                // whereas vanilla shift-clicking out of a chest fills from the last raw slot
                // backward, starting at the right end of the hotbar.
                int from = 0, to = 36;
                if (clicked == inventory && view != ownView) {
                    target = (StandInInventory) view.getTopInventory();
                    to = target.getSize();
                } else if (clicked == inventory) {
                    from = slot < 9 ? 9 : 0;
                    to = slot < 9 ? 36 : 9;
                }
                clicked.setItem(slot, withAmount(current, target.add(current, from, to)));
            }
            default -> { }
        }
    }

    // A left-button drag spreads the cursor evenly over the slots that can take it.
    void drag(List<Integer> rawSlots) {
        if (cursor == null) throw new IllegalStateException(name + " holds nothing to drag");
        Map<Integer, int[]> targets = new LinkedHashMap<>();
        for (int raw : rawSlots) {
            int[] at = slotOf(raw);
            Inventory inventory = at[0] == 0 ? view.getTopInventory() : this.inventory;
            ItemStack there = inventory.getItem(at[1]);
            if (there == null || there.isSimilar(cursor) && there.getAmount() < limit(cursor, inventory)) targets.put(raw, at);
        }
        if (targets.isEmpty()) return;
        InventoryDragEvent event = new InventoryDragEvent(view, targets.keySet());
        server.events.callEvent(event);
        if (event.isCancelled()) return;
        int each = Math.max(1, cursor.getAmount() / targets.size()), left = cursor.getAmount();
        for (int[] at : targets.values()) {
            Inventory inventory = at[0] == 0 ? view.getTopInventory() : this.inventory;
            ItemStack there = inventory.getItem(at[1]);
            int have = there == null ? 0 : there.getAmount();
            int put = Math.min(Math.min(each, left), limit(cursor, inventory) - have);
            inventory.setItem(at[1], withAmount(cursor, have + put));
            left -= put;
        }
        cursor = withAmount(cursor, left);
    }

    void chat(String message) throws Exception {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        server.scheduler.runAsyncAndWait(() -> server.events.callEvent(event));
        // Only the cancel flag is read back from the event: the original text under the player's
        // name goes to every online player, whereas Bukkit builds the line from the event's format
        // and message and sends it only to the event's recipients.
        if (!event.isCancelled()) for (StandInPlayer player : server.getOnlinePlayers()) player.receive("chat: <" + name + "> " + message);
    }

    void command(String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, line.startsWith("/") ? line : "/" + line);
        server.events.callEvent(event);
        if (!event.isCancelled()) server.dispatchCommand(this, event.getMessage().substring(1));
    }

    // The text typed into the open sign editor comes back as a SignChangeEvent and, unless cancelled, is written to the sign.
    void typeSign(String text) {
        Block block = signEditor;
        signEditor = null;
        if (block == null || !(block.getState() instanceof StandInWorld.SignState sign) || !sign.editable)
            throw new IllegalStateException(name + " has no sign editor open");
        String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
        for (int i = 0; i < 4; i++) lines[i] = lines[i] == null ? "" : lines[i].trim();
        SignChangeEvent event = new SignChangeEvent(block, this, lines);
        server.events.callEvent(event);
        if (event.isCancelled()) return;
        for (int i = 0; i < 4; i++) sign.setLine(i, event.getLine(i));
        sign.update(true, false);
    }

    /** Breaks a block as this player would; call it through StandInServer.runOnMain. */
    public void breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.events.callEvent(event);
        // The block only turns to air, with no items or experience dropped, whereas Bukkit drops
        // the block's items unless the event's drop flag is cleared.
        if (!event.isCancelled()) block.setType(Material.AIR, true);
    }

    void give(Material type, int amount) {
        int left = inventory.add(new ItemStack(type, amount), 0, 36);
        receive("given " + type + " x" + (amount - left) + (left > 0 ? " (no room for " + left + ")" : ""));
    }

    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && meta.hasLore()) for (String line : meta.getLore()) text.append(" | ").append(line);
        return text.toString();
    }

    // Prints the open window with each filled slot, then the own inventory, all by raw slot.
    void look() {
        Inventory top = view.getTopInventory();
        server.print("[" + name + "] " + (view == ownView ? "no window open" : "window: " + view.getTitle() + " (" + top.getSize() + " slots)"));
        for (int slot = 0; slot < top.getSize(); slot++)
            if (top.getItem(slot) != null) server.print("[" + name + "]   " + slot + ": " + describe(top.getItem(slot)));
        server.print("[" + name + "] inventory (raw slots " + rawOf(9) + "-" + rawOf(8) + "):");
        for (int raw = rawOf(9); raw <= rawOf(8); raw++) {
            ItemStack item = inventory.getItem(slotOf(raw)[1]);
            if (item != null) server.print("[" + name + "]   " + raw + ": " + describe(item));
        }
        if (cursor != null) server.print("[" + name + "] cursor: " + describe(cursor));
    }

    void act(String action, String args) throws Exception {
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (action) {
            case "cmd" -> command(args);
            case "chat" -> chat(args);
            case "click" -> click(Integer.parseInt(words[0]),
                words.length > 1 ? ClickType.valueOf(words[1].toUpperCase(Locale.ROOT).replace('-', '_')) : ClickType.LEFT);
            case "drag" -> drag(Arrays.stream(words).map(Integer::valueOf).toList());
            case "close" -> closeInventory();
            case "sign" -> typeSign(args);
            case "give" -> give(Material.valueOf(words[0].toUpperCase(Locale.ROOT)), words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "look" -> look();
            default -> throw new IllegalArgumentException("Unknown action " + action);
        }
    }
}
