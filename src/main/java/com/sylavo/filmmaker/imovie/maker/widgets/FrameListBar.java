/*
 * Shows the frame list as a horizontal strip whose scrolling can be switched off by the owner.
 * Each constructor chains to the three-argument one, whose initLayout inflates the layout and
 * pairs the RecyclerView with a LockLinearLayoutManager and a LongTouchListAdapter built on the
 * FrameItemMananger instance. Touch listeners and release are handed to that adapter, and scroll
 * locking goes to the layout manager.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.FrameItemMananger;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.LockLinearLayoutManager;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.LongTouchListAdapter;

public class FrameListBar extends FrameLayout {

    private RecyclerView frameList;
    private LongTouchListAdapter adapter;
    private LockLinearLayoutManager lockLinearLayoutManager;

    public FrameListBar(Context context) {
        // Funnels into the three-argument constructor, so the layout is inflated once whether the
        // bar is built in code or from XML.
        this(context, null);
    }

    public FrameListBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public FrameListBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_frame_list_bar, this, true);

        frameList = (RecyclerView) findViewById(R.id.frame_list);
        lockLinearLayoutManager = new LockLinearLayoutManager(getContext());
        lockLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        frameList.setLayoutManager(lockLinearLayoutManager);
        adapter = new LongTouchListAdapter(getContext(), FrameItemMananger.getInstance(getContext()));
        frameList.setAdapter(adapter);
    }

    public void release(){
        adapter.release();
    }

    /**
     * The listener is handed to the adapter and not kept by the bar.
     */
    public void setFrameOnItemTouchListener(OnItemTouchListener frameOnItemTouchListener){
        if(adapter != null){
            adapter.setOnItemTouchListener(frameOnItemTouchListener);
        }
    }

    /**
     * Affects only scrolling through the layout manager; the list contents stay untouched.
     */
    public void setScrollEnabled(boolean b){
        lockLinearLayoutManager.setScrollEnabled(b);
    }

}
