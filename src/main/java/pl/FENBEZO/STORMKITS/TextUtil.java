/*
 * Turns configured text into chat text and converts durations to and from strings. colorize
 * expands &#RRGGBB codes into section-sign sequences before translating the & codes. parseDuration
 * reads number-and-unit pairs into seconds, and the two formatters render seconds back into text.
 * applyPlaceholders fills player and kit placeholders using those formatters.
 */
package pl.FENBEZO.STORMKITS;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class TextUtil {
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([a-fA-F0-9]{6})");
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)\\s*([smhdw]?)", Pattern.CASE_INSENSITIVE);

    private TextUtil() {
    }

    public static String colorize(String value) {
        if (value == null)
            return "";
        Matcher matcher = HEX_PATTERN.matcher(value);
        StringBuilder hexText = new StringBuilder();
        while (matcher.find()) {
            // For example, "&#ff8800" becomes §x§f§f§8§8§0§0.
            StringBuilder replacement = new StringBuilder("§x");
            for (char digit : matcher.group(1).toCharArray())
                replacement.append('§').append(digit);
            matcher.appendReplacement(hexText, replacement.toString());
        }
        matcher.appendTail(hexText);
        // This runs after the hex expansion, so any & codes left are translated here.
        return ChatColor.translateAlternateColorCodes('&', hexText.toString());
    }

    /**
     * For example, "1h 30m" gives 3600 + 1800 = 5400, and a bare number means seconds; any
     * non-blank text between pairs raises invalid-duration-format.
     */
    public static long parseDuration(String input) {
        String value = input.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = DURATION_PATTERN.matcher(value);
        long seconds = 0;
        int cursor = 0;
        while (matcher.find()) {
            if (!value.substring(cursor, matcher.start()).isBlank())
                throw Lang.error("errors.invalid-duration-format");
            // The input was lowercased, so the unit is empty or one of s, m, h, d or w.
            long multiplier = switch (matcher.group(2)) {
                case "s", "" -> 1L;
                case "m" -> 60L;
                case "h" -> 3_600L;
                case "d" -> 86_400L;
                case "w" -> 604_800L;
                default -> 1L;
            };
            try {
                // Exact arithmetic turns an overflowing total or a number too long for a long into
                // duration-too-long instead of letting it wrap.
                seconds = Math.addExact(seconds, Math.multiplyExact(Long.parseLong(matcher.group(1)), multiplier));
            } catch (ArithmeticException | NumberFormatException exception) {
                throw Lang.error("errors.duration-too-long");
            }
            cursor = matcher.end();
        }
        // Rejects input with no pair, trailing text the pattern did not consume, or more than
        // 315_360_000 seconds (3650 days).
        if (cursor == 0 || cursor != value.length() || seconds > 315_360_000)
            throw Lang.error("errors.invalid-duration-range");
        return seconds;
    }

    /**
     * Negative values count as 0. Days are not capped, and the seconds part always shows: 90061
     * gives "1d 1h 1m 1s", and 3600 gives "1h 0s".
     */
    public static String formatDuration(long seconds) {
        Duration duration = Duration.ofSeconds(Math.max(0, seconds));
        return (duration.toDays() > 0 ? duration.toDays() + "d " : "")
                + (duration.toHoursPart() > 0 ? duration.toHoursPart() + "h " : "")
                + (duration.toMinutesPart() > 0 ? duration.toMinutesPart() + "m " : "") + duration.toSecondsPart()
                + "s";
    }

    public static String formatShortDuration(long seconds) {
        // Drops a trailing zero-seconds part, so "1h 0s" becomes "1h"; for 0 the result is empty,
        // so "0s" is returned.
        String duration = formatDuration(seconds).replaceFirst("(?:^| )0s$", "").trim();
        return duration.isEmpty() ? "0s" : duration;
    }

    public static String applyPlaceholders(String input, Player player, Kit kit, long seconds) {
        // {interval} uses the kit's cooldownSeconds, while {czas}, {cooldown} and {seconds} use
        // the seconds argument; {cooldown} keeps the long form with its "0s" part.
        return input.replace("{player}", player.getName()).replace("{uuid}", player.getUniqueId().toString())
                .replace("{kit}", kit.displayName).replace("{kit_id}", kit.kitName)
                .replace("{interval}", formatShortDuration(kit.cooldownSeconds))
                .replace("{czas}", formatShortDuration(seconds))
                .replace("{czas do konca cooldownu}", formatShortDuration(seconds))
                .replace("{cooldown}", formatDuration(seconds)).replace("{seconds}", Long.toString(seconds))
                .replace("{permission}", kit.permission);
    }
}
