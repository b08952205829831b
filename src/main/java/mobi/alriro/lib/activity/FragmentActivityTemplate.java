package mobi.alriro.lib.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * Base screen with a modal progress dialog for loading and saving. Show and dismiss need not be
 * paired: a dialog still showing is closed when the activity is destroyed.
 */
public class FragmentActivityTemplate extends FragmentActivity {

    private ProgressDialog processDialog;

    /**
     * Call on the main thread. Showing it again while it is up does nothing.
     */
    public void showProcessDialog() {
        if (processDialog == null) {
            processDialog = new ProgressDialog(this);
            processDialog.setCancelable(false);
            processDialog.setCanceledOnTouchOutside(false);
        }
        if (!processDialog.isShowing() && !isFinishing()) {
            processDialog.show();
        }
    }

    /**
     * Call on the main thread. Does nothing when the dialog is not showing.
     */
    public void dismissProcessDialog() {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProcessDialog();
        super.onDestroy();
    }
}
