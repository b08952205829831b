package com.sylavo.filmmaker.imovie.maker.application;

import android.support.v4.content.FileProvider;

import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host setup. Robolectric creates this class in place of the manifest's application when one
 * named Test + its name is on the class path, so every test and the start run with it: the media
 * provider stand-in is in place before the app starts, as on a device.
 */
public class TestRightVideoApplication extends RightVideoApplication {

    @Override
    public void onCreate() {
        MediaStoreProvider.register(this);
        // Each test has its own external storage; FileProvider keeps the roots it read first.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        super.onCreate();
    }
}
