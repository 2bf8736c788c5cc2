/*
 * Stores the time each kit was last claimed, per player and per claim key, in a YAML file
 * players/<uuid>.yml, with an in-memory cache. Reads go through loadPlayerData, which fills the
 * cache on first use. Every change copies the cached map and rewrites the whole file. It replaces
 * the cache only after the write, so a failed write leaves the cache as it was. unloadPlayer drops
 * a player's entry so the next read goes back to disk.
 */
package pl.FENBEZO.STORMKITS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class KitClaimStore {
    private final Path playersDir;
    private final Map<UUID, Map<String, Long>> claimCache = new HashMap<>();

    public KitClaimStore(Path pluginDirectory) {
        playersDir = pluginDirectory.resolve("players");
    }

    private Map<String, Long> loadPlayerData(UUID uuid) throws Exception {
        // A player without a file is cached as an empty map, so the disk is checked once per
        // player until unload.
        Map<String, Long> cached = claimCache.get(uuid);
        if (cached != null) return cached;
        Map<String, Long> result = new HashMap<>();
        Path path = playersDir.resolve(uuid + ".yml");
        if (Files.exists(path)) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(path.toFile());
            for (String key : config.getKeys(false)) {
                // Any value that is not a whole number rejects the whole file rather than skipping
                // that key.
                if (!config.isLong(key) && !config.isInt(key)) {
                    throw new IOException("Uszkodzony zapis odbioru: " + uuid);
                }
                result.put(key, config.getLong(key));
            }
        }
        claimCache.put(uuid, result);
        return result;
    }

    public Long getClaimTime(UUID uuid, String claimKey) throws Exception {
        return loadPlayerData(uuid).get(claimKey);
    }

    public void setClaimTime(UUID uuid, String claimKey, long time) throws Exception {
        // Works on a copy so the cached map stays unchanged if the write throws.
        Map<String, Long> updated = new HashMap<>(loadPlayerData(uuid));
        updated.put(claimKey, time);
        YamlConfiguration config = new YamlConfiguration();
        // The file is rebuilt from the map each time, so it holds exactly the keys of updated.
        updated.forEach(config::set);
        FileUtil.write(playersDir.resolve(uuid + ".yml"), config.saveToString());
        claimCache.put(uuid, updated);
    }

    public void unloadPlayer(UUID uuid) {
        claimCache.remove(uuid);
    }

    public int removeClaims(UUID uuid, Collection<String> claimKeys) throws Exception {
        Map<String, Long> updated = new HashMap<>(loadPlayerData(uuid));
        int removed = 0;
        for (String claimKey : claimKeys) {
            // Keys that are not present are ignored; removed counts only real deletions, and the
            // file is written only when it is above 0.
            if (updated.remove(claimKey) != null) removed++;
        }
        if (removed > 0) {
            YamlConfiguration config = new YamlConfiguration();
            updated.forEach(config::set);
            FileUtil.write(playersDir.resolve(uuid + ".yml"), config.saveToString());
            claimCache.put(uuid, updated);
        }
        return removed;
    }

    public int resetClaims(UUID uuid, String claimKey) throws Exception {
        // A null claimKey resets every kit. Times are set to 0 rather than removed, and entries
        // already at 0 are not counted.
        Map<String, Long> updated = new HashMap<>(loadPlayerData(uuid));
        int reset = 0;
        for (Map.Entry<String, Long> entry : updated.entrySet()) {
            if ((claimKey == null || entry.getKey().equals(claimKey)) && entry.getValue() != 0L) {
                entry.setValue(0L);
                reset++;
            }
        }
        // Nothing is written when no entry changed, e.g. resetting a kit that is already 0 or
        // absent returns 0.
        if (reset > 0) {
            YamlConfiguration config = new YamlConfiguration();
            updated.forEach(config::set);
            FileUtil.write(playersDir.resolve(uuid + ".yml"), config.saveToString());
            claimCache.put(uuid, updated);
        }
        return reset;
    }
}
