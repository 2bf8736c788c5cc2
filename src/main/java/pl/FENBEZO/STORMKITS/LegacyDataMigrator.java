/*
 * Copies plugin data from a sibling folder with an older name into the current data folder, and
 * returns true only when such a copy took place.
 */
package pl.FENBEZO.STORMKITS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

final class LegacyDataMigrator {
    private LegacyDataMigrator() {}

    static boolean migrateLegacyFolder(Path folder) throws IOException {
        Path legacy = null;
        // The old names are tried in order, and the first directory that is not the current folder
        // itself is used.
        for (String name : List.of("Stormcode-Kits", "STORMKITS")) {
            Path candidate = folder.resolveSibling(name);
            if (Files.isDirectory(candidate) && (!Files.exists(folder) || !Files.isSameFile(candidate, folder))) {
                legacy = candidate;
                break;
            }
        }
        if (legacy == null) return false;
        // Do not merge a populated current folder with the old one.
        if (Files.exists(folder)) {
            try (Stream<Path> entries = Files.list(folder)) {
                if (entries.findAny().isPresent()) return false;
            }
        }

        // Everything is copied into a ".migrating" sibling first and moved into place at the end,
        // so the current folder never holds a partial copy; REPLACE_EXISTING overwrites leftovers
        // of an interrupted run.
        Path staging = folder.resolveSibling(folder.getFileName() + ".migrating");
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(legacy)) {
            // Files.walk yields each directory before its contents, and the legacy root maps to
            // the staging root, so every directory exists before files are copied into it.
            sources = walk.toList();
        }
        for (Path source : sources) {
            Path target = staging.resolve(legacy.relativize(source).toString());
            if (Files.isDirectory(source)) {
                Files.createDirectories(target);
            } else {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // At this point the current folder is absent or empty, so deleting it lets the move
        // succeed. The legacy folder is left as it was.
        Files.deleteIfExists(folder);
        Files.move(staging, folder);
        return true;
    }
}
