package mobi.alriro.lib.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, with clip-out-lines on, draws itself and its children only inside a circle
 * (centre in its own pixels, radius). Animating the radius reveals or hides the content.
 */
public class ZoomCircleLayout extends FrameLayout {

    private boolean clipOutLines;
    private int clipCenterX;
    private int clipCenterY;
    private int clipRadius;
    private Path clipPath = new Path();

    public ZoomCircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes draw() run even without a background, so the clip covers the children too.
        setWillNotDraw(false);
    }

    public void setClipOutLines(boolean clipOutLines) {
        this.clipOutLines = clipOutLines;
        invalidate();
    }

    public void setClipCenter(int x, int y) {
        clipCenterX = x;
        clipCenterY = y;
        invalidate();
    }

    public void setClipRadius(int radius) {
        clipRadius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!clipOutLines) {
            super.draw(canvas);
            return;
        }
        int sc = canvas.save();
        clipPath.reset();
        clipPath.addCircle(clipCenterX, clipCenterY, clipRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(sc);
    }
}
