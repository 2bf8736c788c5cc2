// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit;

public final class ChatColor {
    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() {
    }

    /** altChar followed by a colour or format code becomes the section sign and the lower-case code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == altChar && CODES.indexOf(code) >= 0) {
                chars[i] = '\u00a7';
                chars[++i] = code;
            }
        }
        return new String(chars);
    }
}
