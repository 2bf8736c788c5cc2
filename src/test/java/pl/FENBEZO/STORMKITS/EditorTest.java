/*
 * Drives the kit admin GUI end to end on a scripted test server. Each test writes kits.yml or
 * starts from the default one, opens the panel or a kit editor as an operator, and replays clicks,
 * chat and sign input. It then reloads kits.yml from disk to check what was saved. alex() scripts
 * one player's actions and has() asserts that every expected fragment appears in the collected
 * transcript. Each click lands in whichever window the previous step opened, so the order of
 * actions inside every test matters.
 */
package pl.FENBEZO.STORMKITS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class EditorTest extends ServerTestBase {
    /** Runs Alex's actions, each followed by two ticks so clicks and chat are handled. */
    private String alex(String... actions) throws Exception {
        StringBuilder out = new StringBuilder();
        // Actions starting with "wait" are run as they are, with no player prefix and no extra
        // wait. Every other action gets the player prefix and a trailing "wait 2". All output is
        // appended, so callers can search the whole transcript.
        for (String action : actions) out.append(action.startsWith("wait") ? run(action) : run("Alex " + action, "wait 2"));
        return out.toString();
    }

    private static void has(String out, String... parts) {
        // The failure message carries the full transcript, so a missing fragment can be traced to
        // the step that should have produced it.
        for (String part : parts) assertTrue(out.contains(part), part + " missing in:\n" + out);
    }

    private YamlConfiguration kits() throws Exception {
        // A fresh YamlConfiguration is parsed on every call, so each assertion sees the file as
        // last saved and never a cached copy.
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString(read("kits.yml"));
        return yml;
    }

    private String kit(String path) throws Exception {
        // Paths are relative to the kit testowy; getString gives null for a key that is absent.
        return kits().getString("kits.testowy." + path);
    }

    private void edit() throws Exception {
        // No kits.yml is written here, so tests that call this without writing one rely on the
        // default file holding testowy.
        start();
        run("join Alex op", "Alex cmd /stormkits edit testowy", "wait 1");
    }

    @Test
    void adminPanelPagesAndNewKit() throws Exception {
        StringBuilder yml = new StringBuilder("kits:\n");
        // Writes 29 kits, k00 to k28, in slots 0 to 28; %02d pads the number so the names match
        // the expected "k00" and "k28".
        for (int i = 0; i < 29; i++) yml.append(String.format("  k%02d:%n    slot: %d%n", i, i));
        write("kits.yml", yml.toString());
        start();
        String out = run("join Alex op", "Alex cmd /stormkits panel", "Alex look");
        // Page one starts with k00 at GUI slot 10 and lacks k28, so 29 kits overflow one page;
        // slot 53 then shows page 2, which starts with k28, and slot 45 goes back.
        has(out, "Panel zestawów v1.0.0 (1)", "10: CHEST x1 \"k00\"");
        assertFalse(out.contains("\"k28\""), out);
        has(alex("click 53", "look"), "Panel zestawów v1.0.0 (2)", "10: CHEST x1 \"k28\"");
        has(alex("click 45", "look"), "10: CHEST x1 \"k00\"");
        // Slot 49 asks for a new ID; k05 is refused as existing and the prompt stays open for
        // Nowy_Kit. That ID is saved in lowercase as nowy_kit with slot 29, after the used slots 0
        // to 28, giving 30 kits.
        out = alex("click 49", "chat k05", "chat Nowy_Kit");
        has(out, "Wpisz ID zestawu", "Taki kit już istnieje.", "Zapisano ID zestawu.", "window: Panel zestawów v1.0.0 (1)");
        assertEquals(29, kits().getInt("kits.nowy_kit.slot"));
        assertEquals(30, kits().getConfigurationSection("kits").getKeys(false).size());
    }

    @Test
    void kitEditorChangesEveryFieldAndDeletes() throws Exception {
        // A second kit holds slot 5 so that a slot move can collide with it.
        write("kits.yml", "kits:\n  testowy:\n    slot: 22\n  inny:\n    slot: 5\n");
        edit();
        // 10 and chat set the name, 12 and "1h 30m" set the cooldown, 14 toggles once and 22
        // toggles enabled. The cooldown is stored in seconds: 3600 + 1800 = 5400.
        alex("click 10", "chat &6Super", "click 12", "chat 1h 30m", "click 14", "click 22");
        assertEquals(List.of("&6Super", "5400", "true", "false"), List.of(kit("name"), kit("cooldown"), kit("once"), kit("enabled")));
        alex("click 13", "click 11");
        // With no permission set, clicking 13 and then 11 derives stormkits.kit.<id> from the kit
        // ID and turns the requirement on.
        assertEquals(List.of("stormkits.kit.testowy", "true"), List.of(kit("permission"), kit("require-permission")));
        alex("click 15", "chat stormkits.vip");
        assertEquals(List.of("stormkits.vip", "true"), List.of(kit("permission"), kit("require-permission")));
        alex("click 15", "chat -");
        // Entering "-" clears the permission to an empty string and also switches
        // require-permission off.
        assertEquals(List.of("", "false"), List.of(kit("permission"), kit("require-permission")));
        // Slot 5 is refused because the other kit holds it, and the kit keeps slot 22.
        has(alex("click 22", "click 11", "click 5"), "Ten slot zajmuje inny zestaw.");
        assertEquals("22", kit("slot"));
        has(alex("click 7"), "window: ᴇᴅʏᴛᴏʀ ᴢᴇꜱᴛᴀᴡᴜ");
        assertEquals("7", kit("slot"));
        // 24 followed by 15 returns to the editor without deleting; 24 followed by 11 deletes the
        // kit and opens the panel.
        has(alex("click 24", "click 15"), "window: ᴇᴅʏᴛᴏʀ ᴢᴇꜱᴛᴀᴡᴜ");
        assertEquals("7", kit("slot"));
        has(alex("click 24", "click 11"), "window: Panel zestawów");
        assertEquals(Set.of("inny"), kits().getConfigurationSection("kits").getKeys(false));
    }

    private String rewards() throws Exception {
        // Entries that are not ItemStacks show as "-", which keeps each reward at its list
        // position in the string.
        return kits().getList("kits.testowy.rewards").stream()
                .map(o -> o instanceof ItemStack item ? item.getType() + "x" + item.getAmount() : "-").collect(Collectors.joining(","));
    }

    @Test
    void rewardEditorSavesOnBackAndClose() throws Exception {
        edit();
        // Shift-click iron in, carry gold to slot 5, take the diamonds out; then back.
        alex("give IRON_INGOT 5", "give GOLD_INGOT 2", "click 15", "click 81 shift-left", "click 82", "click 5", "click 0", "click 60", "click 49");
        // Index 1 holds the shift-clicked iron, index 5 the gold placed from the cursor, and index
        // 0 is empty after the diamonds were taken; here the list stops at index 5, the last
        // filled slot.
        assertEquals("-,IRON_INGOTx5,-,-,-,GOLD_INGOTx2", rewards());
        // A locked slot refuses the cursor; the diamonds go to slot 0 and the editor is closed.
        alex("click 15", "click 60", "click 30", "click 0", "close");
        // Closing the window saves as going back does, so the diamonds placed at index 0 persist.
        assertEquals("DIAMONDx3,IRON_INGOTx5,-,-,-,GOLD_INGOTx2", rewards());
        // A drag over reward slots spreads the stack.
        alex("give APPLE 4", "cmd /stormkits edit testowy", "click 15", "click 81", "drag 2 3", "click 49");
        // Four apples dragged over two reward slots split evenly, 4 / 2 = 2 per slot.
        assertEquals("DIAMONDx3,IRON_INGOTx5,APPLEx2,APPLEx2,-,GOLD_INGOTx2", rewards());
    }

    @Test
    void commandsEditorAddsEditsMovesAndDeletes() throws Exception {
        edit();
        // 16 opens the command list and each 49 followed by chat appends one entry under
        // commands.available in the order entered.
        alex("click 16", "click 11", "click 49", "chat say a", "click 49", "chat [player] spawn", "click 49", "chat say c");
        assertEquals(List.of("say a", "[player] spawn", "say c"), kits().getStringList("kits.testowy.commands.available"));
        alex("click 11 right");
        // Slot 10 shows entry 0 and slot 11 entry 1; right-clicking 11 swaps entry 1 with entry 0.
        assertEquals(List.of("[player] spawn", "say a", "say c"), kits().getStringList("kits.testowy.commands.available"));
        alex("click 12", "chat say d", "click 10 shift-right");
        // Clicking 12 replaces entry 2 ("say c") with "say d", then shift-right on 10 deletes
        // entry 0, leaving "say a" and "say d".
        assertEquals(List.of("say a", "say d"), kits().getStringList("kits.testowy.commands.available"));
    }

    private ItemStack icon() throws Exception {
        return kits().getItemStack("kits.testowy.icons.available");
    }

    @Test
    void appearanceEditorChangesTheIcon() throws Exception {
        edit();
        // Clicking the given sword in the player inventory part of the window sets it as the icon
        // type.
        alex("give DIAMOND_SWORD", "click 20", "click 11", "click 63");
        assertEquals("DIAMOND_SWORD", icon().getType().name());
        // 19 opens the material picker and 49 a sign; its first line, emerald, becomes the filter,
        // so EMERALD comes first at slot 10.
        has(alex("click 19", "click 49", "wait 2", "sign emerald|||", "look"), "Filtr: emerald", "10: EMERALD x1");
        alex("click 10", "click 20", "chat &bIkona {kit}");
        // Lore starts as "a", "&cb". Right-click on 11 moves "&cb" up to give "&cb", "a", and
        // shift-right on 11 then deletes "a".
        alex("click 21", "click 49", "chat a", "click 49", "chat &cb", "click 11 right", "click 11 shift-right", "click 48");
        // After these clicks glint is true and HIDE_ENCHANTS is set. 25 opens enchantments, 10
        // picks the one the file then shows as aqua_affinity, and "5" is its level.
        alex("click 23", "click 24", "click 10", "click 48", "click 25", "click 10", "chat 5");
        ItemMeta meta = icon().getItemMeta();
        assertEquals("EMERALD", icon().getType().name());
        assertEquals("§bIkona {kit}", meta.getDisplayName());
        assertEquals(List.of("§cb"), meta.getLore());
        assertTrue(meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS));
        has(read("kits.yml"), "glint: true", "minecraft:aqua_affinity: 5");
        // Level 0 removes the enchantment from the file instead of storing it at 0.
        alex("click 10", "chat 0");
        assertFalse(read("kits.yml").contains("aqua_affinity"));
    }

    @Test
    void chatInputCancelRetryLockAndExpiry() throws Exception {
        edit();
        // "anuluj" cancels the prompt without saving and a 36-slot window is shown again.
        has(alex("click 10", "chat anuluj"), "Anulowano edycję.", "(36 slots)");
        String out = alex("click 10", "cmd /cancel");
        has(out, "Anulowano edycję.");
        // /cancel is consumed as prompt input, so the server never reports it as an unknown
        // command.
        assertFalse(out.contains("Unknown command"), out);
        assertEquals("testowy", kit("name"));
        // "abc" is refused and the prompt is asked again, so it appears twice; "2h" is saved as
        // 7200 seconds.
        out = alex("click 12", "chat abc", "chat 2h");
        has(out, "Podaj czas od 0 do 3650d", "Zapisano cooldown.");
        // split takes a regex, so the dot is escaped; pieces minus one counts the occurrences.
        assertEquals(2, out.split("Wpisz cooldown na czacie\\.").length - 1, out);
        assertEquals("7200", kit("cooldown"));
        // A second operator is locked out while the first has the kit open; after the first closes
        // and two ticks pass, the lock is gone.
        has(run("join Bob op", "Bob cmd /stormkits edit testowy"), "[Bob] chat: Ten zestaw edytuje teraz inny administrator.");
        has(run("Alex close", "wait 2", "Bob cmd /stormkits edit testowy"), "[Bob] window: ᴇᴅʏᴛᴏʀ");
        server.stop();
        // After the restart the input timeout is cut from 60 to 1 second.
        write("config.yml", read("config.yml").replace("  timeout-seconds: 60", "  timeout-seconds: 1"));
        edit();
        // After 45 ticks the prompt has expired, so "late" goes out as ordinary chat. The name is
        // unchanged and the edit lock is released.
        has(alex("click 10", "wait 45", "chat late"), "Czas na wpisanie wartości minął.", "[Alex] chat: <Alex> late");
        assertEquals("testowy", kit("name"));
        has(run("join Bob op", "Bob cmd /stormkits edit testowy"), "[Bob] window: ᴇᴅʏᴛᴏʀ");
    }

    @Test
    void editorInputsRejectBadValuesAndAskAgain() throws Exception {
        edit();
        // Each bad value is refused and then cancelled. They are a 129-character name against a
        // limit of 128, a permission with a space, a command with an empty body, level 256 against
        // 0 to 255, and an ID with a space and "!". That makes five cancels.
        String out = alex("click 10", "chat " + "x".repeat(129), "chat anuluj",
                "click 13", "click 15", "chat zła permisja", "chat anuluj", "click 22",
                "click 16", "click 11", "click 49", "chat [player] /", "chat anuluj", "click 48", "click 22",
                "click 20", "click 11", "click 25", "click 10", "chat 256", "chat anuluj", "click 48", "click 31", "click 22",
                "click 31", "click 49", "chat Zły ID!", "chat anuluj");
        has(out, "Nazwa: 1-128 znaków.", "Niepoprawna permisja.", "Podaj treść komendy.", "Podaj liczbę od 0 do 255.", "Niepoprawne ID");
        assertEquals(5, out.split("Anulowano edycję\\.").length - 1, out);
        // None of the rejected values reached the file: no name, permission, command, enchantment
        // or new kit.
        assertEquals(List.of("testowy", ""), List.of(kit("name"), kit("permission")));
        assertEquals(List.of(), kits().getStringList("kits.testowy.commands.available"));
        assertFalse(read("kits.yml").contains("enchants"));
        assertEquals(1, kits().getConfigurationSection("kits").getKeys(false).size());
    }

    @Test
    void iconPickerHidesMaterialsAndKeepsFilterOnSignCancel() throws Exception {
        edit();
        alex("click 20", "click 11", "click 19", "click 49", "wait 2");
        // The barrier filter shows BARRIER only as the "no results" marker, so BARRIER itself is
        // left out of the picker.
        has(alex("sign barrier|||", "look"), "Filtr: barrier", "10: BARRIER x1 \"Brak wyników\"");
        // Cancelling the sign leaves the previous filter in place.
        has(alex("click 49", "wait 2", "sign anuluj|||", "look"), "Filtr: barrier");
        // Right-click on 49 clears the filter and the full list comes back, starting with
        // AMETHYST_SHARD.
        has(alex("click 49 right", "look"), "Filtr: brak", "10: AMETHYST_SHARD x1");
    }
}
