package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.alriro.ffplayerlib.player.BitmpBgView;

import static org.junit.Assert.assertEquals;

/**
 * Choosing a background hands its bitmap to BitmpBgView, which recycles the one it held, so
 * choosing the same background again must bring a new bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundResTest {

    @Test
    public void colourBackgroundStillShowsAfterBeingChosenTwice() {
        ColorBackgroundRes res = new ColorBackgroundRes();
        res.setColor(0xffff0000);
        BitmpBgView view = new BitmpBgView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 40, 30);

        view.setBmp(res.getLocalImageBitmap());
        view.setBmp(res.getLocalImageBitmap());

        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertEquals(0xffff0000, shot.getPixel(20, 15));
    }
}
