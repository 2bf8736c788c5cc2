/*
 * Builds chat strings with &-style formatting codes. Highlight helpers end with &r&7, so the text
 * after them returns to the &7 body code. prefixed strips any old status prefix through normalize
 * before adding its own, so prefixing a message twice does not stack symbols.
 */
package pl.FENBEZO.STORMKITS;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ChatMessages {
    /**
     * Anchored at the start, this matches a run of hex or single-character codes, one of the three
     * status symbols, then any trailing codes and whitespace.
     */
    private static final Pattern PREFIX_PATTERN = Pattern.compile("^(?:&#[0-9a-fA-F]{6}|&[0-9a-fk-or])*[✘✔⚠](?:&[a-z0-9])*\\s*");
    private ChatMessages() {}
    public static String highlightError(String text) { return "&#FF3333&n" + text + "&r&7"; }
    public static String highlightSuccess(String text) { return "&#56FE34&n" + text + "&r&7"; }
    public static String highlightInput(String text) { return "&#FEEC2A&n" + text + "&r&7"; }
    public static String highlightText(String text) { return "&f" + text + "&7"; }
    public static String prefixed(MessageType type, String message) {
        String prefix = switch (type) {
            case ERROR -> "&#FF0000&l✘&r &7";
            case SUCCESS -> "&#1EFF00&l✔&r &7";
            case WARNING -> "&#FFEA00⚠ &7";
        };
        return prefix + normalize(message);
    }
    public static String normalize(String message) {
        if (message == null) return "";
        // For example, "✘ &fabc" loses "✘ " here, and the second pass then drops any leading run
        // of &a, &c, &6, &7, &e or &r codes.
        String cleaned = PREFIX_PATTERN.matcher(message).replaceFirst("").replaceFirst("^(?:&[ac67er])+", "");
        // An &f run gets &7 appended when it ends the string or meets a code other than &7, and a
        // hex underlined highlight closed by &r gets &7 unless one follows; "&fabc" becomes
        // "&7&fabc&7".
        return "&7" + cleaned.replaceAll("&f([^&]+)(?:(?=&(?!7))|(?=$))", "&f$1&7").replaceAll("(&#[0-9A-Fa-f]{6}&n[^&]*&r)(?!&7)", "$1&7");
    }
    public static String promptMessage(String expected, String hint) {
        return LanguageManager.getLanguage().equals("ENG")
            ? "Type " + highlightInput(expected) + " in chat. " + hint + " (Type " + highlightError("cancel") + " to cancel)!"
            : "Wpisz " + highlightInput(expected) + " na czacie. " + hint + " (Wpisz " + highlightError("anuluj") + ", aby anulować)!";
    }
    public static String promptChat(String value) {
        return "&7" + (LanguageManager.getLanguage().equals("ENG") ? "Type " + highlightInput(value) + " in chat!" : "Wpisz " + highlightInput(value) + " na czacie!");
    }
    public static boolean isCancel(String message) {
        if (message == null) return false;
        String normalized = message.trim().toLowerCase(Locale.ROOT);
        // A leading slash is dropped, so "/Cancel " counts as cancelling.
        if (normalized.startsWith("/")) normalized = normalized.substring(1).trim();
        return normalized.equals("anuluj") || normalized.equals("cancel");
    }
    public enum MessageType { ERROR, SUCCESS, WARNING }
}
