/*
 * End-to-end tests of the /stormkits admin command on the test server from ServerTestBase. Each
 * test writes kits.yml, and sometimes config.yml, before start(). It then drives scripted console
 * and player actions through run() and checks the returned transcript together with the files in
 * the plugin's data folder. The shared KITS fixture gives one repeatable kit and two once-kits.
 * The tests cover permissions and usage, give, resetCooldown, resetOnce, toggle, the player-only
 * GUIs, reload rollback and tab completion.
 */
package pl.FENBEZO.STORMKITS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTestBase {
    /** testowy: 3 diamonds; vip and start: once-kits. */
    static final String KITS = """
            kits:
              testowy:
                slot: 22
                rewards:
                - ==: org.bukkit.inventory.ItemStack
                  type: DIAMOND
                  amount: 3
              vip:
                name: VIP
                slot: 23
                once: true
                rewards:
                - ==: org.bukkit.inventory.ItemStack
                  type: GOLDEN_APPLE
                  amount: 1
              start:
                slot: 24
                once: true
            """;

    /**
     * kits.yml is written before start(), so these kits are present when the server starts.
     */
    private void startWithKits() throws Exception {
        write("kits.yml", KITS);
        start();
    }

    /**
     * Builds the player's data file name from the offline UUID, a name-based UUID of
     * "OfflinePlayer:" plus the name. The name keeps its case as given, so tests pass the
     * exact-case nick even when a command uses another case.
     */
    private static String playerFile(String name) {
        return "players/" + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) + ".yml";
    }

    /**
     * Asserts that every part occurs in text. The failure message names the missing part and
     * prints the whole transcript.
     */
    private static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), part + " missing in:\n" + text);
    }

    @Test
    void adminRightsHelpAndUsage() throws Exception {
        startWithKits();
        // Alex is not op, so give is refused and his inventory gets no diamonds.
        has(run("join Alex", "Alex cmd /stormkits give Alex testowy"), "[Alex] chat: Nie masz uprawnień do tej komendy.");
        assertFalse(run("Alex look").contains("DIAMOND"));
        // Bob runs it as op. The unknown subcommand "nic" from the console prints the same help
        // line as the bare command.
        has(run("join Bob op", "Bob cmd /stormkits", "stormkits nic"),
                "[Bob] chat: Komendy /stormkits: panel, give, resetCooldown, resetOnce, preview, edit, toggle, reload",
                "[CONSOLE] chat: Komendy /stormkits: panel");
        // Each subcommand with too few or too many arguments prints only its own usage line.
        // RESETONCE shows that subcommand names match regardless of case.
        has(run("Bob cmd /stormkits give Alex", "stormkits RESETONCE", "stormkits resetCooldown a b c", "stormkits toggle",
                        "stormkits preview", "stormkits edit a b", "stormkits panel x", "stormkits reload x"),
                "[Bob] chat: Użycie: /stormkits give <nick> <kit>", "Użycie: /stormkits resetOnce <nick> [kit]",
                "Użycie: /stormkits resetCooldown <nick> [kit]", "Użycie: /stormkits toggle <kit>",
                "Użycie: /stormkits preview <kit>", "Użycie: /stormkits edit <kit>", "Użycie: /stormkits panel",
                "Użycie: /stormkits reload");
    }

    @Test
    void giveHandsOutRewardsWithoutRecordingAClaim() throws Exception {
        startWithKits();
        has(run("join Alex", "stormkits give Alex testowy", "Alex look"), "[Alex] chat: Odebrano zestaw testowy!",
                "[CONSOLE] chat: Przekazano zestaw testowy graczowi Alex.", "DIAMOND x3");
        // give hands out items without recording a claim, so no player data file appears.
        assertFalse(Files.exists(data(playerFile("Alex"))));
        // The kit is checked before the player.
        String unknown = run("stormkits give Zed nic");
        has(unknown, "[CONSOLE] chat: Nie ma zestawu nic.");
        assertFalse(unknown.contains("online"), unknown);
        has(run("stormkits give Zed testowy"), "[CONSOLE] chat: Gracz Zed nie jest online.");
        // 2304 stone is 36 stacks of 64, which fills the main inventory. The vip kit is then
        // refused as a whole, and no golden apple lands.
        String full = run("Alex give STONE 2304", "stormkits give Alex vip", "Alex look");
        has(full, "[Alex] chat: Zrób miejsce w ekwipunku, aby odebrać zestaw VIP.",
                "[CONSOLE] chat: Nie udało się przekazać zestawu");
        assertFalse(full.contains("GOLDEN_APPLE"), full);
    }

    @Test
    void resetCooldownZeroesOneOrAllClaims() throws Exception {
        startWithKits();
        // The player file maps kit names to stored claim values. Resetting one kit zeroes only
        // that entry.
        write(playerFile("Alex"), "testowy: 1000\nvip: 2000\n");
        has(run("join Alex", "stormkits resetCooldown Alex testowy"),
                "[CONSOLE] chat: Zresetowano cooldown zestawu testowy graczowi Alex.");
        has(read(playerFile("Alex")), "testowy: 0", "vip: 2000");
        // After the reset, testowy shows its CHEST icon again while vip, still holding 2000, shows
        // CLOCK.
        has(run("Alex cmd /kit", "Alex look"), "22: CHEST x1 \"testowy\"", "23: CLOCK x1 \"VIP\"");
        // Lower-case subcommand and nick still resolve to Alex. Without a kit, every entry is
        // zeroed.
        has(run("stormkits resetcooldown alex"), "[CONSOLE] chat: Zresetowano cooldowny gracza Alex.");
        has(read(playerFile("Alex")), "testowy: 0", "vip: 0");
        has(run("stormkits resetCooldown nobody"), "[CONSOLE] chat: Nie znaleziono gracza nobody.");
    }

    @Test
    void resetOnceRemovesOnceKitClaimsOfOfflinePlayers() throws Exception {
        startWithKits();
        // Join and quit make Bob a known offline player, so resetOnce can find him without him
        // being online.
        run("join Bob", "quit Bob");
        write(playerFile("Bob"), "testowy: 1000\nvip: 2000\nstart: 3000\n");
        // testowy is not a once-kit, so its entry stays untouched.
        has(run("stormkits resetOnce bob testowy"), "[CONSOLE] chat: Zestaw testowy nie jest jednorazowy.");
        has(run("stormkits resetOnce BOB vip"), "[CONSOLE] chat: Zresetowano odbiór zestawu VIP graczowi Bob.");
        String file = read(playerFile("Bob"));
        has(file, "testowy: 1000", "start: 3000");
        assertFalse(file.contains("vip"), file);
        // Without a kit, only once-kit entries (vip, start) are removed, and the file ends as
        // "testowy: 1000".
        has(run("stormkits resetOnce bob"), "[CONSOLE] chat: Zresetowano odbiory jednorazowe gracza Bob.");
        assertEquals("testowy: 1000", read(playerFile("Bob")).trim());
        has(run("stormkits resetOnce Zed vip"), "[CONSOLE] chat: Nie znaleziono gracza Zed.");
    }

    @Test
    void toggleHidesKitAndSavesIt() throws Exception {
        startWithKits();
        // toggle saves enabled: false into kits.yml, and the player menu then has nothing at slot
        // 23.
        has(run("stormkits toggle vip"), "[CONSOLE] chat: Zestaw VIP jest wyłączony.");
        has(read("kits.yml"), "enabled: false");
        String menu = run("join Cat op", "Cat cmd /kit", "Cat look");
        has(menu, "22: CHEST x1 \"testowy\"");
        assertFalse(menu.contains("23: "), menu);
        // The admin preview still shows a disabled kit.
        has(run("Cat cmd /stormkits preview vip", "Cat look"), "window: Zestaw: VIP", "10: GOLDEN_APPLE x1");
        // Toggling again, with different case, re-enables the kit and removes the enabled: false
        // line.
        has(run("stormkits toggle VIP"), "[CONSOLE] chat: Zestaw VIP jest włączony.");
        assertFalse(read("kits.yml").contains("enabled: false"));
    }

    @Test
    void toggleKeepsAFullSequentialMenuFull() throws Exception {
        // use-kit-slots: false makes the menu fill item slots in order instead of using each kit's
        // slot.
        write("config.yml", Files.readString(Path.of("src/main/resources/config.yml")).replace("use-kit-slots: true", "use-kit-slots: false"));
        StringBuilder yml = new StringBuilder("kits:\n  wyl:\n    slot: 44\n    enabled: false\n");
        // Adds 28 enabled kits, k00 to k27, next to the disabled wyl. The test expects the menu to
        // be full with these, so enabling wyl must be refused.
        for (int i = 0; i < 28; i++) yml.append(String.format("  k%02d:%n    slot: %d%n", i, i));
        write("kits.yml", yml.toString());
        start();
        has(run("stormkits toggle wyl"), "Brak wolnych miejsc w menu");
        // The editor button at slot 22 takes the same refusal path as the command. The waits give
        // the GUI ticks to open and react.
        has(run("join Alex op", "Alex cmd /stormkits edit wyl", "wait 1", "Alex click 22", "wait 2"), "Brak wolnych miejsc w menu");
        has(read("kits.yml"), "enabled: false");
        // The menu still opens, and its last filled slot is k27 at 43.
        has(run("Alex cmd /kit", "Alex look"), "window: Zestawy", "43: CHEST x1 \"k27\"");
    }

    @Test
    void previewEditAndPanelOpenForPlayersOnly() throws Exception {
        startWithKits();
        String console = run("stormkits preview testowy", "stormkits edit testowy", "stormkits panel");
        // The split with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of occurrences: one per console command.
        assertEquals(3, console.split("\\[CONSOLE] chat: Ta komenda wymaga gracza.", -1).length - 1, console);
        String preview = run("join Cat op", "Cat cmd /stormkits preview testowy", "Cat look");
        has(preview, "[Cat] window: Zestaw: testowy (54 slots)", "[Cat]   10: DIAMOND x3");
        // The admin preview places no items in slots 45 or 49.
        assertFalse(preview.contains("49: ") || preview.contains("45: "), preview);
        has(run("Cat cmd /stormkits edit testowy", "Cat look"), "window: ᴇᴅʏᴛᴏʀ ᴢᴇꜱᴛᴀᴡᴜ (36 slots)",
                "10: NAME_TAG x1 \"Nazwa\"", "Aktualnie: testowy", "15: CHEST x1 \"Nagrody\"");
        has(run("Cat cmd /stormkits panel", "Cat look"), "window: Panel zestawów v1.0.0 (1) (54 slots)",
                "10: CHEST x1 \"testowy\"", "11: CHEST x1 \"VIP\"", "12: CHEST x1 \"start\"", "49: YELLOW_BANNER x1 \"Utwórz nowy kit\"");
    }

    @Test
    void reloadAppliesFilesUnlessEditorOpenOrConfigBroken() throws Exception {
        startWithKits();
        String config = read("config.yml");
        String edited = config.replace("title: Zestawy", "title: Nowe").replace("- zestawy", "- paczki");
        // This confirms that both replacements matched the bundled config, so later asserts don't
        // pass on unchanged text.
        has(edited, "title: Nowe", "- paczki");
        write("config.yml", edited);
        // Slot 15 opens the reward editor. While it is open, reload is refused and the old
        // /zestawy alias stays active.
        has(run("join Cat op", "Cat cmd /stormkits edit testowy", "Cat click 15", "wait 2", "stormkits reload"),
                "[CONSOLE] chat: Najpierw zamknij otwarte edytory nagród");
        // Closing the reward editor saves kits.yml, so it is edited afterwards.
        has(run("Cat close", "Cat cmd /zestawy"), "window: Zestawy (54 slots)");
        write("kits.yml", read("kits.yml").replace("name: testowy", "name: Startowy"));
        has(run("stormkits reload"), "[CONSOLE] chat: Przeładowano konfigurację, języki i zestawy.");
        // After reload, the new title, the /paczki alias and the renamed kit all apply, and
        // /zestawy is unregistered.
        has(run("Cat cmd /paczki", "Cat look"), "window: Nowe (54 slots)", "22: CHEST x1 \"Startowy\"");
        has(run("Cat cmd /zestawy"), "Unknown command");
        // Size 50 is not a whole number of rows, so validation rejects the reload. The broken YAML
        // below fails earlier, while loading.
        write("config.yml", edited.replace("title: Nowe", "title: Inne").replace("size: 54", "size: 50"));
        has(run("stormkits reload"), "[CONSOLE] chat: Niepoprawna wartość: gui.kits.size: 9, 18");
        write("config.yml", "gui: [\n");
        has(run("stormkits reload"), "[CONSOLE] chat: Nie udało się wykonać operacji: ");
        // Both failed reloads leave the last good config active: the title is still Nowe, not
        // Inne.
        has(run("Cat cmd /paczki", "Cat look"), "window: Nowe (54 slots)");
    }

    @Test
    void tabCompletionForAdminsOnly() throws Exception {
        startWithKits();
        run("join Alex", "join Cat op");
        var console = server.getConsoleSender();
        // The console gets every subcommand in sorted order. The prefix "Re" matches without
        // regard to case.
        assertEquals(List.of("edit", "give", "panel", "preview", "reload", "resetCooldown", "resetOnce", "toggle"),
                server.tabComplete(console, "stormkits "));
        assertEquals(List.of("reload", "resetCooldown", "resetOnce"), server.tabComplete(console, "stormkits Re"));
        // give completes names of online players. resetCooldown offers every kit, while resetonce
        // offers only the once-kits.
        assertEquals(List.of("Alex", "Cat"), server.tabComplete(console, "stormkits give "));
        assertEquals(List.of("start", "testowy", "vip"), server.tabComplete(console, "stormkits resetCooldown Cat "));
        assertEquals(List.of("start", "vip"), server.tabComplete(console, "stormkits resetonce Cat "));
        assertEquals(List.of("testowy"), server.tabComplete(console, "stormkits toggle T"));
        // After the last argument of toggle, no suggestions follow.
        assertEquals(List.of(), server.tabComplete(console, "stormkits toggle vip "));
        // The non-op Alex gets no suggestions, while op Cat does.
        assertEquals(List.of(), server.tabComplete(server.getPlayerExact("Alex"), "stormkits "));
        assertNotEquals(List.of(), server.tabComplete(server.getPlayerExact("Cat"), "stormkits "));
    }
}
