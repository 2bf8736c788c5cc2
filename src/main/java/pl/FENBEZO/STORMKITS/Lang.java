/*
 * Loads the bundled POL and ENG message files from the jar, migrates the editable copies in the
 * data folder's lang directory to the current layout, and answers lookups from the language made
 * current. migrate runs both languages through a fixed chain of rewrites, fills missing keys from
 * the bundle, and validates every message. Only then does it write the changed files and return
 * the selected language, which the caller passes to setCurrent. getObject, message and
 * LocalizedException read the shared currentLanguage and fall back to the bundle for any key the
 * edited file lacks.
 */
package pl.FENBEZO.STORMKITS;

import static java.util.Map.entry;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Lang {
    /**
     * Null until setCurrent is called, and readers use the POL bundle and code until then. It is
     * volatile so a language swapped on one thread is seen by lookups on others.
     */
    private static volatile Language currentLanguage;
    /**
     * Built during class initialisation, so a missing or unparsable bundled file stops the class
     * from initialising instead of leaving it without defaults.
     */
    private static final Map<String, YamlConfiguration> bundles = Map.of("POL", loadBundled("POL"), "ENG", loadBundled("ENG"));
    /**
     * Maps each legacy error key to its current name. migrate moves errors.<old>, or builds from
     * text.<old>, into errors.<new>.
     */
    private static final Map<String, String> renamedKeys = Map.ofEntries(
        entry("czas-jest-za-duzy", "duration-too-long"),
        entry("komenda-1512-znakow-w-jednej-linii", "invalid-command-length"),
        entry("maksymalnie-1008-pozycji-nagrod", "too-many-reward-slots"),
        entry("maksymalnie-128-komend-na-stan", "too-many-commands"),
        entry("maksymalnie-128-linii", "too-many-lore-lines"),
        entry("maksymalnie-128-znakow", "icon-name-too-long"),
        entry("maksymalnie-256-znakow-w-linii", "lore-line-too-long"),
        entry("najpierw-zamknij-otwarte-edytory-nagrod-aby-zapisac-ich-uklad", "reward-editors-open"),
        entry("nazwa-1128-znakow", "invalid-kit-name-length"),
        entry("niepoprawna-permisja", "invalid-permission"),
        entry("niepoprawne-id", "invalid-kit-id"),
        entry("podaj-czas-od-0-do-3650d-np-1h-30m", "invalid-duration-range"),
        entry("podaj-np-30m-1h-30m-1d-lub-0", "invalid-duration-format"),
        entry("podaj-tresc-komendy", "empty-command"),
        entry("ta-komenda-wymaga-gracza", "player-only"),
        entry("taki-kit-juz-istnieje", "kit-already-exists"),
        entry("zestaw-juz-nie-istnieje", "kit-no-longer-exists")
    );

    private Lang() {
    }

    private static YamlConfiguration loadBundled(String code) {
        // getResourceAsStream gives null for a missing resource. requireNonNull turns that into an
        // exception, which the catch wraps together with the language code.
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(Lang.class.getResourceAsStream("/lang/" + code + ".yml")), StandardCharsets.UTF_8)) {
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(reader);
            return configuration;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid bundled language: " + code, exception);
        }
    }

    public static Language migrate(Path dataFolder, String code, ConfigurationSection oldMessages) throws Exception {
        return migrate(dataFolder, code, oldMessages, null);
    }

    /**
     * Runs the layout steps in order: error-key rename, old message system, input removal,
     * legacy message import, title conversion, filling from the bundle with validation, and header
     * sync.
     */
    public static Language migrate(Path dataFolder, String code, ConfigurationSection oldMessages, ConfigurationSection oldTitle) throws Exception {
        // Writes are held back until both languages pass validation, so a failure in ENG also
        // leaves the POL file untouched.
        List<PendingWrite> writes = new ArrayList<>();
        // Input is normalised, so " eng" selects ENG. A code with no bundle is rejected before any
        // directory or file is touched.
        String selected = code.trim().toUpperCase(Locale.ROOT);
        if (!bundles.containsKey(selected)) throw new IllegalArgumentException("language: POL / ENG");
        Files.createDirectories(dataFolder.resolve("lang"));
        YamlConfiguration current = null;
        for (String language : List.of("POL", "ENG")) {
            Path path = dataFolder.resolve("lang/" + language + ".yml");
            YamlConfiguration configuration = new YamlConfiguration();
            if (Files.exists(path)) configuration.load(path.toFile());
            // A file that does not exist yet is always written, which is how the first start
            // produces the full file.
            boolean changed = !Files.exists(path);
            YamlConfiguration bundled = bundles.get(language);
            // The flag is taken before the gui and text sections are deleted below, and the title
            // conversion reuses it.
            boolean updatedMessageSystem = configuration.contains("gui", true) || configuration.contains("text", true);
            boolean hasOldErrorKeys = renamedKeys.keySet().stream()
                .anyMatch(key -> configuration.contains("errors." + key, true) || configuration.contains("text." + key, true));
            if (hasOldErrorKeys) {
                // Each destructive step first copies the file under a random UUID name, so
                // repeated migrations never overwrite an earlier backup.
                Files.copy(path, path.resolveSibling(language + "-before-error-key-rename-" + UUID.randomUUID() + ".yml"));
                for (var rename : renamedKeys.entrySet()) {
                    String oldKey = "errors." + rename.getKey(), newKey = "errors." + rename.getValue();
                    // An existing new key always wins. Otherwise the old errors value is used, or
                    // else the legacy text entry, wrapped with the error icon and highlight.
                    if (!configuration.contains(newKey, true)) {
                        if (configuration.isConfigurationSection(oldKey)) {
                            var oldErrorSection = configuration.getConfigurationSection(oldKey);
                            configuration.createSection(newKey);
                            // getKeys(true) yields nested relative paths, so errors.a.chat is
                            // copied leaf by leaf to errors.b.chat.
                            for (String child : oldErrorSection.getKeys(true))
                                if (!oldErrorSection.isConfigurationSection(child))
                                    configuration.set(newKey + "." + child, oldErrorSection.get(child));
                        } else if (configuration.contains(oldKey, true)) configuration.set(newKey, configuration.get(oldKey));
                        else if (configuration.isString("text." + rename.getKey()))
                            configuration.set(newKey, Messages.withIcon(Messages.MessageType.ERROR,
                                Messages.highlightError(configuration.getString("text." + rename.getKey()))));
                    }
                    // The old key is dropped even when the new key already existed.
                    configuration.set(oldKey, null);
                }
                changed = true;
            }
            if (updatedMessageSystem) {
                Files.copy(path, path.resolveSibling(language + "-before-message-system-" + UUID.randomUUID() + ".yml"));
                var oldModernMessages = configuration.getConfigurationSection("messages");
                // received is given the success icon and every other string gets the error icon.
                // normalize strips an existing icon first, so an icon is never doubled.
                if (oldModernMessages != null) for (String key : oldModernMessages.getKeys(false))
                    if (oldModernMessages.isString(key)) oldModernMessages.set(key, Messages.withIcon(key.equals("received")
                        ? Messages.MessageType.SUCCESS : Messages.MessageType.ERROR, oldModernMessages.getString(key)));
                for (String group : List.of("errors")) {
                    var section = Objects.requireNonNull(bundled.getConfigurationSection(group));
                    for (String key : section.getKeys(false))
                        if (!configuration.contains(group + "." + key, true) && configuration.isString("text." + key))
                            configuration.set(group + "." + key, Messages.withIcon(Messages.MessageType.ERROR,
                                Messages.highlightError(configuration.getString("text." + key))));
                }
                // Removing these sections makes updatedMessageSystem false on the next run, so
                // this step runs only once per file.
                for (String obsolete : List.of("gui", "text", "status")) configuration.set(obsolete, null);
                changed = true;
            }
            if (configuration.contains("input", true) || configuration.contains("prompt", true)) {
                Files.copy(path, path.resolveSibling(language + "-before-input-removal-" + UUID.randomUUID() + ".yml"));
                configuration.set("input", null);
                configuration.set("prompt", null);
                changed = true;
            }
            // Legacy messages go only into the POL file. Only string values whose key exists in
            // the bundle are imported, and an existing value is never overwritten.
            if (language.equals("POL") && oldMessages != null) {
                for (String key : oldMessages.getKeys(false))
                    if (bundled.contains("messages." + key, true) && !configuration.contains("messages." + key, true) && oldMessages.isString(key)) {
                        configuration.set("messages." + key, oldMessages.getString(key));
                        changed = true;
                    }
            }
            // This runs only when the old title settings differ from plain chat (chat off, or
            // title, subtitle or actionbar on) and there was legacy data.
            if (oldTitle != null && (updatedMessageSystem || oldMessages != null) && (!oldTitle.getBoolean("chat", true)
                || oldTitle.getBoolean("title") || oldTitle.getBoolean("subtitle") || oldTitle.getBoolean("actionbar"))) {
                // The file's own value is used if present, otherwise the bundled one. Only plain
                // strings are converted, so keys that are already sections stay as they are.
                for (String key : List.of("received", "no-permission", "cooldown", "once", "full", "storage-error", "admin-denied")) {
                    var messagePath = "messages." + key;
                    Object value = configuration.contains(messagePath, true) ? configuration.get(messagePath) : bundled.get(messagePath);
                    if (value instanceof String previous) {
                        configuration.set(messagePath, null);
                        var section = configuration.createSection(messagePath);
                        if (oldTitle.getBoolean("chat", true)) section.set("chat", previous);
                        if (oldTitle.getBoolean("title")) section.set("title", language.equals("POL") ? "&7Zestawy" : "&7Kits");
                        // With title on, the subtitle always carries the message. Example: chat
                        // and title on gives chat, title, subtitle and fades of 10, 60 and 15.
                        if (oldTitle.getBoolean("subtitle") || oldTitle.getBoolean("title")) section.set("subtitle", Messages.normalize(previous));
                        if (oldTitle.getBoolean("actionbar")) section.set("actionbar", Messages.normalize(previous));
                        section.set("fade-in", 10);
                        section.set("stay", 60);
                        section.set("fade-out", 15);
                        changed = true;
                    }
                }
            }
            for (String group : List.of("messages", "errors")) {
                if (configuration.contains(group, true) && !configuration.isConfigurationSection(group))
                    throw new IllegalArgumentException(path + ": " + group + " musi być sekcją.");
                // Only bundled keys are filled and validated. Extra keys in the file are kept and
                // never checked.
                for (String key : Objects.requireNonNull(bundled.getConfigurationSection(group)).getKeys(false)) {
                    var fullPath = group + "." + key;
                    if (!configuration.contains(fullPath, true)) {
                        copySection(configuration, bundled, fullPath);
                        changed = true;
                    }
                    validateSection(configuration, fullPath, path.toString());
                }
            }
            // A different header is enough on its own to rewrite the file with the bundle's
            // header.
            changed |= !configuration.options().getHeader().equals(bundled.options().getHeader());
            if (changed) {
                configuration.options().setHeader(bundled.options().getHeader());
                writes.add(new PendingWrite(path, configuration.saveToString()));
            }
            if (language.equals(selected)) current = configuration;
        }
        for (PendingWrite write : writes) FileUtil.write(write.path(), write.contents());
        // current is always set, because selected was checked against bundles, which hold the same
        // two codes as the loop.
        return new Language(selected, Objects.requireNonNull(current));
    }

    private static void copySection(YamlConfiguration target, YamlConfiguration source, String path) {
        var section = source.getConfigurationSection(path);
        if (section == null) {
            target.set(path, source.get(path));
            return;
        }
        target.createSection(path);
        for (String key : section.getKeys(true)) if (!section.isConfigurationSection(key)) target.set(path + "." + key, section.get(key));
    }

    /**
     * A message is either a string or a section. The section may hold chat, title, subtitle and
     * actionbar strings, plus fade-in, stay and fade-out integers from 0 to 72000 ticks. Anything
     * else, including an unknown field, throws with the file path.
     */
    private static void validateSection(YamlConfiguration configuration, String path, String file) {
        if (configuration.isString(path)) return;
        var section = configuration.getConfigurationSection(path);
        if (section == null) throw new IllegalArgumentException(file + ": " + path + " wymaga tekstu lub sekcji wiadomości.");
        for (String key : section.getKeys(false)) {
            if (Set.of("chat", "title", "subtitle", "actionbar").contains(key)) {
                if (!section.isString(key)) throw new IllegalArgumentException(file + ": " + path + "." + key + " wymaga tekstu.");
            } else if (Set.of("fade-in", "stay", "fade-out").contains(key)) {
                if (!section.isInt(key) || section.getInt(key) < 0 || section.getInt(key) > 72000)
                    throw new IllegalArgumentException(file + ": " + path + "." + key + ": 0–72000 ticków.");
            } else throw new IllegalArgumentException(file + ": nieznane pole " + path + "." + key);
        }
    }

    public static void setCurrent(Language language) {
        currentLanguage = language;
    }

    public static String currentCode() {
        return currentLanguage == null ? "POL" : currentLanguage.code;
    }

    public static Object getObject(String path) {
        // The current file is checked first, then the current code's bundle, so a key deleted by
        // hand still resolves.
        var configuration = currentLanguage == null ? bundles.get("POL") : currentLanguage.configuration;
        return configuration.contains(path, true) ? configuration.get(path) : bundles.get(currentCode()).get(path);
    }

    public static String message(String key, String... replacements) {
        // A section yields only its chat text, which is empty if chat is absent. An unknown key
        // renders as the key itself.
        var value = getObject(key);
        var template = value instanceof ConfigurationSection section ? section.getString("chat", "") : value instanceof String text ? text : key;
        return GuiConfig.applyPlaceholders(template, replacements);
    }

    public static LocalizedException error(String key, String... replacements) {
        return new LocalizedException(key, replacements);
    }

    public record Language(String code, YamlConfiguration configuration) {}

    private record PendingWrite(Path path, String contents) {}

    /**
     * Keeps the key and arguments next to a message rendered once, in the language current at
     * construction.
     */
    public static final class LocalizedException extends IllegalArgumentException {
        final String key;
        final String[] args;

        LocalizedException(String key, String... args) {
            super(message(key, args));
            this.key = key;
            // The array is cloned so later changes by the caller don't alter the stored arguments.
            this.args = args.clone();
        }
    }
}
