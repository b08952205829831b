/*
 * Lets ImageView draw the image, then strokes a translucent white rectangle one
 * density-independent pixel wide over it.
 */
package mobi.alriro.lib.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with a thin light border drawn around its edges, over the image.
 */
public class BorderImageView extends ImageView {

    private Paint borderPaint;

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(80, 255, 255, 255));
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the centred line inside the view: at density 3 the 3
        // px stroke is drawn 1.5 px in and covers the first 3 px.
        float half = borderPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
    }
}
