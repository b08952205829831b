/*
 * Checks the video gallery with two short MP4 files registered in the media store, and holds the
 * polling helpers that GalleryPicActivityTest also imports. waitForItems pumps the main looper
 * until a list has an adapter and enough children, and tap clicks an item and then runs what the
 * click posted. The test confirms that Next with no choice only warns. It then checks that the
 * chosen videos go, in tap order, into the static GalleryVideoActivity.OutVideoInfoList before the
 * trim screen starts.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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

/**
 * The video gallery lists the device's videos; Next needs a choice and hands the chosen videos,
 * in the order chosen, to the trim screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryVideoActivityTest {

    static void waitForItems(RecyclerView list, int count) throws InterruptedException {
        // Polls for up to 500 rounds of a 10 ms sleep plus a looper idle, about 5 s, and stops
        // early once the adapter exists and at least count children are laid out.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getChildCount() < count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the wait ran out first.
        assertTrue(list.getChildCount() >= count);
    }

    static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling after the click runs what the click posted, so the next check sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingTwoVideosOpensTheTrimScreenWithBoth() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File older = TestMedia.writeMp4(new File(dir, "older.mp4"), 32, 32, 10, 0xffff0000, 0xff00ff00, 0xff0000ff);
        File newer = TestMedia.writeMp4(new File(dir, "newer.mp4"), 32, 32, 10, 0xff0000ff, 0xff00ff00, 0xffff0000);
        // The two modification times give the files a clear older and newer order.
        older.setLastModified(1000000000L);
        newer.setLastModified(2000000000L);
        // Scanning registers each file with the media store that the gallery reads.
        MediaStoreProvider.scan(older);
        MediaStoreProvider.scan(newer);

        GalleryVideoActivity gallery = Robolectric.buildActivity(GalleryVideoActivity.class).setup().visible().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.gallery_grid);
        waitForItems(grid, 2);

        gallery.findViewById(R.id.gallery_next_btn).performClick();
        assertEquals(gallery.getString(R.string.gallery_warning_no_video), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Newest first: position 0 is newer.mp4.
        tap(grid, 1);
        tap(grid, 0);
        gallery.findViewById(R.id.gallery_next_btn).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), started.getComponent().getClassName());
        // The chosen videos land in the static list in tap order, not grid order.
        assertEquals(2, GalleryVideoActivity.OutVideoInfoList.size());
        assertEquals(older.getPath(), GalleryVideoActivity.OutVideoInfoList.get(0).getPath());
        assertEquals(newer.getPath(), GalleryVideoActivity.OutVideoInfoList.get(1).getPath());
        assertTrue(gallery.isFinishing());
    }
}
