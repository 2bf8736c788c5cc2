package pl.FENBEZO.STORMKITS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTestBase {
    @Test
    void startWritesFilesAndMenuCommandOpensKits() throws Exception {
        start();
        for (String file : new String[] {"config.yml", "kits.yml", "lang/POL.yml", "lang/ENG.yml"})
            assertTrue(Files.exists(data(file)), file);
        String shown = run("join Alex op", "Alex cmd /kit", "Alex look");
        assertTrue(shown.contains("22: CHEST x1 \"testowy\""), shown);
        String stopped = run("stop");
        assertTrue(stopped.contains("window closed"), stopped);
        assertEquals(true, String.join("\n", output()).contains("Wy\u0142\u0105czono plugin"));
        // A second start rewrites no file and makes no backup.
        Map<Path, FileTime> before = new HashMap<>();
        // Directories are recorded too, but only regular files are compared after the restart.
        try (Stream<Path> files = Files.walk(data(""))) {
            for (Path file : files.toList()) before.put(file, Files.getLastModifiedTime(file));
        }
        // The pause lets any rewrite show up as a later modification time on file systems with
        // fine time resolution.
        Thread.sleep(20);
        start();
        try (Stream<Path> files = Files.walk(data(""))) {
            for (Path file : files.filter(Files::isRegularFile).toList())
                assertEquals(before.get(file), Files.getLastModifiedTime(file), file.toString());
        }
    }
}
