/*
 * Builds chat strings in a colour-code style: highlighted spans, icon prefixes for success,
 * warning and error, and prompts localised by Lang's current code. normalize cleans a message
 * so it starts grey, loses any earlier icon and leading colour, and returns to grey after white or
 * highlighted spans.
 */
package pl.FENBEZO.STORMKITS;

import java.util.Locale;
import java.util.regex.Pattern;

public final class Messages {
    /**
     * Matches a leading icon together with its colour codes and trailing space, so withIcon
     * replaces an existing icon instead of stacking one.
     */
    private static final Pattern iconPrefixPattern = Pattern.compile("^(?:&#[0-9a-fA-F]{6}|&[0-9a-fk-or])*[✘✔⚠](?:&[a-z0-9])*\\s*");

    private Messages() {
    }

    public static String highlightError(String text) {
        return "&#FF3333&n" + text + "&r&7";
    }

    public static String highlightSuccess(String text) {
        return "&#56FE34&n" + text + "&r&7";
    }

    public static String highlightWarning(String text) {
        return "&#FEEC2A&n" + text + "&r&7";
    }

    public static String highlightPlain(String text) {
        return "&f" + text + "&7";
    }

    public static String withIcon(MessageType type, String message) {
        return switch (type) {
            case SUCCESS -> "&#1EFF00&l✔&r &7";
            case WARNING -> "&#FFEA00⚠ &7";
            case ERROR -> "&#FF0000&l✘&r &7";
        } + normalize(message);
    }

    public static String normalize(String value) {
        if (value == null) {
            return "";
        } else {
            // Example: "&a✔ &fKit&e ready" loses "&a✔ ", has &7 added after "&fKit" because &e
            // follows, and becomes "&7&fKit&7&e ready".
            return "&7" + iconPrefixPattern.matcher(value).replaceFirst("").replaceFirst("^(?:&[ac67er])+", "").replaceAll("&f([^&]+)(?:(?=&(?!7))|(?=$))", "&f$1&7").replaceAll("(&#[0-9A-Fa-f]{6}&n[^&]*&r)(?!&7)", "$1&7");
        }
    }

    public static String typePrompt(String text, String instruction) {
        return Lang.currentCode().equals("ENG") ? "Type " + highlightWarning(text) + " in chat. " + instruction + " (Type " + highlightError("cancel") + " to cancel)!" : "Wpisz " + highlightWarning(text) + " na czacie. " + instruction + " (Wpisz " + highlightError("anuluj") + ", aby anulować)!";
    }

    public static String typeHint(String text) {
        return "&7" + (Lang.currentCode().equals("ENG") ? "Type " + highlightWarning(text) + " in chat!" : "Wpisz " + highlightWarning(text) + " na czacie!");
    }

    /**
     * Case is ignored and one leading slash is dropped, so "/Cancel" and " anuluj " both cancel.
     */
    public static boolean isCancelInput(String raw) {
        if (raw == null) {
            return false;
        } else {
            String value = raw.trim().toLowerCase(Locale.ROOT);
            if (value.startsWith("/")) {
                value = value.substring(1).trim();
            }

            return value.equals("anuluj") || value.equals("cancel");
        }
    }

    public enum MessageType {
        ERROR,
        SUCCESS,
        WARNING
    }
}
