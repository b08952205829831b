package com.sylavo.filmmaker.imovie.maker.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sylavo.filmmaker.imovie.maker.resources.VideoStickerManager;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.StickerSelectAdapter;

import mobi.alriro.lib.resource.WBRes;

/**
 * One page of the sticker picker: a grid of the stickers of one group. A tap reports the sticker
 * to the listener.
 */
public class StickerSelectGridFragment extends Fragment {
    private static final int COLUMNS = 5;

    /**
     * Set by initData before the fragment is attached. A fragment the pager restores from saved
     * state has none and shows an empty page.
     */
    private VideoStickerManager manager;
    private StickerSelectAdapter adapter;
    private OnStickerIconItemClickListener listener;

    public interface OnStickerIconItemClickListener {
        void onTemplateIconItemClick(WBRes iconRes);
    }

    public StickerSelectGridFragment() {
    }

    public void initData(VideoStickerManager manager) {
        this.manager = manager;
    }

    public void setOnTemplateIconItemClickListener(OnStickerIconItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
        if (manager != null) {
            adapter = new StickerSelectAdapter(getActivity(), manager);
            // Set before the first bind, since the adapter attaches click handlers only then.
            adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onTemplateIconItemClick(manager.getRes(position));
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearBitmapMemory();
    }

    /**
     * Recycles the icons. Safe to call more than once and before the view exists; a later view
     * gets a new adapter.
     */
    public void clearBitmapMemory() {
        if (adapter != null) {
            adapter.clearAll();
            adapter = null;
        }
    }
}
