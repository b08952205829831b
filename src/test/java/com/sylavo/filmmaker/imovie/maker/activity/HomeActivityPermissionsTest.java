/*
 * Starts the home screen under Robolectric with no permissions granted and checks the single
 * request it makes. It then checks that a pause and resume reuse that same request, and that a
 * result refusing one permission finishes the screen and shows a toast.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen asks for its permissions through PermissionsHelper once while the request is
 * open, and closes when one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityPermissionsTest {

    @Test
    public void aRefusedPermissionClosesHome() {
        // setup() runs create, start and resume, so the home screen has made its request by the
        // next line; nothing is granted beforehand, unlike the start() helper in HomeActivityTest.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // The system dialog pauses and resumes the screen; that must not ask again.
        controller.pause().resume();
        // assertSame rather than assertEquals: a fresh request for the same permissions would be a
        // different object and fail here.
        assertSame(request, shadowOf(home).getLastRequestedPermission());

        // Answers by hand, granting the first permission and refusing the second, in the order the
        // request listed them.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(home.isFinishing());
        // The exact toast text is compared, so any change to the message must be made here too.
        assertEquals("shadercam needs all permissions to function, please try again.", ShadowToast.getTextOfLatestToast());
    }
}
