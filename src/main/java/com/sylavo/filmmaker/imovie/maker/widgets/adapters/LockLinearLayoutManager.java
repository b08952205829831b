/*
 * Lets a list stop and resume scrolling on demand. While the flag is off, the manager reports that
 * it cannot scroll in either direction, so the RecyclerView ignores scroll gestures.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A LinearLayoutManager whose scrolling can be switched off, e.g. while an item is held.
 */
public class LockLinearLayoutManager extends LinearLayoutManager {
    private boolean isScrollEnabled = true;

    public LockLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        isScrollEnabled = enabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Both conditions are needed: the orientation still decides which direction can scroll at
        // all.
        return isScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled && super.canScrollVertically();
    }
}
