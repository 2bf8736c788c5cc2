/*
 * Parses version strings into numeric segments plus a release stage and orders them, so update
 * checks can tell whether a version is newer. A version has up to six dot-separated numbers and an
 * optional B or T suffix.
 */
package pl.FENBEZO.STORMKITS;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Version implements Comparable<Version> {
    /**
     * Segments are capped at nine digits, so Integer.parseInt below cannot overflow.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d{1,9}(?:\\.\\d{1,9}){0,5})([BbTt]?)");
    private final int[] segments;
    // 0 = test build, 1 = beta, 2 = release
    private final int stage;

    private Version(int[] segments, int stage) {
        this.segments = segments;
        this.stage = stage;
    }

    static Version parse(String raw) {
        if (raw == null) {
            return null;
        } else {
            Matcher matcher = VERSION_PATTERN.matcher(raw.trim());
            if (!matcher.matches()) {
                return null;
            } else {
                String[] parts = matcher.group(1).split("\\.");
                int[] parsed = new int[parts.length];

                for (int i = 0; i < parts.length; ++i) {
                    parsed[i] = Integer.parseInt(parts[i]);
                }

                String suffix = matcher.group(2);
                // Suffixes match in any case: none means release (2), B means beta (1), and T
                // means test (0).
                return new Version(parsed, suffix.isEmpty() ? 2 : (suffix.equalsIgnoreCase("B") ? 1 : 0));
            }
        }
    }

    boolean isBeta() {
        return this.stage == 1;
    }

    boolean isTest() {
        return this.stage == 0;
    }

    @Override
    public int compareTo(Version other) {
        // Missing segments count as zero, so 1.2 equals 1.2.0, and the stage decides only between
        // equal numbers. Example: 1.2B < 1.2 < 1.2.1T.
        for (int i = 0; i < Math.max(this.segments.length, other.segments.length); ++i) {
            int left = i < this.segments.length ? this.segments[i] : 0;
            int right = i < other.segments.length ? other.segments[i] : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }

        return Integer.compare(this.stage, other.stage);
    }
}
