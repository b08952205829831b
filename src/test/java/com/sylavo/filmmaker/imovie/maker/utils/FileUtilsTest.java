/*
 * Checks FileUtils.copyAssetsToSD on the music assets. The test lists the top-level files of
 * assets/music, copies them to a folder on external storage, then compares the folder's listing
 * and each file's bytes. Finally it copies again and checks that an existing file's modification
 * time and the file count stay unchanged, so files already present are not rewritten.
 */
package com.sylavo.filmmaker.imovie.maker.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The music copy HomeActivity runs on each resume: every track of assets/music lands in the
 * folder once, byte for byte, and a later run leaves the copies alone.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void everyTrackIsCopiedOnce() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String dir = Environment.getExternalStorageDirectory().getPath() + "/magovideo/.music/";
        List<String> tracks = new ArrayList<>();
        for (String name : context.getAssets().list("music")) {
            // The host lists sub-folder files too ("icons/..."); a device lists the folder.
            if (!name.contains("/") && context.getAssets().list("music/" + name).length == 0) {
                tracks.add(name);
            }
        }
        // Exactly ten tracks are expected, so adding or removing a music asset means changing this
        // count.
        assertEquals(10, tracks.size());

        FileUtils.getInstance(context).copyAssetsToSD("music", dir);
        String[] copied = new File(dir).list();
        // File.list returns no set order, so the copies are sorted. The asset list is compared as
        // returned, so it must already be in the same sorted order.
        Arrays.sort(copied);
        assertArrayEquals(tracks.toArray(), copied);
        for (String name : tracks) {
            assertArrayEquals(name, read(context.getAssets().open("music/" + name)),
                    read(new FileInputStream(new File(dir, name))));
        }

        File track = new File(dir, tracks.get(0));
        // An old timestamp marks the copy. If the second call rewrote the file, its time would
        // move forward and the check below would fail.
        track.setLastModified(1000000L);
        FileUtils.getInstance(context).copyAssetsToSD("music", dir);
        assertEquals(1000000L, track.lastModified());
        assertEquals(tracks.size(), new File(dir).list().length);
    }

    /**
     * Reads the stream to its end in 8 KB chunks, closes it and returns all the bytes.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
