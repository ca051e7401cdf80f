/*
 * Static display formatters for durations and byte sizes. They are fixed to Locale.US, so the
 * decimal separator is always a dot.
 */
package util;

import java.util.Locale;

/** 时长与文件大小的显示格式。 */
public final class TimeFormat {

    /** Milliseconds as minutes:seconds, e.g. 185000 gives "3:05". */
    public static String formatDuration(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        // Negative input clamps to "0:00", and minutes never roll into hours, so 3725000 ms gives
        // "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Bytes as B below 1 KB, KB below 1 MB, else MB with one decimal. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // For example, 1536 bytes gives "1.5 KB".
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private TimeFormat() {
    }
}
