package com.sylavo.filmmaker.imovie.maker.host;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (Robolectric shadow) for android.support.multidex.MultiDex: on the host every class
 * comes from one class path, so there are no secondary dex files to install, and the real
 * install throws there. Registered in robolectric.properties.
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {

    @Implementation
    protected static void install(Context context) {
    }
}
