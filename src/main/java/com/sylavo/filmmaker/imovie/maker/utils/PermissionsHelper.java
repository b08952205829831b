package com.sylavo.filmmaker.imovie.maker.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that asks for runtime permissions and receives the answer itself, then reports
 * it to its activity, which must implement PermissionsListener.
 */
public class PermissionsHelper extends Fragment {
    private static final String TAG = "PermissionsHelper";
    private static final int REQUEST_CODE = 1;

    private String[] requestedPermissions = new String[0];
    /**
     * True while a request is shown, so a resume during the system dialog does not ask again.
     */
    private boolean isRequesting = false;

    public interface PermissionsListener {
        void onPermissionsSatisfied();

        void onPermissionsFailed(String[] failedPermissions);
    }

    public static boolean isMorHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Reuses the helper already attached to the activity, else adds a new one at once, so it is
     * ready before the activity's first onResume.
     */
    public static PermissionsHelper attach(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        PermissionsHelper helper = (PermissionsHelper) fm.findFragmentByTag(TAG);
        if (helper == null) {
            helper = new PermissionsHelper();
            fm.beginTransaction().add(helper, TAG).commitNow();
        }
        return helper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setRequestedPermissions(String... permissions) {
        requestedPermissions = permissions;
    }

    /**
     * Returns true when every permission is granted. Otherwise asks for the missing ones and
     * returns false; the answer reaches the activity's PermissionsListener.
     */
    public boolean checkPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : requestedPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (!isRequesting) {
            isRequesting = true;
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        isRequesting = false;
        // An interrupted request brings empty arrays; the next checkPermissions asks again.
        if (grantResults.length == 0) {
            return;
        }
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                failed.add(permissions[i]);
            }
        }
        if (!(getActivity() instanceof PermissionsListener)) {
            return;
        }
        PermissionsListener listener = (PermissionsListener) getActivity();
        if (failed.isEmpty()) {
            listener.onPermissionsSatisfied();
        } else {
            listener.onPermissionsFailed(failed.toArray(new String[failed.size()]));
        }
    }
}
