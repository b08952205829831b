package mobi.alriro.lib.sticker.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The sticker views rotate by p2.angle(p1) of the finger positions around the sticker centre, in
 * screen coordinates (y down): a clockwise move must give a positive angle.
 */
@RunWith(RobolectricTestRunner.class)
public class Vector2DTest {

    @Test
    public void angleIsSignedClockwisePositiveAfterSubtractingTheCentre() {
        Vector2D c = new Vector2D(100, 100);
        Vector2D p1 = new Vector2D(110, 100);
        p1.sub(c);
        Vector2D p2 = new Vector2D(100, 110);
        p2.sub(c);
        assertEquals(Math.PI / 2, p2.angle(p1), 1e-6);
        assertEquals(-Math.PI / 2, p1.angle(p2), 1e-6);
    }
}
