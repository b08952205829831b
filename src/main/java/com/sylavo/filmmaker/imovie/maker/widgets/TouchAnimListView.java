/*
 * Wraps a horizontal RecyclerView backed by a TouchListAdapter that is created at construction.
 * Click handling and cleanup pass straight to that adapter: setClickListener installs the listener
 * on it, and release forwards to the adapter's own release.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.OnClickResListener;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.TouchListAdapter;

public class TouchAnimListView extends FrameLayout {

    private RecyclerView recyclerView;
    private TouchListAdapter adapter;

    public TouchAnimListView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public TouchAnimListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.view_touch_anim_list, this, true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new TouchListAdapter(getContext());
        // A horizontal layout that is not reversed, so items run left to right.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
    }

    public void setClickListener(OnClickResListener listener) {
        adapter.setListener(listener);
    }

    /**
     * Call when the view is no longer needed; the adapter does its own cleanup.
     */
    public void release() {
        adapter.release();
    }
}
