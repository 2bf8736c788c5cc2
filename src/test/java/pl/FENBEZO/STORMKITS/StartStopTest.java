package pl.FENBEZO.STORMKITS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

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
    }
}
