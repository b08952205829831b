package mobi.alriro.lib.instatextview.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Lays out and draws a block of text, one line per '\n'. The text rect holds the lines
 * themselves; the content rect adds an inner padding on every side.
 */
public class TextDrawer {

    private String[] lines;
    private Paint paint;
    private int padding;

    public TextDrawer(Context context, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        lines = text.split("\n", -1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(30 * density);
        padding = (int) (10 * density + 0.5f);
    }

    public Rect getContentRect() {
        Rect rect = getTextContentRect();
        return new Rect(0, 0, rect.width() + padding * 2, rect.height() + padding * 2);
    }

    public Rect getTextContentRect() {
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        }
        return new Rect(0, 0, width, lineHeight() * lines.length);
    }

    /**
     * Draws the lines, left aligned, with the text rect's top-left corner at (x, y).
     */
    public void drawInCanvas(Canvas canvas, int x, int y) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int lineHeight = lineHeight();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * lineHeight - fm.top, paint);
        }
    }

    private int lineHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return fm.bottom - fm.top;
    }
}
