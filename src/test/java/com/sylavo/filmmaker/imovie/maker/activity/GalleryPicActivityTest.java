/*
 * Fills the media store with four small PNG photos and checks the photo gallery screen. Photo i is
 * added with DATE_ADDED 2000000 − i, so the grid, which lists newest first, shows photo i at
 * position i. One test checks that Next with nothing chosen only warns, and that with a given uri
 * plus taps it starts the arrange screen with the given uri first, then the tapped photos in
 * order, minus any removed from the selected strip. The other checks that add mode finishes on a
 * single tap, returning that photo.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static com.sylavo.filmmaker.imovie.maker.activity.GalleryVideoActivityTest.tap;
import static com.sylavo.filmmaker.imovie.maker.activity.GalleryVideoActivityTest.waitForItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.sylavo.filmmaker.imovie.maker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The photo gallery: Next needs a choice and opens the arrange screen with the chosen photos in
 * order (after any it was given), and in add mode one tap returns that photo.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPicActivityTest {
    /** Newest first, as the grid lists them. */
    private final String[] uris = new String[4];

    @Before
    public void addPhotos() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 0; i < uris.length; i++) {
            File file = new File(dir, "p" + i + ".png");
            // Widths of 40 to 43 px and different blue levels keep the four files distinct.
            Bitmap bmp = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xff000000 + i * 0x40);
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The DATE_ADDED values fall as i grows, so photo 0 is the newest and sorts first.
            values.put(MediaStore.Images.Media.DATE_ADDED, 2000000 - i);
            // Inserting into the media store is what makes the gallery list the photo.
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            uris[i] = Uri.fromFile(file).toString();
        }
    }

    private GalleryPicActivity open(Intent intent) throws InterruptedException {
        GalleryPicActivity gallery = Robolectric.buildActivity(GalleryPicActivity.class, intent).setup().visible().get();
        // Waits until the grid has a child for each photo.
        waitForItems((RecyclerView) gallery.findViewById(R.id.gallery_grid), uris.length);
        return gallery;
    }

    @Test
    public void chosenPhotosOpenTheArrangeScreenInOrder() throws Exception {
        // With no uris and no taps, Next only shows a toast and starts nothing.
        GalleryPicActivity empty = open(new Intent());
        empty.findViewById(R.id.gallery_next_btn).performClick();
        assertEquals(empty.getString(R.string.warning_no_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        Intent intent = new Intent();
        // Photo 3 is handed in as already chosen.
        intent.putStringArrayListExtra("uris", new ArrayList<>(Arrays.asList(uris[3])));
        GalleryPicActivity gallery = open(intent);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.gallery_grid);
        // The taps add photos 2, 0 and 1, so the selected strip holds 3, 2, 0, 1.
        tap(grid, 2);
        tap(grid, 0);
        tap(grid, 1);
        RecyclerView strip = (RecyclerView) gallery.findViewById(R.id.gallery_selected_list);
        // Removing strip position 1 drops photo 2, which leaves 3, 0, 1.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The grid's thumbnails are decoded from the photos as squares.
        ImageView icon = (ImageView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gallery_item_icon);
        // Thumbnails appear later, so this polls for up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap thumb = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The thumbnail is square although photo 0 is 40 x 30.
        assertEquals(thumb.getWidth(), thumb.getHeight());

        gallery.findViewById(R.id.gallery_next_btn).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CropPicActivity.class.getName(), started.getComponent().getClassName());
        // The given photo comes first, then the tapped ones in tap order.
        assertEquals(Arrays.asList(uris[3], uris[0], uris[1]), started.getStringArrayListExtra("uris"));
        // Unlike the return from the editor, no isPicActivity flag is sent.
        assertTrue(!started.hasExtra("isPicActivity"));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void addModeReturnsTheTappedPhoto() throws Exception {
        // Key 3 puts the gallery in add mode, the mode the arrange screen's add button uses.
        GalleryPicActivity gallery = open(new Intent().putExtra("start_activity_key", 3));
        tap((RecyclerView) gallery.findViewById(R.id.gallery_grid), 2);
        assertTrue(gallery.isFinishing());
        // Result code 2 plus a "uri" extra holding the tapped photo, matching what
        // CropPicActivityTest feeds back.
        assertEquals(2, shadowOf(gallery).getResultCode());
        assertEquals(uris[2], shadowOf(gallery).getResultIntent().getStringExtra("uri"));
    }
}
