/*
 * Loads the POL and ENG message files from the folder's lang directory. It migrates older layouts,
 * fills gaps from the bundled resource copies, validates the result, and then serves lookups from
 * the language setCurrent last installed. Each load processes both files but returns only the
 * selected one. Writes wait in a list until both languages have migrated and validated, so an
 * exception leaves both files unwritten, although backup copies made before it remain. lookup and
 * translate read the volatile current field and use the bundled POL data until a language is set.
 */
package pl.FENBEZO.STORMKITS;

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

public final class LanguageManager {
    /**
     * These are built at class initialization, so a missing or malformed bundled resource makes
     * loadBundled throw and the class fails to initialize.
     */
    private static final Map<String, YamlConfiguration> bundles = Map.of("POL", loadBundled("POL"), "ENG", loadBundled("ENG"));
    /**
     * Each old error key maps to the name it is moved to under errors during migration.
     */
    private static final Map<String, String> legacyKeys = Map.ofEntries(Map.entry("czas-jest-za-duzy", "duration-too-long"),
        Map.entry("komenda-1512-znakow-w-jednej-linii", "invalid-command-length"), Map.entry("maksymalnie-1008-pozycji-nagrod", "too-many-reward-slots"),
        Map.entry("maksymalnie-128-komend-na-stan", "too-many-commands"), Map.entry("maksymalnie-128-linii", "too-many-lore-lines"),
        Map.entry("maksymalnie-128-znakow", "icon-name-too-long"), Map.entry("maksymalnie-256-znakow-w-linii", "lore-line-too-long"),
        Map.entry("najpierw-zamknij-otwarte-edytory-nagrod-aby-zapisac-ich-uklad", "reward-editors-open"),
        Map.entry("nazwa-1128-znakow", "invalid-kit-name-length"), Map.entry("niepoprawna-permisja", "invalid-permission"),
        Map.entry("niepoprawne-id", "invalid-kit-id"), Map.entry("podaj-czas-od-0-do-3650d-np-1h-30m", "invalid-duration-range"),
        Map.entry("podaj-np-30m-1h-30m-1d-lub-0", "invalid-duration-format"), Map.entry("podaj-tresc-komendy", "empty-command"),
        Map.entry("ta-komenda-wymaga-gracza", "player-only"), Map.entry("taki-kit-juz-istnieje", "kit-already-exists"),
        Map.entry("zestaw-juz-nie-istnieje", "kit-no-longer-exists"));
    /**
     * The field is volatile, so a language set on one thread is seen by lookups on others; it is
     * null until setCurrent runs.
     */
    private static volatile LoadedLanguage current;

    private LanguageManager() {
    }

    private static YamlConfiguration loadBundled(String code) {
        try (InputStreamReader reader = new InputStreamReader(
            Objects.requireNonNull(LanguageManager.class.getResourceAsStream("/lang/" + code + ".yml")), StandardCharsets.UTF_8)) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(reader);
            return config;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid bundled language: " + code, exception);
        }
    }

    public static LoadedLanguage load(Path folder, String selected, ConfigurationSection messages) throws Exception {
        return loadWithOverrides(folder, selected, messages, null);
    }

    public static LoadedLanguage loadWithOverrides(Path folder, String selected, ConfigurationSection messages,
        ConfigurationSection display) throws Exception {
        // Case and surrounding spaces are ignored, so " eng " selects ENG; any other code fails
        // before any file is touched.
        String code = selected.trim().toUpperCase(Locale.ROOT);
        if (!bundles.containsKey(code)) throw new IllegalArgumentException("language: POL / ENG");
        Files.createDirectories(folder.resolve("lang"));
        YamlConfiguration loadedSelected = null;
        List<LangFile> writes = new ArrayList<>();
        for (String language : List.of("POL", "ENG")) {
            Path path = folder.resolve("lang/" + language + ".yml");
            YamlConfiguration config = new YamlConfiguration();
            if (Files.exists(path)) config.load(path.toFile());
            // A file that does not exist yet starts empty and is always marked for writing.
            boolean changed = !Files.exists(path);
            YamlConfiguration bundled = bundles.get(language);
            // This is taken before the rename pass edits the file's config, so it reflects the
            // file as read.
            boolean hadLegacy = config.contains("gui", true) || config.contains("text", true);
            // Any old key under errors or text starts the rename pass, which first makes a backup
            // copy with a random UUID in its name.
            if (legacyKeys.keySet().stream()
                .anyMatch(key -> config.contains("errors." + key, true) || config.contains("text." + key, true))) {
                Files.copy(path, path.resolveSibling(language + "-before-error-key-rename-" + UUID.randomUUID() + ".yml"));
                for (Map.Entry<String, String> rename : legacyKeys.entrySet()) {
                    String oldPath = "errors." + rename.getKey();
                    String newPath = "errors." + rename.getValue();
                    // An existing new key wins. Otherwise the old entry is moved, leaf by leaf for
                    // a section, or built from a matching text string as an error-prefixed,
                    // highlighted message. The errors entry under the old name is removed either
                    // way.
                    if (!config.contains(newPath, true)) {
                        if (config.isConfigurationSection(oldPath)) {
                            ConfigurationSection section = config.getConfigurationSection(oldPath);
                            config.createSection(newPath);
                            for (String childPath : section.getKeys(true))
                                if (!section.isConfigurationSection(childPath))
                                    config.set(newPath + "." + childPath, section.get(childPath));
                        } else if (config.contains(oldPath, true)) {
                            config.set(newPath, config.get(oldPath));
                        } else if (config.isString("text." + rename.getKey())) {
                            config.set(newPath, ChatMessages.prefixed(ChatMessages.MessageType.ERROR,
                                ChatMessages.highlightError(config.getString("text." + rename.getKey()))));
                        }
                    }
                    config.set(oldPath, null);
                }
                changed = true;
            }
            // A gui or text section marks the older layout. Each string message gets a status
            // prefix (SUCCESS for received, ERROR otherwise), bundled error keys are filled from
            // matching text entries, and gui, text and status are dropped.
            if (hadLegacy) {
                Files.copy(path, path.resolveSibling(language + "-before-message-system-" + UUID.randomUUID() + ".yml"));
                ConfigurationSection messageSection = config.getConfigurationSection("messages");
                if (messageSection != null) for (String key : messageSection.getKeys(false))
                    if (messageSection.isString(key)) messageSection.set(key, ChatMessages.prefixed(key.equals("received")
                        ? ChatMessages.MessageType.SUCCESS : ChatMessages.MessageType.ERROR, messageSection.getString(key)));
                for (String group : List.of("errors")) {
                    for (String key : Objects.requireNonNull(bundled.getConfigurationSection(group)).getKeys(false))
                        if (!config.contains(group + "." + key, true) && config.isString("text." + key))
                            config.set(group + "." + key, ChatMessages.prefixed(ChatMessages.MessageType.ERROR, ChatMessages.highlightError(config.getString("text." + key))));
                }
                for (String section : List.of("gui", "text", "status")) config.set(section, null);
                changed = true;
            }
            // Input and prompt sections are removed outright, again after a backup.
            if (config.contains("input", true) || config.contains("prompt", true)) {
                Files.copy(path, path.resolveSibling(language + "-before-input-removal-" + UUID.randomUUID() + ".yml"));
                config.set("input", null);
                config.set("prompt", null);
                changed = true;
            }
            // Values from the passed messages section go only into the POL file. They are taken
            // only for keys the bundle defines, that the file lacks and that are strings, so
            // existing file values are never overwritten.
            if (language.equals("POL") && messages != null) {
                for (String key : messages.getKeys(false))
                    if (bundled.contains("messages." + key, true) && !config.contains("messages." + key, true) && messages.isString(key)) {
                        config.set("messages." + key, messages.getString(key));
                        changed = true;
                    }
            }
            // This runs only when legacy content was found or a messages section was passed, and
            // display differs from plain chat output: chat off, or any of title, subtitle or
            // actionbar on.
            if (display != null && (hadLegacy || messages != null) && (!display.getBoolean("chat", true) || display.getBoolean("title")
                || display.getBoolean("subtitle") || display.getBoolean("actionbar"))) {
                for (String key : List.of("received", "no-permission", "cooldown", "once", "full", "storage-error", "admin-denied")) {
                    String messagePath = "messages." + key;
                    // The file's value wins over the bundled one. A value that is already a
                    // section is not a String and is skipped, so a rerun leaves converted messages
                    // alone.
                    Object value = config.contains(messagePath, true) ? config.get(messagePath) : bundled.get(messagePath);
                    if (value instanceof String text) {
                        config.set(messagePath, null);
                        ConfigurationSection messageSection = config.createSection(messagePath);
                        if (display.getBoolean("chat", true)) messageSection.set("chat", text);
                        if (display.getBoolean("title")) messageSection.set("title", language.equals("POL") ? "&7Zestawy" : "&7Kits");
                        // Enabling title alone also adds a subtitle with the message under the
                        // fixed title text.
                        if (display.getBoolean("subtitle") || display.getBoolean("title"))
                            messageSection.set("subtitle", ChatMessages.normalize(text));
                        if (display.getBoolean("actionbar")) messageSection.set("actionbar", ChatMessages.normalize(text));
                        // These timings must stay within 0–72000 to pass validateMessageNode.
                        messageSection.set("fade-in", 10);
                        messageSection.set("stay", 60);
                        messageSection.set("fade-out", 15);
                        changed = true;
                    }
                }
            }
            for (String section : List.of("messages", "errors")) {
                // A scalar in place of the messages or errors section aborts the whole load.
                if (config.contains(section, true) && !config.isConfigurationSection(section))
                    throw new IllegalArgumentException(path + ": " + section + " musi być sekcją.");
                for (String key : Objects.requireNonNull(bundled.getConfigurationSection(section)).getKeys(false)) {
                    String message = section + "." + key;
                    // Every key the bundle defines must end up present. Missing ones are copied
                    // from the bundle, so user edits survive and new bundled keys appear.
                    if (!config.contains(message, true)) {
                        copyMissingSection(config, bundled, message);
                        changed = true;
                    }
                    validateMessageNode(config, message, path.toString());
                }
            }
            // A header that differs from the bundled one also forces a rewrite, which replaces it.
            changed |= !config.options().getHeader().equals(bundled.options().getHeader());
            if (changed) {
                config.options().setHeader(bundled.options().getHeader());
                writes.add(new LangFile(path, config.saveToString()));
            }
            // Only the selected language's config is returned; the other file is still migrated
            // and saved.
            if (language.equals(code)) loadedSelected = config;
        }
        for (LangFile write : writes) FileUtil.write(write.path, write.content);
        // The selected code is always one of the two processed languages, so loadedSelected has
        // been set.
        return new LoadedLanguage(code, Objects.requireNonNull(loadedSelected));
    }

    /**
     * A scalar is copied directly. A section is rebuilt by copying each leaf under its full nested
     * path, which creates the nested subsections implicitly.
     */
    private static void copyMissingSection(YamlConfiguration target, YamlConfiguration source, String path) {
        ConfigurationSection missingSection = source.getConfigurationSection(path);
        if (missingSection == null) {
            target.set(path, source.get(path));
            return;
        }
        target.createSection(path);
        for (String key : missingSection.getKeys(true))
            if (!missingSection.isConfigurationSection(key)) target.set(path + "." + key, missingSection.get(key));
    }

    /**
     * A message is either a string or a section limited to chat, title, subtitle and actionbar as
     * strings, and fade-in, stay and fade-out as integers from 0 to 72000. Any other key throws,
     * naming the file and path.
     */
    private static void validateMessageNode(YamlConfiguration config, String path, String file) {
        if (config.isString(path)) return;
        ConfigurationSection section = config.getConfigurationSection(path);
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

    public static void setCurrent(LoadedLanguage language) {
        current = language;
    }

    public static String getLanguage() {
        return current == null ? "POL" : current.code;
    }

    /**
     * When the loaded file lacks the path, this uses the bundled file of the current language; it
     * returns null if neither has it.
     */
    public static Object lookup(String path) {
        YamlConfiguration config = current == null ? bundles.get("POL") : current.configuration;
        return config.contains(path, true) ? config.get(path) : bundles.get(getLanguage()).get(path);
    }

    public static String translate(String path, String... replacements) {
        Object value = lookup(path);
        // A section yields its chat text, or an empty string when it has none, so a message with
        // no chat text gives nothing here. A missing or otherwise-typed value yields the path
        // itself.
        String text = value instanceof ConfigurationSection section ? section.getString("chat", "")
            : value instanceof String raw ? raw : path;
        return GuiConfig.applyPlaceholders(text, replacements);
    }

    public static MessageException createException(String path, String... replacements) {
        return new MessageException(path, replacements);
    }

    public record LoadedLanguage(String code, YamlConfiguration configuration) {
    }

    private record LangFile(Path path, String content) {
    }

    /**
     * Holds the key and arguments next to text translated at construction time, so the text uses
     * the language current when the exception is created.
     */
    public static final class MessageException extends IllegalArgumentException {
        final String key;
        final String[] args;

        MessageException(String key, String... args) {
            super(translate(key, args));
            this.key = key;
            // The array is cloned, so later changes to the caller's array do not alter the stored
            // arguments.
            this.args = args.clone();
        }
    }
}
