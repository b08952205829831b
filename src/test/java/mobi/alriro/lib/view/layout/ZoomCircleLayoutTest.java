/*
 * Checks that ZoomCircleLayout clips its children to a circle. With radius 0 the red child leaves
 * the centre pixel transparent. With radius 30 around (50, 50) the centre is red, while pixel (5,
 * 5), about 64 px from the centre, stays transparent.
 */
package mobi.alriro.lib.view.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The tag dialog's content is revealed by growing the clip radius from 0: children show only
 * inside the circle.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomCircleLayoutTest {

    @Test
    public void childrenAreDrawnOnlyInsideTheClipCircle() {
        ZoomCircleLayout layout = new ZoomCircleLayout(RuntimeEnvironment.getApplication(), null);
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        // -1 is MATCH_PARENT, so the child fills the 100x100 layout.
        layout.addView(child, new FrameLayout.LayoutParams(-1, -1));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        layout.setClipOutLines(true);
        layout.setClipCenter(50, 50);
        layout.setClipRadius(0);

        // A new ARGB_8888 bitmap reads 0 wherever nothing was drawn, so 0 means the pixel was
        // clipped out.
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bmp));
        assertEquals(0, bmp.getPixel(50, 50));

        layout.setClipRadius(30);
        // The same bitmap is drawn on again; the radius-0 pass left it all 0, so any red comes
        // only from this second draw.
        layout.draw(new Canvas(bmp));
        assertEquals(Color.RED, bmp.getPixel(50, 50));
        assertEquals(0, bmp.getPixel(5, 5));
    }
}
