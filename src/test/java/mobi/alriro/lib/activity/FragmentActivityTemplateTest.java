package mobi.alriro.lib.activity;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Screens show the progress dialog while loading or saving and do not always dismiss it (a screen
 * may finish with it up), so destroying the screen must close it.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentActivityTemplateTest {

    @Test
    public void progressDialogShowsDismissesAndIsClosedWithTheScreen() {
        ActivityController<FragmentActivityTemplate> controller =
                Robolectric.buildActivity(FragmentActivityTemplate.class).setup();
        FragmentActivityTemplate activity = controller.get();
        activity.dismissProcessDialog();

        activity.showProcessDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        activity.dismissProcessDialog();
        assertFalse(dialog.isShowing());

        activity.showProcessDialog();
        assertTrue(dialog.isShowing());
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
