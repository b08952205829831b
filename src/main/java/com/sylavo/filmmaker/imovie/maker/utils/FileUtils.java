package com.sylavo.filmmaker.imovie.maker.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files from assets to external storage.
 */
public class FileUtils {
    private static FileUtils instance;
    private Context context;

    private FileUtils(Context context) {
        this.context = context;
    }

    public static FileUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FileUtils(context);
        }
        return instance;
    }

    /**
     * Copies each file of the asset folder into destDir under the same name. Sub-folders are
     * skipped. A file already there is kept, and a copy is written to a temporary name first, so
     * a failed copy leaves no partial file and is simply tried again on the next call.
     */
    public void copyAssetsToSD(String assetsDir, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(assetsDir);
            if (names == null) {
                return;
            }
            File dir = new File(destDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            for (String name : names) {
                // A name with a slash is a file of a sub-folder, not of this one.
                if (name.contains("/")) {
                    continue;
                }
                String assetPath = assetsDir + "/" + name;
                String[] children = assets.list(assetPath);
                if (children != null && children.length > 0) {
                    continue;
                }
                File dest = new File(dir, name);
                if (dest.exists()) {
                    continue;
                }
                File temp = new File(dir, name + ".tmp");
                try {
                    copy(assets.open(assetPath), temp);
                    temp.renameTo(dest);
                } catch (IOException e) {
                    e.printStackTrace();
                    temp.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copy(InputStream in, File dest) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
