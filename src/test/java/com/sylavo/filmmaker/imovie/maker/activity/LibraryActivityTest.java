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
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File track = TestMedia.writeTone(new File(dir, "tone.wav"), 3, 440);
        MediaStoreProvider.scan(track);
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
}
