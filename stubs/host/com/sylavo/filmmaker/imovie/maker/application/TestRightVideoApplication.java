package com.sylavo.filmmaker.imovie.maker.application;

import com.sylavo.filmmaker.imovie.maker.host.MediaStoreProvider;

/**
 * Host setup. Robolectric creates this class in place of the manifest's application when one
 * named Test + its name is on the class path, so every test and the start run with it: the media
 * provider stand-in is in place before the app starts, as on a device.
 */
public class TestRightVideoApplication extends RightVideoApplication {

    @Override
    public void onCreate() {
        MediaStoreProvider.register(this);
        super.onCreate();
    }
}
