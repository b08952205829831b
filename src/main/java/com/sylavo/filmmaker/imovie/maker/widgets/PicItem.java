package com.sylavo.filmmaker.imovie.maker.widgets;

import android.net.Uri;

/**
 * One picture of the slideshow: its Uri and how long it is shown, in ms.
 */
public class PicItem {
    private Uri uri;
    private long time;

    public PicItem(Uri uri, long time) {
        this.uri = uri;
        this.time = time;
    }

    public Uri getUri() {
        return uri;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
