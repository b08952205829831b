/*
 * Builds a StickerSelectView in a Robolectric activity. For each group of a fresh
 * StickerMenuManager, the test taps the group's tab and checks that the pager and tab selection
 * follow. It then checks that the page's grid holds as many items as the group's sticker manager.
 * Finally it taps the last laid-out cell and checks that the listener receives the matching
 * sticker. Every tap lands in one shared list, so each round adds exactly one entry.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.StickerGroupRes;
import com.sylavo.filmmaker.imovie.maker.resources.StickerMenuManager;
import com.sylavo.filmmaker.imovie.maker.resources.VideoStickerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.resource.WBRes;

/**
 * The sticker picker: one tab and one page per group, each page showing that group's stickers,
 * and a tap on a sticker reported to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerSelectViewTest {

    @Test
    public void eachGroupShowsItsStickersAndReportsTheTappedOne() {
        FragmentActivityTemplate activity = Robolectric.buildActivity(FragmentActivityTemplate.class).setup().visible().get();
        StickerSelectView view = new StickerSelectView(activity);
        activity.setContentView(view);
        final List<WBRes> tapped = new ArrayList<>();
        view.setStickerOnClickListener(new StickerSelectGridFragment.OnStickerIconItemClickListener() {
            @Override
            public void onTemplateIconItemClick(WBRes iconRes) {
                tapped.add(iconRes);
            }
        });
        // Runs posted work so the pager and tab strip are built before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // A separate manager instance supplies the expected side, so it must list the same groups,
        // in the same order, as the one the view uses.
        StickerMenuManager groups = new StickerMenuManager(activity);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The indicator's first child is the strip holding one view per tab, which is why its
        // child count is compared with the group count.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) view.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(groups.getCount(), tabs.getChildCount());

        for (int i = 0; i < groups.getCount(); i++) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(tabs.getChildAt(i).isSelected());

            VideoStickerManager stickers = ((StickerGroupRes) groups.getRes(i)).getStickerManager();
            // Asks the adapter for the page at position i; the page's root view is taken as the
            // sticker grid.
            StickerSelectGridFragment page = (StickerSelectGridFragment) pager.getAdapter().instantiateItem(pager, i);
            RecyclerView grid = (RecyclerView) page.getView();
            assertTrue(stickers.getCount() > 0);
            assertEquals(stickers.getCount(), grid.getAdapter().getItemCount());

            // Only laid-out cells are children, so the last child is the last visible sticker, not
            // necessarily the group's last. Its adapter position is mapped back to the expected
            // sticker.
            int last = grid.getChildCount() - 1;
            grid.getChildAt(last).performClick();
            WBRes res = tapped.get(tapped.size() - 1);
            // One tap per group so far, so after group i the list holds i + 1 entries.
            assertEquals(i + 1, tapped.size());
            assertEquals(stickers.getRes(grid.getChildAdapterPosition(grid.getChildAt(last))).getName(), res.getName());
        }
        view.dispose();
    }
}
