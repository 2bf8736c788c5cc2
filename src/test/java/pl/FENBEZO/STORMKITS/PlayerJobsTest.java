/*
 * Checks the player side of the kits plug-in on the scripted server: menu commands, the kits menu,
 * claiming, preview, the collection window and cleanup on quit. Tests build config.yml from the
 * bundled resource with text swaps and write kits.yml with one flow-style kit per line. They then
 * start the server, replay player actions, and check the transcript, the player inventory and the
 * claim files under players/<uuid>.yml. Claim files map a kit ID to a claim time in epoch seconds,
 * so tests can seed a cooldown or a once-claimed state before start.
 */
package pl.FENBEZO.STORMKITS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlayerJobsTest extends ServerTestBase {
    /**
     * Keys the first test player's claim file.
     */
    static final UUID ALEX = uuid("Alex");
    /**
     * Swapping PREVIEW_ON for PREVIEW_OFF turns preview off, so clicking a kit claims it at once.
     */
    static final String PREVIEW_ON = "  preview:\n    enabled: true", PREVIEW_OFF = "  preview:\n    enabled: false";

    static UUID uuid(String name) {
        // Gives the standard offline-mode player UUID, a name-based UUID of "OfflinePlayer:" plus
        // the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The bundled config.yml with each "from" text replaced by the next "to". */
    void config(String... fromTo) throws Exception {
        // Reads the shipped defaults from the source tree; every "from" must be present, so a
        // changed default fails the test instead of silently skipping the swap.
        String text = Files.readString(Path.of("src/main/resources/config.yml"));
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        write("config.yml", text);
    }

    static String item(String type, int amount) {
        return "{'==': org.bukkit.inventory.ItemStack, type: " + type + ", amount: " + amount + "}";
    }

    /** kits.yml with one flow-style kit per line, e.g. "a: {slot: 10}". */
    void kits(String... lines) throws Exception {
        write("kits.yml", "kits:\n" + Arrays.stream(lines).map(line -> "  " + line + "\n").collect(Collectors.joining()));
    }

    int count(String text, String part) {
        // The quoted literal matches as plain text, and limit -1 keeps trailing empty pieces.
        // "a,b," split on "," gives 3 pieces, which counts 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    int amountOf(Material type) {
        Player alex = server.getPlayerExact("Alex");
        // Only storage contents are summed, so armour and off-hand slots are not counted.
        return Arrays.stream(alex.getInventory().getStorageContents())
            .filter(stack -> stack != null && stack.getType() == type).mapToInt(stack -> stack.getAmount()).sum();
    }

    @Test
    void configuredMenuCommandsRegisterAndLeaveOnStop() throws Exception {
        // The default labels kit and zestawy become Zestaw, kity and stormkits.
        config("  - kit\n  - zestawy", "  - Zestaw\n  - kity\n  - stormkits");
        start();
        assertTrue(read("kits.yml").contains("testowy:") && read("kits.yml").contains("type: DIAMOND"));
        SimpleCommandMap map = server.getCommandMap();
        assertNull(map.getCommand("kit"));
        // "Zestaw" is found as "zestaw", and the namespaced kity resolves to the same command
        // object.
        assertSame(map.getCommand("zestaw"), map.getCommand("stormcode-kits:kity"));
        // The menu takes over the plug-in's own alias, and hands it back on stop.
        assertSame(map.getCommand("zestaw"), map.getCommand("stormkits"));
        String console = run("zestaw", "stormkits");
        // The console gets the needs-a-player message once for each of the two labels.
        assertEquals(2, count(console, "[CONSOLE] chat: Ta komenda wymaga gracza."), console);
        assertTrue(run("join Alex", "Alex cmd /kity").contains("[Alex] window: Zestawy (54 slots)"));
        run("stop");
        // Stopping removes every menu label and its namespaced form, and stormkits reverts to a
        // PluginCommand.
        for (String label : new String[] {"zestaw", "kity", "stormcode-kits:zestaw", "stormcode-kits:kity"})
            assertNull(map.getCommand(label), label);
        assertInstanceOf(PluginCommand.class, map.getCommand("stormkits"));
    }

    @Test
    void kitsMenuShowsEnabledKitsByState() throws Exception {
        kits("a: {slot: 10}", "vip: {slot: 11, permission: kits.vip}", "off: {slot: 12, enabled: false}",
            "cd: {slot: 13}", "one: {slot: 14, once: true, cooldown: 0}");
        // cd was claimed this second, so it is on cooldown; one was claimed at 1000 and is
        // once-only.
        write("players/" + ALEX + ".yml", "cd: " + System.currentTimeMillis() / 1000 + "\none: 1000\n");
        start();
        String menu = run("join Alex", "Alex cmd /kit", "Alex look");
        assertTrue(menu.contains("10: CHEST x1 \"a\" | Odnowienie: 1d"), menu);
        assertTrue(menu.contains("11: BARRIER x1 \"vip\" | Ten zestaw wymaga rangi. | Permisja: kits.vip"), menu);
        // The disabled kit has no entry at all.
        assertFalse(menu.contains(" 12: "), menu);
        assertTrue(menu.contains("13: CLOCK x1 \"cd\" | Odbierzesz ponownie za: "), menu);
        assertTrue(menu.contains("14: CLOCK x1 \"one\" | Odbierzesz ponownie za: nigdy (zestaw jednorazowy)"), menu);
        // Granting the permission and reopening the menu turns the barrier into a chest.
        server.getPlayerExact("Alex").permissions.add("kits.vip");
        assertTrue(run("Alex cmd /zestawy", "Alex look").contains("11: CHEST x1 \"vip\""));
    }

    @Test
    void withoutKitSlotsEnabledKitsFillItemSlotsInOrder() throws Exception {
        config("    use-kit-slots: true", "    use-kit-slots: false");
        kits("a: {slot: 40}", "off: {slot: 0, enabled: false}", "c: {slot: 5}");
        start();
        String menu = run("join Alex", "Alex cmd /kit", "Alex look");
        assertTrue(menu.contains("  10: CHEST x1 \"a\"") && menu.contains("  11: CHEST x1 \"c\""), menu);
        // With kit slots off, the configured slots are ignored and only enabled kits, a then c,
        // fill slots 10 and 11 in file order.
        assertFalse(menu.contains(" 40: ") || menu.contains(" 5: ") || menu.contains(" 12: "), menu);
    }

    @Test
    void clickingAKitClaimsItAndRunsItsCommands() throws Exception {
        config(PREVIEW_ON, PREVIEW_OFF);
        kits("a: {slot: 10, rewards: [" + item("DIAMOND", 3) + ", " + item("IRON_INGOT", 5) + "],"
            + " commands: {available: ['[player] /stormkits', 'say {player} got {kit}']}}");
        start();
        String claimed = run("join Alex", "Alex cmd /kit", "Alex click 10", "wait 2");
        assertTrue(claimed.contains("[Alex] chat: Odebrano zestaw a!"), claimed);
        assertTrue(claimed.contains("Alex issued server command: /stormkits"), claimed);
        assertTrue(claimed.contains("CONSOLE issued server command: /say Alex got a"), claimed);
        assertEquals(3, amountOf(Material.DIAMOND));
        assertEquals(5, amountOf(Material.IRON_INGOT));
        // The claim file holds exactly "a: " followed by a 10-digit epoch second.
        assertTrue(read("players/" + ALEX + ".yml").matches("a: \\d{10}\\n"), read("players/" + ALEX + ".yml"));
        // A second click within the cooldown is refused, runs no commands and gives no items.
        String again = run("Alex click 10", "wait 2");
        assertTrue(again.contains("[Alex] chat: Ten zestaw odbierzesz ponownie za "), again);
        assertFalse(again.contains("issued server command"), again);
        assertEquals(3, amountOf(Material.DIAMOND));
    }

    @Test
    void claimIsBlockedByPermissionOnceAndFullInventory() throws Exception {
        config(PREVIEW_ON, PREVIEW_OFF);
        kits("vip: {slot: 10, permission: kits.vip, rewards: [" + item("GOLD_INGOT", 1) + "],"
                + " commands: {no_permission: ['say {player} needs {permission}']}}",
            "one: {slot: 11, once: true, cooldown: 0, rewards: [" + item("EMERALD", 1) + "]}",
            "free: {slot: 12, cooldown: 0, rewards: [" + item("DIAMOND", 64) + "]}");
        // "soon" cannot be read as a claim time for kit one.
        write("players/" + uuid("Bob") + ".yml", "one: soon\n");
        start();
        // An unreadable claim file shows an error barrier and blocks claiming for that player.
        String broken = run("join Bob", "Bob cmd /kit", "Bob look", "Bob click 11", "wait 2");
        assertTrue(broken.contains("11: BARRIER x1 \"Błąd odczytu danych\""), broken);
        assertTrue(broken.contains("[Bob] chat: Błąd odczytu danych. Odbiór chwilowo niedostępny."), broken);
        String denied = run("join Alex", "Alex cmd /kit", "Alex click 10", "wait 2");
        assertTrue(denied.contains("[Alex] chat: Masz za słabą rangę, aby odebrać ten zestaw."), denied);
        assertTrue(denied.contains("CONSOLE issued server command: /say Alex needs kits.vip"), denied);
        assertEquals(0, amountOf(Material.GOLD_INGOT));
        server.getPlayerExact("Alex").permissions.add("kits.vip");
        assertTrue(run("Alex click 10", "wait 2").contains("Odebrano zestaw vip!"));
        String once = run("Alex click 11", "wait 2", "Alex click 11", "wait 2");
        assertEquals(1, count(once, "Odebrano zestaw one!"), once);
        assertTrue(once.contains("[Alex] chat: Ten zestaw można odebrać tylko raz."), once);
        // Cooldown 0 allows back-to-back claims, 2 × 64 = 128 diamonds.
        assertEquals(2, count(run("Alex click 12", "wait 2", "Alex click 12", "wait 2"), "Odebrano zestaw free!"));
        // 2304 dirt = 36 × 64 fills all storage slots, so 64 more diamonds do not fit and the
        // count stays at 128.
        String full = run("Alex give DIRT 2304", "Alex click 12", "wait 2");
        assertTrue(full.contains("[Alex] chat: Zrób miejsce w ekwipunku, aby odebrać zestaw free."), full);
        assertEquals(128, amountOf(Material.DIAMOND));
    }

    @Test
    void previewShowsRewardsBackAndClaimByState() throws Exception {
        kits("a: {slot: 10, rewards: [" + item("DIAMOND", 3) + ", null, " + item("GOLD_INGOT", 2) + "]}",
            "vip: {slot: 11, permission: kits.vip, rewards: [" + item("EMERALD", 1) + "]}");
        start();
        // Preview is on by default here, so clicking a kit opens its preview instead of claiming.
        String vip = run("join Alex", "Alex cmd /kit", "Alex click 11", "wait 2", "Alex look");
        assertTrue(vip.contains("window: Zestaw: vip (54 slots)") && vip.contains("10: EMERALD x1"), vip);
        assertTrue(vip.contains("49: BARRIER x1 \"Brak uprawnień\" | Wymagana permisja: kits.vip"), vip);
        assertTrue(run("Alex click 49", "wait 2").contains("Masz za słabą rangę"));
        assertTrue(run("Alex click 45", "wait 2").contains("[Alex] window: Zestawy (54 slots)"));
        String a = run("Alex click 10", "wait 2", "Alex look");
        // The null reward leaves slot 11 empty, and rewards keep their list positions.
        assertTrue(a.contains("10: DIAMOND x3") && !a.contains(" 11: ") && a.contains("12: GOLD_INGOT x2"), a);
        assertTrue(a.contains("45: ARROW x1 \"Powrót\"") && a.contains("49: LIME_DYE x1 \"Odbierz zestaw\""), a);
        // A right-click on the claim button does not claim.
        assertFalse(run("Alex click 49 right", "wait 2").contains("Odebrano"));
        String claimed = run("Alex click 49", "wait 2", "Alex look");
        // After claiming, the button turns into a clock with a countdown.
        assertTrue(claimed.contains("Odebrano zestaw a!") && claimed.contains("49: CLOCK x1 \"Odbiór za: "), claimed);
    }

    @Test
    void collectionWindowIsTakeOnlyRefillsAndEmptiesOnClose() throws Exception {
        // Turns the collection window on with a fixed size of 9 instead of automatic rows.
        config(PREVIEW_ON, PREVIEW_OFF, "  collection:\n    enabled: false\n    auto-rows: true\n    size: 54",
            "  collection:\n    enabled: true\n    auto-rows: false\n    size: 9");
        // 11 stone stacks sized 1 to 11 total 66, more than 9 slots can hold.
        kits("a: {slot: 10, rewards: [" + IntStream.rangeClosed(1, 11).mapToObj(n -> item("STONE", n))
            .collect(Collectors.joining(", ")) + "]}");
        start();
        String open = run("join Alex", "Alex give DIRT 1", "Alex cmd /kit", "Alex click 10", "wait 2");
        assertTrue(open.contains("[Alex] window: Odbierz nagrody (9 slots)") && open.contains("Odebrano zestaw a!"), open);
        assertTrue(read("players/" + ALEX + ".yml").startsWith("a: "));
        // Shift-taking slots 0 to 7 moves 1 + 2 + … + 8 = 36 stone into the inventory.
        for (int slot = 0; slot < 8; slot++) run("Alex click " + slot + " shift-left");
        // Own items cannot go in, neither shift-moved nor placed from the cursor (DIRT is at raw slot 36).
        String look = run("Alex click 36 shift-left", "Alex click 36", "Alex click 0", "Alex click 36", "wait 2", "Alex look");
        assertTrue(look.contains("  8: STONE x9\n") && !look.contains("  0: "), look);
        assertEquals(1, amountOf(Material.DIRT));
        // Taking the last stack, 9, refills the window with the waiting stacks of 10 and 11.
        String refilled = run("Alex click 8 shift-left", "wait 2", "Alex look");
        assertTrue(refilled.contains("  0: STONE x10\n") && refilled.contains("  1: STONE x11\n"), refilled);
        // What is not taken is gone after closing; the cursor goes back to the inventory.
        assertTrue(run("Alex click 0", "Alex close").contains("window closed: Odbierz nagrody"));
        // 36 + 9 = 45 taken before the refill, plus the 10 on the cursor returned on close; the 11
        // left in the window is lost.
        assertEquals(45 + 10, amountOf(Material.STONE));
    }

    @Test
    void quitDropsPendingInputEditLockAndCachedClaims() throws Exception {
        start();
        // Claims testowy through its preview (slots 22 and 49), which creates the claim file.
        run("join Alex op", "join Bob op", "Alex cmd /kit", "Alex click 22", "wait 2", "Alex click 49", "wait 2");
        assertTrue(Files.exists(data("players/" + ALEX + ".yml")));
        String prompt = run("Alex cmd /stormkits edit testowy", "Alex click 10", "wait 2");
        assertTrue(prompt.contains("[Alex] subtitle: Wpisz nową nazwę zestawu"), prompt);
        // Quitting with a rename prompt open; the claim file is deleted afterwards, so a stale
        // in-memory claim would still show the kit on cooldown.
        run("quit Alex");
        Files.delete(data("players/" + ALEX + ".yml"));
        String bob = run("Bob cmd /stormkits edit testowy");
        // The quit released the edit lock.
        assertFalse(bob.contains("edytuje teraz inny administrator"), bob);
        assertTrue(bob.contains("[Bob] window: "), bob);
        String chat = run("join Alex op", "Alex chat Nowa", "wait 2");
        // After rejoining, chat is ordinary chat and not a reply to the old prompt, so the name
        // stays testowy.
        assertTrue(chat.contains("[Bob] chat: <Alex> Nowa"), chat);
        assertTrue(read("kits.yml").contains("name: testowy"));
        // The kit shows as claimable again, so the cached claim was dropped at quit.
        assertTrue(run("Alex cmd /kit", "Alex look").contains("22: CHEST x1 \"testowy\""));
    }
}
