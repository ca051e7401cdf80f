/*
 * Draws synchronised lyrics as a column of centred text lines around the view's vertical middle,
 * with the current line largest and up to three fainter, smaller neighbours on each side. Callers
 * pass parsed lines through setLines and update the public currentLine and currentMs fields.
 * onDraw reads those fields, slides the whole column between the current and next line's
 * timestamps, and styles each line by its distance from the current one. One TextPaint is reused
 * for every draw, so each line sets size, colour, alpha and alignment before drawing.
 */
package com.welbero.ui;

import lyric.LyricParser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌词滚动视图。中央高亮当前行，上下行渐隐。
 *  - 0: 当前行金色, 大字
 *  - ±1: 上下一行, 偏淡
 *  - ±2..3 更淡
 */
public class LyricsView extends View {

    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final ArrayList<LyricParser.LyricLine> lines = new ArrayList<LyricParser.LyricLine>();
    /**
     * A value of -1 means no line is current yet; onDraw then lays lines out from the centre with
     * no interpolation.
     */
    public int currentLine = -1;
    public long currentMs = 0;
    public final String emptyText;

    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyText = "暂无歌词 · 把同名 .lrc 放到歌曲同目录即可";
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    public void setLines(List<LyricParser.LyricLine> newLines) {
        lines.clear();
        if (newLines != null) lines.addAll(newLines);
        // Resetting to -1 drops an index left over from the previous list, which could be past the
        // end of the new one.
        currentLine = -1;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout gives the view a size, there is nothing to draw.
        if (w <= 0 || h <= 0) return;

        if (lines.isEmpty()) {
            paint.setTextSize(sp(13));
            paint.setColor(Color.parseColor("#66F2EEE6"));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(emptyText, w / 2f, h / 2f, paint);
            return;
        }

        float lineH = sp(38);

        float cy = h / 2f;
        // The window holds at most seven lines, clamped to the list; with currentLine at -1, from
        // is 0 and to is min(size-1, 2), so only the first three lines are candidates.
        int from = Math.max(0, currentLine - 3);
        int to = Math.min(lines.size() - 1, currentLine + 3);

        // 计算本行内进度：用下一行 time 与当前行 time 线性插值
        float frac = 0;
        if (currentLine >= 0 && currentLine + 1 < lines.size()) {
            long start = lines.get(currentLine).time;
            long end = lines.get(currentLine + 1).time;
            // Example: start=10,000, end=14,000 and currentMs=12,000 give frac 0.5, so every line
            // sits half a line height higher. frac is capped at 1, and it stays 0 when end<=start
            // or on the last line.
            if (end > start) frac = Math.min(1f, (float)(currentMs - start) / (end - start));
        }
        float offset = -frac * lineH;

        for (int i = from; i <= to; i++) {
            LyricParser.LyricLine ln = lines.get(i);
            if (TextUtils.isEmpty(ln.text)) continue;
            int dist = Math.abs(i - currentLine);
            float y = cy + (i - Math.max(0, currentLine)) * lineH + offset;
            // Before any line is current, the first lines stack down from the centre row.
            if (currentLine < 0) y = cy + i * lineH;

            float size;
            int color;
            float alpha;
            // Only the current line has dist 0; while currentLine is -1, line i has dist i+1, so
            // even the first line gets the second tier.
            if (dist == 0) {
                size = sp(17);
                color = Color.parseColor("#E8C87A");
                alpha = 255;
            } else if (dist == 1) {
                size = sp(14);
                color = Color.parseColor("#C9C5BC");
                alpha = 210;
            } else if (dist == 2) {
                size = sp(13);
                color = Color.parseColor("#8A8780");
                alpha = 150;
            } else {
                size = sp(12.5f);
                color = Color.parseColor("#5A5852");
                alpha = 100;
            }
            paint.setTextSize(size);
            paint.setColor(color);
            paint.setAlpha((int) alpha);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(ln.text, w / 2f, y, paint);
        }
        // Leaves the shared paint at full opacity after the faded lines.
        paint.setAlpha(255);
    }

    public final float sp(float sp) {
        // Scales by scaledDensity so text follows the user's font size setting, e.g. 17 at
        // scaledDensity 2.0 gives 34 px.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }
}
