/*
 * Shows the filter list as a horizontal strip whose scrolling can be locked from outside. All
 * three constructors end in initLayout, which inflates the layout and gives the RecyclerView a
 * LockLinearLayoutManager and a LongTouchListAdapter fed by the FilterItemMananger instance. Item
 * touches go straight to the adapter, and release frees the adapter. The bar keeps no other state.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.FilterItemMananger;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.LockLinearLayoutManager;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.LongTouchListAdapter;

public class FilterEffectBar extends FrameLayout {

    private RecyclerView filterList;
    private LongTouchListAdapter adapter;
    private LockLinearLayoutManager lockLinearLayoutManager;

    public FilterEffectBar(Context context) {
        // Chaining down to the three-argument constructor makes initLayout run exactly once,
        // whichever constructor is used.
        this(context, null);
    }

    public FilterEffectBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public FilterEffectBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_effect_filter_bar, this, true);

        filterList = (RecyclerView) findViewById(R.id.filter_list);
        lockLinearLayoutManager = new LockLinearLayoutManager(getContext());
        lockLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        filterList.setLayoutManager(lockLinearLayoutManager);
        adapter = new LongTouchListAdapter(getContext(), FilterItemMananger.getInstance(getContext()));
        filterList.setAdapter(adapter);
    }

    public void release(){
        adapter.release();
    }

    /**
     * Passed straight to the adapter; the bar keeps no copy of the listener.
     */
    public void setFilterOnItemTouchListener(OnItemTouchListener filterOnItemTouchListener){
        if(adapter != null){
            adapter.setOnItemTouchListener(filterOnItemTouchListener);
        }
    }

    /**
     * Only the layout manager changes; the adapter and its items are left as they are.
     */
    public void setScrollEnabled(boolean b){
        lockLinearLayoutManager.setScrollEnabled(b);
    }

}
