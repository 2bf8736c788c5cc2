/*
 * Bridges differences between server API versions by looking up optional methods once, when the
 * class loads, and falling back when a lookup returns null. Glint reading and writing use the
 * item-meta override methods when the server has them. Otherwise setGlint adds a hidden
 * enchantment and records its key in the item's persistent data, so a later disable removes
 * exactly that enchantment and nothing the item already had. openSignEditor prefers a public
 * openSign method, and otherwise sends an open-editor packet over the player's connection, which
 * it finds by the names of field types.
 */
package pl.FENBEZO.STORMKITS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Sign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CompatUtil {
    /**
     * Holds the namespaced key string of the enchantment that setGlint added, so only that
     * enchantment is removed again.
     */
    private static final NamespacedKey LEGACY_GLOW_KEY = new NamespacedKey("stormkits", "legacy_glow");
    /**
     * These are null when the running server's ItemMeta lacks the method; setGlint uses the
     * enchantment fallback when the setter is null.
     */
    private static final Method hasGlintOverrideMethod = findMethod(ItemMeta.class, "hasEnchantmentGlintOverride");
    private static final Method getGlintOverrideMethod = findMethod(ItemMeta.class, "getEnchantmentGlintOverride");
    private static final Method setGlintOverrideMethod = findMethod(ItemMeta.class, "setEnchantmentGlintOverride", Boolean.class);
    /**
     * Looked up reflectively and invoked on whatever view object player.getOpenInventory returns.
     */
    private static final Method getTopInventoryMethod = findMethod(InventoryView.class, "getTopInventory");

    private CompatUtil() {
    }

    public static Inventory getOpenGui(Player player) {
        try {
            return (Inventory) getTopInventoryMethod.invoke(player.getOpenInventory());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Nie można odczytać otwartego GUI.", exception);
        }
    }

    /**
     * Returns null instead of throwing, which is how every lookup here signals an older server;
     * getMethod finds only public methods, inherited ones included.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException oldServer) {
            return null;
        }
    }

    /**
     * An explicit override decides when one is set; with no override, or no override API, any
     * enchantment counts as glint, which agrees with the fallback in setGlint.
     */
    public static boolean hasGlint(ItemMeta meta) {
        try {
            if (hasGlintOverrideMethod != null && Boolean.TRUE.equals(hasGlintOverrideMethod.invoke(meta)))
                return Boolean.TRUE.equals(getGlintOverrideMethod.invoke(meta));
            return meta.hasEnchants();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Nie można odczytać poświaty ikony.", exception);
        }
    }

    public static void setGlint(ItemMeta meta, boolean enabled) {
        try {
            if (setGlintOverrideMethod != null) {
                setGlintOverrideMethod.invoke(meta, enabled);
                return;
            }
            // Older servers: fake the glint with a hidden enchantment and remember which one was added.
            PersistentDataContainer data = meta.getPersistentDataContainer();
            // This is null unless this method added the glint, for example on an item that was
            // enchanted normally.
            String appliedKey = data.get(LEGACY_GLOW_KEY, PersistentDataType.STRING);
            // Disabling removes only a recorded enchantment; a disable with no recorded key also
            // skips the enable branch below and changes nothing.
            if (!enabled && appliedKey != null) {
                Enchantment appliedEnchant = Enchantment.getByKey(NamespacedKey.fromString(appliedKey));
                if (appliedEnchant != null)
                    meta.removeEnchant(appliedEnchant);
                data.remove(LEGACY_GLOW_KEY);
                return;
            }
            // Enabling is skipped when the item already has an enchantment, because it already
            // glints; no key is stored then, so a later disable leaves those enchantments in
            // place.
            if (enabled && !meta.hasEnchants()) {
                Enchantment enchant = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (enchant == null)
                    throw new IllegalStateException("Brak enchantu poświaty w rejestrze serwera.");
                meta.addEnchant(enchant, 1, true);
                // Hides the added unbreaking line from the tooltip, so only the glint shows.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                data.set(LEGACY_GLOW_KEY, PersistentDataType.STRING, enchant.getKey().toString());
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Nie można ustawić poświaty ikony.", exception);
        }
    }

    public static void openSignEditor(Player player, Sign sign) throws ReflectiveOperationException {
        // The Player interface is tried first, then the runtime class, whose implementation may
        // declare a public openSign that the interface lacks.
        Method method = findMethod(Player.class, "openSign", Sign.class);
        if (method == null)
            method = findMethod(player.getClass(), "openSign", Sign.class);
        if (method != null) {
            method.invoke(player, sign);
            return;
        }
        // No API method: mark the player as the sign's editor and send the open-editor packet directly.
        Object tileEntity = sign.getClass().getMethod("getTileEntity").invoke(sign);
        // Walks the whole class hierarchy of the sign's entity and writes the player's UUID into
        // every non-static UUID field at each level.
        for (Class<?> type = tileEntity.getClass(); type != null; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields())
                if (field.getType() == UUID.class && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(tileEntity, player.getUniqueId());
                }
        // The names are tried in the order given, so whichever naming the server uses is loaded.
        Class<?> blockPosition = loadFirstClass("net.minecraft.core.BlockPosition",
                "net.minecraft.core.BlockPos");
        // The position is built from the sign's block coordinates with the three-int constructor.
        Object position = blockPosition.getConstructor(int.class, int.class, int.class).newInstance(sign.getX(), sign.getY(), sign.getZ());
        Class<?> packetType = loadFirstClass("net.minecraft.network.protocol.game.PacketPlayOutOpenSignEditor",
                "net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket");
        Object packet = packetType.getConstructor(blockPosition).newInstance(position);
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        for (Class<?> type = handle.getClass(); type != null; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields()) {
                String typeName = field.getType().getSimpleName();
                // The connection field is recognised only by the simple name of its type, which
                // covers both naming schemes.
                if (!typeName.equals("PlayerConnection") && !typeName.equals("ServerGamePacketListenerImpl"))
                    continue;
                field.setAccessible(true);
                Object connection = field.get(handle);
                // The send method is chosen by shape: one parameter that accepts the packet and a
                // void return; the first match in getMethods order is invoked, and the method
                // returns after that single send.
                for (Method candidate : connection.getClass().getMethods()) {
                    if (candidate.getParameterCount() != 1 || candidate.getReturnType() != void.class
                            || !candidate.getParameterTypes()[0].isInstance(packet))
                        continue;
                    candidate.invoke(connection, packet);
                    return;
                }
            }
        // Reached when no connection field exists, or when no connection has a method with that
        // shape.
        throw new NoSuchMethodException("Nie znaleziono metody wysyłania edytora tabliczki.");
    }

    /**
     * Returns the first class that loads; if none loads, it throws with all tried names joined by
     * ", ".
     */
    private static Class<?> loadFirstClass(String... names) throws ClassNotFoundException {
        for (String name : names)
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        throw new ClassNotFoundException(String.join(", ", names));
    }
}
