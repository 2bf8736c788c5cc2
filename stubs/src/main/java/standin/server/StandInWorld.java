// Stand-in Minecraft server: one world of air; placed blocks, block states and sign text are kept per position.
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.event.block.BlockPhysicsEvent;

/**
 * Keeps one world as a map from positions to block data, where a missing entry means air. Blocks
 * and block states read and write that map, and states write back only through update. Setting a
 * block or updating a state with physics checks that block and its six neighbours for standing
 * signs with air below.
 */
final class StandInWorld implements World {
    private record Data(Material type, String[] lines, boolean editable) {}

    private final StandInServer server;
    private final Map<List<Integer>, Data> blocks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server) { this.server = server; }

    /**
     * Both height limits are fixed at -64 and 320 in this stub. A Bukkit world reports the limits
     * of its own dimension, so a nether world there spans 0 to 256.
     */
    @Override
    public int getMinHeight() { return -64; }
    @Override
    public int getMaxHeight() { return 320; }
    @Override
    public At getBlockAt(int x, int y, int z) { return new At(this, x, y, z); }

    static boolean isSign(Material type) { return type.name().endsWith("_SIGN"); }

    private void put(At block, Data data) {
        if (data == null || data.type.isAir()) blocks.remove(block.key());
        else blocks.put(block.key(), data);
    }

    // Physics reaches the changed block and its neighbours: a standing sign with air below it breaks unless the event is cancelled.
    private void physics(At changed) {
        int[][] around = {{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : around) {
            At block = getBlockAt(changed.x + d[0], changed.y + d[1], changed.z + d[2]);
            if (!isSign(block.getType()) || !getBlockAt(block.x, block.y - 1, block.z).isEmpty()) continue;
            BlockPhysicsEvent event = new BlockPhysicsEvent(block);
            server.events.callEvent(event);
            if (!event.isCancelled()) put(block, null);
        }
    }

    record At(StandInWorld world, int x, int y, int z) implements Block {
        List<Integer> key() { return List.of(x, y, z); }
        private Data data() { return world.blocks.get(key()); }

        @Override
        public Material getType() { return data() == null ? Material.AIR : data().type; }
        @Override
        public void setType(Material type, boolean applyPhysics) {
            world.put(this, new Data(type, new String[] {"", "", "", ""}, true));
            if (applyPhysics) world.physics(this);
        }
        @Override
        public boolean isEmpty() { return getType().isAir(); }
        @Override
        public BlockState getState() {
            Data data = data() == null ? new Data(Material.AIR, null, false) : data();
            return isSign(data.type) ? new SignState(this, data) : new State(this, data.type);
        }
    }

    static class State implements BlockState {
        final At block;
        final Material type;

        State(At block, Material type) {
            this.block = block;
            this.type = type;
        }

        Data data() { return new Data(type, new String[] {"", "", "", ""}, true); }

        @Override
        public At getBlock() { return block; }
        @Override
        public int getX() { return block.x; }
        @Override
        public int getY() { return block.y; }
        @Override
        public int getZ() { return block.z; }

        // Without force, the state is written only while the block still has the state's type.
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!force && block.getType() != type) return false;
            block.world.put(block, data());
            if (applyPhysics) block.world.physics(block);
            return true;
        }
    }

    static final class SignState extends State implements Sign {
        private final String[] lines;
        boolean editable;

        SignState(At block, Data data) {
            super(block, data.type);
            lines = data.lines.clone();
            editable = data.editable;
        }

        @Override
        Data data() { return new Data(type, lines.clone(), editable); }
        @Override
        public String getLine(int index) { return lines[index]; }
        @Override
        public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }
        @Override
        public void setEditable(boolean editable) { this.editable = editable; }
    }
}
