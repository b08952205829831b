package com.sylavo.filmmaker.imovie.maker.activity;

import static com.sylavo.filmmaker.imovie.maker.activity.GalleryVideoActivityTest.tap;
import static com.sylavo.filmmaker.imovie.maker.activity.GalleryVideoActivityTest.waitForItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import mobi.alriro.ffplayerlib.core.TestMedia;
import mobi.alriro.ffplayerlib.resource.MusicRes;

/**
 * "My Music" returns the chosen device track with a window as long as the project, refuses OK
 * with nothing chosen, and returns no data when left.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    @Test
    public void returnsTheChosenTrackAndNothingOnCancel() throws Exception {
        File track = scanTone();
        Intent intent = new Intent().putExtra("video_time", 1000L);

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
        RecyclerView list = (RecyclerView) library.findViewById(R.id.library_list);
        waitForItems(list, 2);
        library.findViewById(R.id.library_ok_btn).performClick();
        assertEquals(library.getString(R.string.library_warning_no_music), ShadowToast.getTextOfLatestToast());
        assertFalse(library.isFinishing());

        tap(list, 1);
        library.findViewById(R.id.library_ok_btn).performClick();
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        MusicRes res = shadowOf(library).getResultIntent().getParcelableExtra("AUDIO_RES");
        assertEquals(track.getPath(), res.getMusicNativePath());
        assertEquals(3000, res.getMusicTotalTime(), 50);
        assertEquals(0, res.getStartTime());
        assertEquals(1000, res.getEndTime(), 2);

        LibraryActivity left = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertNull(shadowOf(left).getResultIntent());
    }

    @Test
    public void leftThumbDraggedAfterTheRightWasPushedOntoItResumesTheMusic() throws Exception {
        File track = scanTone();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent().putExtra("video_time", 1000L);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
        RecyclerView list = (RecyclerView) library.findViewById(R.id.library_list);
        waitForItems(list, 2);
        tap(list, 1);

        // The thumbs are 20 dp wide and centred 10 dp in from the track's ends; 1 s of the 3 s
        // track puts the right thumb a third of the track after the left one.
        View controller = library.findViewById(R.id.library_controller);
        float dp = library.getResources().getDisplayMetrics().density;
        float left = 10 * dp;
        float right = left + (controller.getWidth() - 20 * dp) / 3;
        float y = controller.getHeight() / 2f;
        // The right thumb pushed onto the left one, a tap on the empty track, then the thumb there
        // dragged right again.
        drag(controller, y, right, left);
        drag(controller, y, controller.getWidth() - left);
        drag(controller, y, left, left + 50 * dp);
        MediaPlayer player = ReflectionHelpers.getField(library, "player");
        assertTrue("music still paused after the drag", player.isPlaying());
    }

    /** A press at the first x, moves to the others and a release at the last. */
    private static void drag(View view, float y, float... xs) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
    }

    /** A 3 s 440 Hz tone in the device's Music folder, scanned into the media provider. */
    private static File scanTone() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File track = TestMedia.writeTone(new File(dir, "tone.wav"), 3, 440);
        MediaStoreProvider.scan(track);
        return track;
    }
}
