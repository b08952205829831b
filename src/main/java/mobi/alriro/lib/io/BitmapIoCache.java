package mobi.alriro.lib.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps stored as JPG files on external storage, keyed by any string. Entries outlive the
 * screen that wrote them until they are removed.
 */
public class BitmapIoCache {

    private static final String DIR_NAME = ".bitmapiocache";

    /**
     * Writes bmp before returning; bmp itself is not changed or recycled.
     */
    public static synchronized void putJPG(String name, Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        File file = getFile(name);
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A newly decoded bitmap on every call, or null for an unknown name.
     */
    public static synchronized Bitmap getBitmap(String name) {
        return BitmapFactory.decodeFile(getFile(name).getPath());
    }

    public static synchronized void remove(String name) {
        getFile(name).delete();
    }

    private static File getFile(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
        return new File(dir, md5(name) + ".jpg");
    }

    // Keys may hold any character, so the file is named by the key's MD5.
    private static String md5(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
