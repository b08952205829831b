/*
 * Checks that PartAdapter.onItemDismiss removes the right part from the list it was given, and
 * that rows bound afterwards report the shifted index. Three parts over one empty VideoSource are
 * shown in a horizontal RecyclerView, and adapter position 1 is dismissed. After a fresh layout,
 * clicking the row at adapter position 1 must report the former second part with index 0.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sylavo.filmmaker.imovie.maker.widgets.PartShowHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.lib.activity.FragmentActivityTemplate;

@RunWith(RobolectricTestRunner.class)
public class PartAdapterTest {

    @Test
    public void swipingAPartAwayRemovesThatPartAndTheNextRowReportsItsNewIndex() {
        FragmentActivityTemplate activity = Robolectric.buildActivity(FragmentActivityTemplate.class).setup().visible().get();
        List<PartShowHandler> parts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each part spans frames 0 to 10 of an empty source; only the object identity matters
            // here.
            parts.add(new PartShowHandler(activity, new VideoPart(new VideoSource(), 0, 10), null, null));
        }
        PartShowHandler second = parts.get(1);
        PartAdapter adapter = new PartAdapter(activity, parts);
        final List<Object> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(new PartAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PartAdapter.PartHolder holder, VideoPart videoPart, int pos) {
                clicked.add(videoPart);
                clicked.add(pos);
            }

            @Override
            public void onItemLongClick(PartAdapter.PartHolder holder, VideoPart videoPart, int pos) {
            }

            @Override
            public void onAddVideoClick() {
            }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Lets the first layout run so the rows exist before the dismiss.
        shadowOf(Looper.getMainLooper()).idle();

        // The swipe helper hands in the adapter position: the first part sits at 1, after the filler.
        adapter.onItemDismiss(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Measures and lays out by hand at 1080 x 200 so the rows are rebound after the removal;
        // findViewHolderForAdapterPosition only finds laid-out rows.
        list.measure(1080, 200);
        list.layout(0, 0, 1080, 200);

        assertEquals(2, parts.size());
        // The adapter edits this same list in place, so the former second part now comes first.
        assertSame(second, parts.get(0));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertSame(second.getVideoPart(), clicked.get(0));
        // The clicked row sits at adapter position 1 but reports part index 0: its adapter
        // position minus the leading filler.
        assertEquals(0, clicked.get(1));
    }
}
