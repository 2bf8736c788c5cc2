/*
 * Unit tests that call the plug-in's parsers, validators, slot logic and stores directly, with no
 * server running, and pin both the results and the failure text. Failures are caught through
 * shared helpers: key reads the localisation key from a Lang.LocalizedException, message returns
 * any exception's text, and rejects and slots load the bundled GUI config, override a few paths
 * and capture the validation message. The kit helper puts kits straight into KitRepository.kits,
 * so slot checks run without a kits.yml. The @TempDir folder holds the files that KitRepository,
 * KitClaimStore and Lang read and write.
 */
package pl.FENBEZO.STORMKITS;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.ENDER_PEARL;
import static org.bukkit.Material.STONE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import pl.FENBEZO.STORMKITS.Kit.KitState;
import standin.server.StandInServer;

class RulesTest {
    @TempDir
    Path dir;

    /**
     * Fails the test unless call throws Lang.LocalizedException, then returns its key field, so
     * assertions pin the message key rather than the translated text.
     */
    private static String key(Executable call) {
        return assertThrows(Lang.LocalizedException.class, call).key;
    }

    /**
     * Works for any exception type and returns the message text, which the tests compare exactly
     * or by prefix.
     */
    private static String message(Class<? extends Exception> type, Executable call) {
        return assertThrows(type, call).getMessage();
    }

    private static ItemStack item(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    @Test
    void durationsParseAndFormat() {
        // " 1h 30M " gives 3600 + 1800 = 5400, so outer spaces, inner spaces and upper-case units
        // are all accepted.
        assertEquals(5400, TextUtil.parseDuration(" 1h 30M "));
        // 604800 + 86400 + 60 + 1 = 691261, so units may follow each other with no spaces, and m
        // means minutes.
        assertEquals(691261, TextUtil.parseDuration("1w1d1m1s"));
        // A bare number counts as seconds. 3650 days, or 315,360,000 seconds, is accepted, while
        // 3651d below is out of range.
        assertEquals(45, TextUtil.parseDuration("45"));
        assertEquals(0, TextUtil.parseDuration("0"));
        assertEquals(315_360_000, TextUtil.parseDuration("3650d"));
        // A comma is a format error, while an empty string and an unknown unit fall under the
        // range key.
        assertEquals("errors.invalid-duration-format", key(() -> TextUtil.parseDuration("1h,30m")));
        for (String bad : List.of("", "5x", "3651d"))
            assertEquals("errors.invalid-duration-range", key(() -> TextUtil.parseDuration(bad)), bad);
        // Twenty digits, beyond the range of long, get their own key.
        assertEquals("errors.duration-too-long", key(() -> TextUtil.parseDuration("99999999999999999999")));
        // Negative input formats as 0s. The full form keeps a zero seconds part (1h 0s) and the
        // short form drops it. 90061 splits as 86400 + 3600 + 60 + 1.
        assertEquals("0s", TextUtil.formatDuration(-5));
        assertEquals("1h 0s", TextUtil.formatDuration(3600));
        assertEquals("1d 1h 1m 1s", TextUtil.formatDuration(90061));
        assertEquals("1h", TextUtil.formatShortDuration(3600));
        assertEquals("0s", TextUtil.formatShortDuration(0));
    }

    @Test
    void kitCommandsAreNormalisedAndChecked() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("general.kit-commands", List.of(" Kit ", "Moje_zestawy-2"));
        // Entries are trimmed and lower-cased, and underscores, digits and inner hyphens are kept.
        assertEquals(List.of("kit", "moje_zestawy-2"), CommandRegistrar.parseKitCommands(config));
        List<String> seventeen = new ArrayList<>();
        for (int i = 0; i < 17; i++) seventeen.add("k" + i);
        // Every bad value maps to one key: a missing setting, an empty list, seventeen names, a
        // non-text entry, a leading hyphen, the name stormcode-kits, and two names that differ
        // only in case.
        for (Object bad : Arrays.asList(null, List.of(), seventeen, List.of("kit", 5), List.of("-kit"),
                List.of("stormcode-kits"), List.of("kit", "KIT"))) {
            config.set("general.kit-commands", bad);
            assertEquals("errors.invalid-menu-commands", key(() -> CommandRegistrar.parseKitCommands(config)), String.valueOf(bad));
        }
    }

    /**
     * Loads the bundled GUI config, applies pathValues as path and value pairs in order, and
     * expects validateConfig to throw IllegalArgumentException whose message starts with expected.
     * kits may be null where the check needs no kits. An odd count of pathValues throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void rejects(String expected, KitRepository kits, Object... pathValues) {
        YamlConfiguration config = GuiConfig.loadBundledConfig();
        for (int i = 0; i < pathValues.length; i += 2) config.set((String) pathValues[i], pathValues[i + 1]);
        String error = message(IllegalArgumentException.class, () -> GuiConfig.validateConfig(config, kits));
        assertTrue(error.startsWith(expected), expected + " <> " + error);
    }

    /**
     * Puts a kit with the given slot straight into the repository map, replacing any kit of the
     * same name, so no kits.yml is read or written.
     */
    private static Kit kit(KitRepository repository, String name, int slot) {
        Kit kit = new Kit(name);
        kit.slot = slot;
        repository.kits.put(name, kit);
        return kit;
    }

    @Test
    void configValidationRejectsBrokenSettings() throws Exception {
        YamlConfiguration bundled = GuiConfig.loadBundledConfig();
        KitRepository kits = new KitRepository(dir);
        kit(kits, "a", 22);
        // The untouched bundled file, with kit a in slot 22, passes, and the returned config gives
        // POL as the language.
        assertEquals("POL", GuiConfig.validateConfig(bundled, kits).getString("general.language"));
        // Only a prefix of each message is compared, so the text after it may change without
        // breaking these cases.
        rejects("gui.kits.size: 9", null, "gui.kits.size", 50);
        rejects("sounds.enabled: true / false", null, "sounds.enabled", "yes");
        rejects("general.language", null, "general.language", "DE");
        rejects("input.timeout-seconds", null, "input.timeout-seconds", 0);
        rejects("gui.delete.slots.confirm: slot poza GUI", null, "gui.delete.slots.confirm", 27);
        rejects("gui.admin.slots: powt", null, "gui.admin.slots.close", 45);
        rejects("gui.admin: element listy", null, "gui.admin.item-slots", List.of(10, 45));
        rejects("gui.kits.item-slots: niepoprawny", null, "gui.kits.item-slots", List.of(10, "11"));
        rejects("gui.preview: przyciski", null, "gui.preview.claim.slot", 45);
        rejects("gui.preview.reward-slots: nagrody", null, "gui.preview.reward-slots", List.of(10, 45));
        rejects("gui.reward-editor:", null, "gui.reward-editor.back-slot", 10);
        rejects("gui.position:", null, "gui.position.back-slot", 40);
        // Kit b in slot 49 drives the next three cases: one item slot for two kits, the fixed
        // close slot clashing with b, and a 36-slot menu that cannot reach slot 49.
        kit(kits, "b", 49);
        rejects("gui.kits.item-slots: za ma", kits, "gui.kits.use-kit-slots", false, "gui.kits.item-slots", List.of(10));
        rejects("gui.kits.close.slot: kolizja z kitem b", kits, "gui.kits.close.auto-position", false);
        rejects("gui.kits.size: kit poza menu: b", kits, "gui.kits.size", 36, "gui.kits.close.slot", 31, "gui.kits.item-slots", List.of(10));
        // With b removed, a reward stored at 28 on kit a must fail against the bundled preview
        // reward slots, with no path changed.
        kits.kits.remove("b");
        kits.kits.get("a").setReward(28, item(STONE, 1));
        rejects("gui.preview.reward-slots: za ma", kits);
        rejects("gui.collection.decoration: okno", null, "gui.collection.decoration.a.slot", 1);
        rejects("gui.kits.decoration: wymagana sekcja dekoracji", null, "gui.kits.decoration", "x");
        rejects("gui.kits.decoration.a: wymagana sekcja przedmiotu", null, "gui.kits.decoration.a", "x");
        String deco = "gui.kits.decoration.a.";
        rejects(deco + "enabled: true / false", null, deco + "slot", 1, deco + "enabled", "yes");
        // Decoration a covers 0-2 and b takes 2, so slot 2 is used twice, and the message names b.
        rejects("gui.kits.decoration.b: slot dekoracji wyst", null, deco + "slots", "0-2", deco + "material", "STONE",
            "gui.kits.decoration.b.slot", 2, "gui.kits.decoration.b.material", "STONE");
        // Any decoration in the reward editor is refused, even a complete one.
        rejects("gui.reward-editor.decoration.a: dekoracje dozwolone", null,
            "gui.reward-editor.decoration.a.slot", 10, "gui.reward-editor.decoration.a.material", "STONE");
        rejects(deco + "material: nieprawid", null, deco + "slot", 1, deco + "material", "STONEX");
        // Each triple holds a field, a bad value and the expected message text. Amount 65 and
        // customModelData -1 fall outside the accepted ranges.
        for (Object[] bad : new Object[][] {{"name", 5, "wymagany tekst"}, {"lore", List.of(1), "wymagana lista"},
                {"glowing", "x", "true / false"}, {"amount", 65, "nieprawid"}, {"customModelData", -1, "nieprawid"}})
            rejects(deco + bad[0] + ": " + bad[2], null, deco + "slot", 1, deco + "material", "STONE", deco + bad[0], bad[1]);
        // AIR is refused as a button material.
        rejects("gui.kits.close.material: nieprawid", null, "gui.kits.close.material", "AIR");
    }

    /**
     * Builds decoration d with material STONE plus the given key and value pairs. It returns
     * either the parsed slot list or the error text with the path prefix cut off, so one
     * assertEquals covers both outcomes.
     */
    private static Object slots(Object... keyValues) {
        YamlConfiguration config = GuiConfig.loadBundledConfig();
        config.set("gui.kits.decoration.d.material", "STONE");
        for (int i = 0; i < keyValues.length; i += 2) config.set("gui.kits.decoration.d." + keyValues[i], keyValues[i + 1]);
        try {
            return GuiConfig.parseSlots(config, "gui.kits.decoration.d", "kits");
        } catch (IllegalArgumentException e) {
            return e.getMessage().substring("gui.kits.decoration.d: ".length());
        }
    }

    @Test
    void decorationSlotsParseRangesAndRejectMistakes() {
        // Ranges expand in place and the listed order is kept: 14, then 10, 11, 12.
        assertEquals(List.of(14, 10, 11, 12), slots("slots", List.of(14, "10-12")));
        assertEquals(List.of(5), slots("slot", 5));
        // A section named 13 with neither slot nor slots takes its slot from the name, whereas d
        // in the helper gets the error for giving neither.
        YamlConfiguration config = GuiConfig.loadBundledConfig();
        config.set("gui.kits.decoration.13.material", "STONE");
        assertEquals(List.of(13), GuiConfig.parseSlots(config, "gui.kits.decoration.13", "kits"));
        assertEquals("u\u017cyj slot albo slots, nie obu naraz.", slots("slot", 1, "slots", List.of(2)));
        assertEquals("podaj slot lub slots.", slots());
        assertEquals("lista slot\u00f3w nie mo\u017ce by\u0107 pusta.", slots("slots", List.of()));
        // A comma-separated string is not a range, and an eleven-digit number is refused as a
        // range. The reversed range 12-10 and slot 54 both count as outside the GUI.
        assertEquals("niepoprawny slot lub zakres 1,2", slots("slots", "1,2"));
        assertEquals("niepoprawny zakres 99999999999", slots("slot", "99999999999"));
        assertEquals("slot lub zakres poza GUI: 12-10", slots("slots", "12-10"));
        assertEquals("slot lub zakres poza GUI: 54", slots("slot", 54));
        // 11 already comes from 10-12, so it is a repeat.
        assertEquals("powt\u00f3rzony slot 11", slots("slots", List.of("10-12", 11)));
    }

    @Test
    void versionsOrderByNumbersThenStage() {
        // Null, a letter part, seven number parts and a ten-digit number all give null rather than
        // an exception.
        for (String bad : Arrays.asList(null, "1.2.x", "1.2.3.4.5.6.7", "1234567890"))
            assertNull(Version.parse(bad), bad);
        // A suffix of B marks beta and t or T marks test, and surrounding spaces are trimmed.
        Version beta = Version.parse("1.2B"), release = Version.parse(" 1.2 "), test = Version.parse("1.2.1t");
        assertTrue(beta.isBeta() && test.isTest() && !release.isBeta() && !release.isTest());
        // Missing parts count as zero, so 1.2 equals 1.2.0.
        assertEquals(0, release.compareTo(Version.parse("1.2.0")));
        // For equal numbers, test ranks below beta and beta below release. The numbers decide
        // first, so 1.2.1t is above 1.2, and 1.10 is above 1.9 when compared as numbers.
        assertTrue(beta.compareTo(release) < 0 && release.compareTo(test) < 0);
        assertTrue(Version.parse("1.2T").compareTo(beta) < 0);
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9")) > 0);
    }

    @Test
    void rewardsMergeIntoSlotsWithinStackLimits() {
        // The AIR stack in slot 3 counts as empty.
        ItemStack[] slots = {item(DIAMOND, 60), null, item(STONE, 1), item(Material.AIR, 1), null};
        // Trace: 10 diamonds top slot 0 from 60 to 64 and put 6 in empty slot 1. Stone blocks slot
        // 2. 20 pearls fill slot 3 with 16 and slot 4 with 4, so pearls stop at 16 even though the
        // limit is 64.
        ItemStack[] merged = ItemStackUtil.mergeRewards(slots, 64, List.of(item(DIAMOND, 10), item(ENDER_PEARL, 20)));
        assertArrayEquals(new ItemStack[] {item(DIAMOND, 64), item(DIAMOND, 6), item(STONE, 1), item(ENDER_PEARL, 16),
            item(ENDER_PEARL, 4)}, merged);
        // The input array is left unchanged, and the merged result is a separate array.
        assertEquals(60, slots[0].getAmount());
        // With a limit of 5, the stack of 10 already above it gets nothing, and the 3 diamonds go
        // to the empty slot.
        assertArrayEquals(new ItemStack[] {item(DIAMOND, 10), item(DIAMOND, 3)},
            ItemStackUtil.mergeRewards(new ItemStack[] {item(DIAMOND, 10), null}, 5, List.of(item(DIAMOND, 3))));
        // When all 64 diamonds cannot fit, the result is null.
        assertNull(ItemStackUtil.mergeRewards(new ItemStack[] {item(DIAMOND, 1)}, 64, List.of(item(DIAMOND, 64))));
        // AIR or a zero amount among the rewards throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ItemStackUtil.mergeRewards(new ItemStack[1], 64, List.of(item(Material.AIR, 1))));
        assertThrows(IllegalArgumentException.class, () -> ItemStackUtil.mergeRewards(new ItemStack[1], 64, List.of(item(STONE, 0))));
    }

    @Test
    void stacksFillSimilarThenEmptySlotsBelowTheBound() throws Exception {
        Inventory inventory = new StandInServer(dir).createInventory(null, 54, "t");
        inventory.setItem(0, item(DIAMOND, 60));
        inventory.setItem(1, item(STONE, 1));
        // Trace with bound 3: slot 0 takes 4 (66 left), slot 1 holds stone, and empty slot 2 takes
        // 64. The 2 left over are returned because slot 3 is past the bound.
        assertEquals(2, StackInserter.addStackToSlots(inventory, item(DIAMOND, 70), 3));
        assertEquals(item(DIAMOND, 64), inventory.getItem(0));
        assertEquals(item(DIAMOND, 64), inventory.getItem(2));
        assertNull(inventory.getItem(3));
        // addStack has no bound: the 20 pearls go 16 to slot 3 and 4 to slot 4, and it returns 0
        // left over.
        assertEquals(0, StackInserter.addStack(inventory, item(ENDER_PEARL, 20)));
        assertEquals(item(ENDER_PEARL, 16), inventory.getItem(3));
        assertEquals(item(ENDER_PEARL, 4), inventory.getItem(4));
    }

    @Test
    void kitSlotsAreAssignedAndBadKitFilesFail() throws Exception {
        KitRepository kits = new KitRepository(dir);
        kit(kits, "a", 0);
        kit(kits, "b", 1);
        Kit moved = kit(kits, "c", 0), kept = kit(kits, "d", 30);
        // c shares slot 0 with a and ends at 2, while d has no clash and keeps 30 even though the
        // map names 2.
        kits.assignSlots(Map.of("c", 1, "d", 2));
        assertEquals(2, moved.slot);
        assertEquals(30, kept.slot);
        kit(kits, "e", 1);
        // e repeats b's slot 1, so with an empty map assignSlots throws an IOException naming e.
        assertEquals("Powt\u00f3rzony slot zestawu: e", message(IOException.class, () -> kits.assignSlots(Map.of())));
        // Adding 41 kits brings the total to 46, one more than the 45 in the expected message.
        for (int i = 0; i < 41; i++) kit(kits, "k" + i, 5 + i);
        assertTrue(message(IOException.class, () -> kits.assignSlots(Map.of())).startsWith("Jedno menu mie\u015bci 45"));

        // A missing kits.yml makes loadFile(false) throw IOException. Each file below is loaded by
        // a fresh repository.
        assertEquals("Brak pliku kits.yml.", message(IOException.class, () -> new KitRepository(dir).loadFile(false)));
        // Slot 45, a reward that is not an item, and decoration key 50 each fail with a message
        // naming the kit or the slot.
        for (String[] bad : new String[][] {{"kits:\n  a:\n    slot: 45\n", "Niepoprawny slot, strona lub cooldown zestawu: a"},
                {"kits:\n  a:\n    rewards: [x]\n", "Niepoprawna nagroda zestawu: a"},
                {"decorations:\n  '50': x\n", "Niepoprawny slot dekoracji: 50"}}) {
            Files.writeString(dir.resolve("kits.yml"), bad[0]);
            assertEquals(bad[1], message(IOException.class, () -> new KitRepository(dir).loadFile(false)));
        }
        // A kit entry that is a plain number ends in a NullPointerException, not an IOException.
        Files.writeString(dir.resolve("kits.yml"), "kits:\n  a: 5\n");
        assertThrows(NullPointerException.class, () -> new KitRepository(dir).loadFile(false));

        // Rows 0 and 4 give 18 slots, and columns 0 and 8 of rows 1 to 3 give 6 more, 24 in all.
        // Slot 0 is black and the rest are gray.
        YamlConfiguration border = new YamlConfiguration();
        for (int s = 0; s < 45; s++)
            if (s < 9 || s >= 36 || s % 9 == 0 || s % 9 == 8)
                border.set("decorations." + s, ItemHelper.createItem(s == 0 ? Material.BLACK_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE, " "));
        Files.writeString(dir.resolve("kits.yml"), border.saveToString());
        KitRepository edited = new KitRepository(dir);
        edited.loadFile(false);
        // All 24 border decorations remain after loading.
        assertEquals(24, edited.decorations.size());
    }

    @Test
    void kitStateAndCooldownFollowTheLastClaim() {
        // With a cooldown of 100 and now at 1000, a claim at 950 is 50 old, so COOLDOWN. A claim
        // at 900 is exactly 100 old and AVAILABLE, so the end of the cooldown is inclusive.
        Kit kit = new Kit("a");
        kit.cooldownSeconds = 100;
        // A missing permission wins even when there is no claim.
        assertEquals(KitState.NO_PERMISSION, kit.stateFor(false, null, 0));
        assertEquals(KitState.AVAILABLE, kit.stateFor(true, null, 1000));
        assertEquals(KitState.COOLDOWN, kit.stateFor(true, 950L, 1000));
        assertEquals(KitState.AVAILABLE, kit.stateFor(true, 900L, 1000));
        // Gives 0 with no claim and 100 - 50 = 50 for a claim at 950. A claim time after now gives
        // at most the full 100, and the result never drops below 0.
        assertEquals(0, kit.remainingCooldown(null, 1000));
        assertEquals(50, kit.remainingCooldown(950L, 1000));
        assertEquals(100, kit.remainingCooldown(2000L, 1000));
        assertEquals(0, kit.remainingCooldown(800L, 1000));
        // A one-time kit stays in COOLDOWN no matter how long ago the claim was.
        kit.once = true;
        assertEquals(KitState.COOLDOWN, kit.stateFor(true, 0L, 1_000_000));
    }

    @Test
    void claimsResetToZeroAndRemoveOnlyWhatExists() throws Exception {
        KitClaimStore store = new KitClaimStore(dir);
        UUID player = UUID.randomUUID();
        store.setClaimTime(player, "a", 100);
        store.setClaimTime(player, "b", 200);
        // Resetting kit a counts 1. Null resets every kit but counts 1 here, since a was already
        // reset, and a repeat counts 0.
        assertEquals(1, store.resetClaims(player, "a"));
        assertEquals(1, store.resetClaims(player, null));
        assertEquals(0, store.resetClaims(player, null));
        // Removal counts only kit names that exist: a but not x.
        assertEquals(1, store.removeClaims(player, List.of("a", "x")));
        assertEquals(0, store.removeClaims(player, List.of("x")));
        // A new store reads the folder back: a is gone, and b persists as 0.
        KitClaimStore reread = new KitClaimStore(dir);
        assertNull(reread.getClaimTime(player, "a"));
        assertEquals(0L, reread.getClaimTime(player, "b"));
    }

    /**
     * Writes the given POL.yml into dir/bad/lang, replacing the previous one, and returns the
     * IllegalArgumentException text from migrating that folder as POL.
     */
    private String langError(String polYaml) throws Exception {
        Files.createDirectories(dir.resolve("bad/lang"));
        Files.writeString(dir.resolve("bad/lang/POL.yml"), polYaml);
        return message(IllegalArgumentException.class, () -> Lang.migrate(dir.resolve("bad"), "POL", null));
    }

    @Test
    void languageFilesAreValidatedBeforeAnythingIsWritten() throws Exception {
        // An unknown code fails and leaves no folder behind.
        assertEquals("language: POL / ENG", message(IllegalArgumentException.class, () -> Lang.migrate(dir.resolve("de"), "DE", null)));
        assertFalse(Files.exists(dir.resolve("de")));
        // " eng" is trimmed and upper-cased, and both language files are created.
        assertEquals("ENG", Lang.migrate(dir.resolve("ok"), " eng", null).code());
        assertTrue(Files.exists(dir.resolve("ok/lang/POL.yml")) && Files.exists(dir.resolve("ok/lang/ENG.yml")));
        // A bad POL.yml stops migration before ENG.yml is written.
        assertTrue(langError("messages: x\n").endsWith("POL.yml: messages musi by\u0107 sekcj\u0105."));
        assertFalse(Files.exists(dir.resolve("bad/lang/ENG.yml")));
        // Each case goes one level deeper: received as a number, chat as a number, fade-in 72001
        // over the 72000 limit, and an unknown sound field.
        assertTrue(langError("messages:\n  received: 5\n").endsWith("messages.received wymaga tekstu lub sekcji wiadomo\u015bci."));
        assertTrue(langError("messages:\n  received:\n    chat: 5\n").endsWith("messages.received.chat wymaga tekstu."));
        assertTrue(langError("messages:\n  received:\n    fade-in: 72001\n").endsWith("messages.received.fade-in: 0\u201372000 tick\u00f3w."));
        assertTrue(langError("messages:\n  received:\n    sound: x\n").endsWith("nieznane pole messages.received.sound"));
    }

    @Test
    void updateResponsesNeedAKnownVersion() throws Exception {
        // Spaces around the version are trimmed, and a URL is filled in even though the response
        // has none.
        UpdateChecker.UpdateInfo info = UpdateChecker.parseResponse("{\"latest_version\": \" 2.1B \"}");
        assertEquals("2.1B", info.version());
        assertEquals("https://updates.example/plugins", info.url());
        // A version that does not parse and a response without latest_version each throw
        // IOException.
        assertEquals("Nieznany format wersji: abc", message(IOException.class, () -> UpdateChecker.parseResponse("{\"latest_version\": \"abc\"}")));
        assertEquals("Niepoprawna odpowied\u017a serwera aktualizacji.", message(IOException.class, () -> UpdateChecker.parseResponse("{}")));
    }
}
