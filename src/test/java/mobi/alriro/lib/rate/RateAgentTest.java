/*
 * Checks RateAgent's counting with a limit of 2: the first activation shows no dialog and the
 * second shows one. Pressing the dialog's neutral button calls Feedback.startFeedback once. Two
 * more activations after that show no dialog. The one-element array lets the anonymous Feedback
 * record calls where the test can read them.
 */
package mobi.alriro.lib.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The editing screen activates the agent with a limit of 2 on each fresh start: the second start
 * asks, and choosing feedback hands over to the screen's mail and stops the asking.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAgentTest {

    @Test
    public void asksOnTheLimitThActivationAndFeedbackEndsTheAsking() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] feedbacks = new int[1];
        Feedback feedback = new Feedback() {
            @Override
            public void startFeedback() {
                feedbacks[0]++;
            }
        };
        RateAgent.setLimit(2);

        RateAgent.active(activity, feedback);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        RateAgent.active(activity, feedback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs whatever the click posted to the main looper before the call count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, feedbacks[0]);

        // Clears Robolectric's record of the latest dialog, so null afterwards means neither of
        // the next two activations showed one.
        ShadowAlertDialog.reset();
        RateAgent.active(activity, feedback);
        RateAgent.active(activity, feedback);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
