/*
 * Keeps the content view's height equal to the window's visible frame. assistActivity hooks a
 * global-layout listener on the content frame's first child. Each layout pass compares the visible
 * height with the last one seen and, when it has changed, sets that child's height and requests
 * layout.
 */
package mobi.alriro.lib.instatextview.textview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android issue 5497: adjustResize does not resize a full-screen window when the soft keyboard
 * opens. This resizes the activity's content view to the visible frame on every layout change.
 */
public class AndroidBug5497Workaround {

    private View childOfContent;
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams childLayoutParams;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        // Must run after setContentView, because the content frame needs a child at index 0 for
        // childOfContent.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childLayoutParams = childOfContent.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // An unchanged height returns early, so the layout requested below does not resize again
        // when it fires the listener.
        if (usableHeightNow <= 0 || usableHeightNow == usableHeightPrevious) {
            return;
        }
        int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        // A gap of more than a quarter of the root height counts as a keyboard: a root of 1920 and
        // a visible height of 1100 leave 820, which is over 480, so the child gets 1100.
        if (heightDifference > usableHeightSansKeyboard / 4) {
            // The keyboard takes the difference.
            childLayoutParams.height = usableHeightSansKeyboard - heightDifference;
        } else {
            childLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
