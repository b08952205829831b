/*
 * Checks under Robolectric that the music list from MusicManager can be used. First the assets'
 * music folder is copied to HomeActivity.dir, as at startup. Then each listed track must have an
 * icon, and each track with a non-empty native path must open through AudioSource with a positive
 * length. The copy runs before the list is read, since the test's name says tracks play from their
 * copies.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;

import com.sylavo.filmmaker.imovie.maker.activity.HomeActivity;
import com.sylavo.filmmaker.imovie.maker.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.resource.MusicRes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicAssetsTest {

    @Test
    public void everyTrackHasItsIconAndPlaysFromItsCopy() {
        Context context = RuntimeEnvironment.getApplication();
        // the copy HomeActivity makes at start
        FileUtils.getInstance(context).copyAssetsToSD("music", HomeActivity.dir);
        int tracks = 0;
        for (MusicRes res : MusicManager.getInstance(context).getResList()) {
            assertNotNull(res.getMusicName(), res.getIconBitmap());
            // Entries with an empty native path get only the icon check and are not counted.
            if (res.getMusicNativePath().length() > 0) {
                AudioSource source = new AudioSource();
                source.setDataSource(res.getMusicNativePath());
                assertTrue(res.getMusicName(), source.getLengthInTime() > 0);
                // Releases the grabber that the source used to read the length, so no track stays
                // open while the loop goes on.
                source.getmAudioGrabber().release();
                tracks++;
            }
        }
        // At least one track must have opened, so a list holding only path-less entries still
        // fails.
        assertTrue(tracks > 0);
    }
}
