/*
 * Static .lrc parser that turns file text into LyricLine entries, each holding a time in
 * milliseconds and its text, sorted by time.
 */
package lyric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** .lrc 歌词解析：每行开头一个或多个 [mm:ss.xx] 时间标签，后面是歌词文本。 */
public final class LyricParser {

    /** One time tag: minutes, seconds and an optional fraction of 1-3 digits after '.' or ':'. */
    public static final Pattern LINE_PATTERN = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    public static final class LyricLine {
        public final long time;
        public final String text;

        public LyricLine(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    /**
     * Lines without a leading time tag (metadata such as [ti:..], plain text) are skipped. A line
     * with several tags gives one entry per tag. The result is sorted by time; equal times keep file
     * order.
     */
    public static ArrayList<LyricLine> parse(String content) {
        ArrayList<LyricLine> lines = new ArrayList<LyricLine>();
        // Splits on \r\n, \n or a lone \r, so files with any line-ending convention give one
        // string per line.
        for (String raw : content.split("\r?\n|\r")) {
            Matcher m = LINE_PATTERN.matcher(raw);
            ArrayList<Long> times = new ArrayList<Long>();
            int end = 0;
            // Only tags that follow one another from column 0 count. "  [00:01]x" starts with
            // spaces and is skipped, and in "[00:01]a[00:02]b" the second tag stays part of the
            // text.
            while (m.find() && m.start() == end) {
                String frac = m.group(3) == null ? "0" : m.group(3);
                // "5" is 500 ms, "05" 50 ms, "005" 5 ms.
                long ms = Long.parseLong(frac) * (frac.length() == 1 ? 100 : frac.length() == 2 ? 10 : 1);
                // For example, [01:02.5] gives 60000 + 2000 + 500 = 62500 ms.
                times.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + ms);
                end = m.end();
            }
            // The text is whatever follows the last counted tag, trimmed, and it can be empty for
            // timed blank lines.
            String text = raw.substring(end).trim();
            for (Long time : times) lines.add(new LyricLine(time, text));
        }
        Collections.sort(lines, new Comparator<LyricLine>() {
            @Override
            public int compare(LyricLine a, LyricLine b) {
                return Long.compare(a.time, b.time);
            }
        });
        return lines;
    }

    private LyricParser() {
    }
}
