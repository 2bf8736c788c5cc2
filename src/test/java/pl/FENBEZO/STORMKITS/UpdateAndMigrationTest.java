/*
 * Runs the plug-in against a local HTTP update server that reports version 9.9.9, and against a
 * data folder left in the old layout. The update test checks that the newer version is logged once
 * and told only to an op who joins. The migration test checks that config keys, language text and
 * kits move into the new folder and shape, with exactly one backup for each rewritten file.
 * @AfterAll stops the HTTP server after every test has run.
 */
package pl.FENBEZO.STORMKITS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.update.UpdateServer;

class UpdateAndMigrationTest extends ServerTestBase {
    // UpdateChecker reads the address once, so the update server and the property must exist before its first use.
    static final HttpServer UPDATES;
    static {
        try {
            // Port 0 lets the system pick a free port, which is read back below to build the
            // address.
            UPDATES = UpdateServer.start(0, "9.9.9");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("stormkits.update-check-url",
            "http://127.0.0.1:" + UPDATES.getAddress().getPort() + UpdateServer.PATH + "?current_version=");
    }

    @AfterAll
    static void stopUpdates() {
        UPDATES.stop(0);
    }

    @Test
    void newerVersionIsLoggedOnceAndToldToOpsOnJoin() throws Exception {
        // Copies the bundled config with notify-delay cut from 40 to 1. If the bundled text
        // differs from "notify-delay: 40", replace changes nothing and gives no error.
        String config = new String(STORMKITS.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        write("config.yml", config.replace("notify-delay: 40", "notify-delay: 1"));
        start();
        String logged = "[STORMKITS] Dost\u0119pna nowa wersja 9.9.9 (obecna 1.0.0): https://updates.example/plugins";
        // Polls with wait 5 up to 40 times until the log line shows up.
        for (int i = 0; i < 40 && output().stream().noneMatch(line -> line.contains(logged)); i++) run("wait 5");
        String told = run("join Alex op", "join Bob", "wait 3");
        // Even after two joins the line is logged exactly once. The op gets a chat notice and the
        // non-op gets none.
        assertEquals(1, output().stream().filter(line -> line.contains(logged)).count(), String.join("\n", output()));
        assertTrue(told.contains("[Alex] chat: Dost\u0119pna nowa wersja 9.9.9 (masz 1.0.0): https://updates.example/plugins"), told);
        assertFalse(told.contains("[Bob] chat"), told);
    }

    @Test
    void oldDataFolderConfigLanguageAndBorderAreMigrated() throws Exception {
        // The old files go under plugins/Stormcode-Kits, not the StormKits folder that data()
        // resolves.
        Path old = dir.resolve("plugins/Stormcode-Kits");
        String oldConfig = "language: ENG\nmenu-title: '&8Moje zestawy'\nmanual-collection:\n  enabled: true\n"
            + "messages:\n  received: '&aMasz zestaw {kit}!'\n";
        YamlConfiguration kits = new YamlConfiguration();
        kits.set("kits.stary.slot", 13);
        kits.set("kits.stary.rewards", List.of(new ItemStack(Material.APPLE, 2)));
        // An all-gray border of 24 panes, unlike the border in RulesTest, whose slot 0 is black.
        for (int s = 0; s < 45; s++)
            if (s < 9 || s >= 36 || s % 9 == 0 || s % 9 == 8)
                kits.set("decorations." + s, ItemHelper.createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        Files.createDirectories(old.resolve("lang"));
        Files.writeString(old.resolve("config.yml"), oldConfig);
        Files.writeString(old.resolve("kits.yml"), kits.saveToString());
        Files.writeString(old.resolve("lang/POL.yml"), "errors:\n  czas-jest-za-duzy: '&cZa d\u0142ugo'\n", StandardCharsets.UTF_8);
        start();
        // The old kits.yml is left in place after start.
        assertTrue(Files.exists(old.resolve("kits.yml")));
        String shown = run("join Alex", "Alex cmd /kit", "Alex look");
        // The menu title comes from menu-title with the colour code removed, and kit stary keeps
        // slot 13.
        assertTrue(shown.contains("window: Moje zestawy") && shown.contains("13: CHEST x1 \"stary\""), shown);

        YamlConfiguration config = yaml("config.yml");
        // Expects version 5, the language under general, manual-collection carried over as
        // gui.collection.enabled, and the language-files-migrated flag.
        assertEquals(5, config.getInt("configuration-version"));
        assertEquals("ENG", config.getString("general.language"));
        assertTrue(config.getBoolean("gui.collection.enabled") && config.getBoolean("language-files-migrated"));
        for (String gone : List.of("language", "menu-title", "manual-collection", "messages")) assertFalse(config.contains(gone), gone);
        // The backup holds the old config text unchanged.
        assertEquals(oldConfig, Files.readString(backup("config-before-message-system-")));

        YamlConfiguration pol = yaml("lang/POL.yml");
        // The old error key is renamed with its text kept, and messages.received from the old
        // config ends up in POL.yml.
        assertEquals("&cZa d\u0142ugo", pol.getString("errors.duration-too-long"));
        assertNull(pol.get("errors.czas-jest-za-duzy"));
        assertEquals("&aMasz zestaw {kit}!", pol.getString("messages.received"));
        assertTrue(Files.readString(backup("lang/POL-before-error-key-rename-")).contains("czas-jest-za-duzy"));

        YamlConfiguration newKits = yaml("kits.yml");
        // The all-gray border is dropped, marked by decoration-defaults-removed, and survives only
        // in the backup.
        assertFalse(newKits.contains("decorations"));
        assertTrue(newKits.getBoolean("decoration-defaults-removed"));
        assertTrue(Files.readString(backup("kits-before-decoration-cleanup-")).contains("GRAY_STAINED_GLASS_PANE"));
    }

    private YamlConfiguration yaml(String file) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(read(file));
        return yaml;
    }

    /**
     * Finds the single file in the prefix's folder whose name starts with the prefix's last part,
     * so a prefix like lang/POL-... searches lang. Zero or several matches fail the test.
     */
    private Path backup(String prefix) throws IOException {
        Path folder = data(prefix).getParent();
        String name = data(prefix).getFileName().toString();
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> found = files.filter(file -> file.getFileName().toString().startsWith(name)).toList();
            assertEquals(1, found.size(), prefix);
            return found.get(0);
        }
    }
}
