/*
 * One test walks a table of layout resources paired with token strings and inflates each layout
 * under an AppCompat theme. It checks every token against the inflated tree through resource-id
 * lookup and the is helper, which matches a class or any superclass by simple name. Problems are
 * gathered as readable strings rather than asserted one by one. The single assertion at the end
 * compares them with an empty list, so a run reports every missing view, wrong class and wrong
 * parent together.
 */
package com.sylavo.filmmaker.imovie.maker;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each layout inflates and holds the ids its code looks up, as the classes the code casts them
 * to ("id:Class") inside the parents whose layout params the code casts ("id/Parent"; "/root"
 * means the layout's root). Layouts whose custom views are not in the build yet are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /**
     * Each row is a layout id and one space-separated token string. A row with an empty string, as
     * layout_item_scan has, still checks that the layout inflates. A token with neither ':' nor
     * '/' only checks that the id exists, as with btn_home_video.
     */
    private static final Object[][] LAYOUTS = {
            {R.layout.activity_home, "txt_home_video:TextView txt_home_gallery:TextView txt_home_my_studio:TextView txt_home_follow_me:TextView txt_home_logo:TextView img_home_bj:ImageView img_home_top_ad:ImageView btn_home_video btn_home_pic btn_home_studio btn_home_follow_me xiaomi_layout:RelativeLayout"},
            {R.layout.activity_mystudio, "studio_logo_text:TextView studio_no_file_text:TextView studio_back_btn recycler_view:RecyclerView"},
            {R.layout.activity_share, "save_progress_widget:SaveProgressWidget ad_preview:ImageView share_content_layout process_text:TextView txt_save_done:TextView save_progress_text:TextView logo_txt:TextView video_save_done_play:ImageView dialog:FrameLayout ad_layout:FrameLayout/RelativeLayout gallery_bark btn_share_youtube btn_share_ins btn_share_whatsapp btn_share_messager btn_share_more abroad_share_layout"},
            {R.layout.dialog_instagram, "txt_exit_title:TextView txt_exit_cancel:TextView txt_exit_ok:TextView"},
            {R.layout.dialog_recommend, "btn_open:Button btn_cancel:Button text:TextView root_layout logo_1:ImageView logo_2:ImageView"},
            {R.layout.dialog_video_quality, "btn_640p:RelativeLayout btn_720p:RelativeLayout btn_1080p:RelativeLayout btn_640p_txt:TextView btn_720p_txt:TextView btn_1080p_txt:TextView txt_dialog_quality:TextView"},
            {R.layout.view_pic_seek, "cursor/FrameLayout"},
            {R.layout.view_video_seek, "recycler_view:RecyclerView cursor/FrameLayout show_part_time_view:ShowPartTimeView"},
            {R.layout.view_editor_touch_sticker, "btn_back recycler_view:RecyclerView show_sticker_time_view/FrameLayout cursor/FrameLayout touch_view"},
            {R.layout.view_time_seek_bar, "pic_duration_seek_bar:SeekBar pic_dur_time_txt:TextView seek_title_txt:TextView txt_01s:TextView txt_5s:TextView txt_10s:TextView"},
            {R.layout.view_crop_pic_bottom_bg, "bg_recyclerview:RecyclerView"},
            {R.layout.view_crop_pic_bottom_scale, "btn_canvas_ori btn_canvas_11 btn_canvas_45 btn_canvas_169"},
            {R.layout.view_crop_video_driection_bottom, "btn_direction_left btn_direction_right btn_direction_mirror btn_direction_flip"},
            {R.layout.view_single_photo_edit, "hor_scroll_view:HorizontalScrollView crop_pic_bottom_btn_ll txt_ok_bottom:TextView txt_time_bottom:TextView txt_mirror_bottom:TextView txt_filp_bottom:TextView txt_rotate_bottom:TextView txt_copy_bottom:TextView crop_selected_time_btn crop_selected_mirror_btn crop_selected_filp_btn crop_selected_rotate_btn crop_selected_copy_btn crop_selected_ok_btn"},
            {R.layout.view_video_bottom, "txt_touch:TextView txt_sticker:TextView txt_effect:TextView txt_frame:TextView txt_music:TextView btn_touch btn_sticker btn_effect btn_frame btn_music"},
            {R.layout.view_music_bar, "sounds_seek_bar:SeekBar recycler_view:RecyclerView music_seek_bar_layout"},
            {R.layout.view_touch_anim_list, "recycler_view:RecyclerView"},
            {R.layout.layout_effect_filter_bar, "filter_list:RecyclerView"},
            {R.layout.layout_frame_list_bar, "frame_list:RecyclerView"},
            {R.layout.view_selector_sticker, "pager:ViewPager indicator:StickerPagerTabStrip btn_sticker_hide"},
            {R.layout.layout_tag_dialog, "txt_dialog_title:TextView txt_dialog_content:EditText txt_dialog_copy:TextView content:ZoomCircleLayout/FrameLayout btn_dialog_copy:FrameLayout root_dialog"},
            {R.layout.view_video_control, "txt_now_time:TextView txt_total_time:TextView btn_play_back"},
            {R.layout.view_video_progress, "recycler_view:RecyclerView"},
            {R.layout.item_bg_list, "icon_img:ImageView mask_img:ImageView"},
            {R.layout.item_touch_list, "icon_img:ImageView mask_img:ImageView"},
            {R.layout.layout_filter_item, "effect_item:ImageView effect_selected:ImageView effect_name:TextView effect_remind:ImageView"},
            {R.layout.layout_music_item, "music_item:ImageView music_selected:ImageView music_name:TextView"},
            {R.layout.view_crop_pic_selected_item, "bg_icon_image:IgnoreRecycleImageView item_delete:ImageView image_mask:ImageView image_gray:ImageView item_time_txt:TextView"},
            {R.layout.item_add_pic_list, "btn_crop_pic_add:ImageView"},
            {R.layout.studio_list_item, "studio_media_layout:RelativeLayout/LinearLayout studio_text_layout:RelativeLayout studio_ad_view:FrameLayout studio_selected_layout:RelativeLayout/RelativeLayout img_studio_icon:ImageView/RelativeLayout img_studio_mask:ImageView/RelativeLayout studio_time_text:TextView video_time_text:TextView btn_studio_play:ImageView btn_studio_delete:ImageView btn_studio_share:ImageView"},
            {R.layout.view_template_icon_item, "FrameLayout1 img_icon:BorderImageView"},
            {R.layout.item_video_part_list, "part_img:ImageView part_time:TextView item_select item_mask item_shadow filter_tag"},
            {R.layout.item_add_part_list, "btn_add_video:ImageView"},
            {R.layout.item_gallery_seleted, "icon:ImageView btn_seleted_del"},
            {R.layout.view_gallery_selected_item, "root_layout/root bg_item_layout/FrameLayout bg_icon_image:IgnoreRecycleImageView/FrameLayout item_delete:ImageView"},
            {R.layout.layout_library_item, "img_selected_music:ImageView txt_music_name:TextView txt_music_time:TextView"},
            {R.layout.layout_item_scan, ""},
            {R.layout.view_video_play, "color_bg_view:BitmpBgView oes_play_view:OESPlayView draw_sticker_view:TouchStickerView/RelativeLayout draw_frame_view:DrawFrameView/RelativeLayout img_watermark:ImageView/RelativeLayout touch_sticker_view:TouchAnimView/RelativeLayout"},
            {R.layout.activity_video, "bottom_fl:FrameLayout root_layout:FrameLayout btn_play:ImageView img_share:ImageView txt_save:TextView video_play_view:VideoPlayView/RelativeLayout video_seek_view:VideoSeekView bottom_fl_2:FrameLayout btn_back btn_del btn_share"},
            {R.layout.activity_trim_video, "pic_seek_view:PicSeekView trim_video_control_view:TrimVideoControlView btn_cut_back btn_cut_done btn_play:ImageView btn_secondary_menu_ok btn_trim_bg btn_trim_direction btn_trim_scale recycler_view:RecyclerView secondary_menu:FrameLayout tick_view:TickView/RelativeLayout time_txt:TextView tool_layout txt_next:TextView video_play_rl/RelativeLayout video_play_view:VideoPlayView"},
    };

    @Test
    public void layoutsHoldTheViewsTheCodeFinds() {
        // Inflation runs under this AppCompat theme, so theme attributes the layouts refer to
        // resolve from it rather than from the bare application.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_NoActionBar);
        List<String> faults = new ArrayList<String>();
        for (Object[] layout : LAYOUTS) {
            int layoutId = (Integer) layout[0];
            // The entry name, such as activity_home, prefixes every fault so each failure names
            // its layout.
            String name = context.getResources().getResourceEntryName(layoutId);
            // A FrameLayout parent gives the root layout params as a real container would.
            // attachToRoot false returns the root itself, with no parent, which the root check
            // below relies on.
            View root = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
            for (String token : ((String) layout[1]).split(" ")) {
                // split(" ") on an empty string yields one empty token, as doubled spaces inside a
                // string do; such tokens are skipped.
                if (token.isEmpty()) {
                    continue;
                }
                // Splitting on either mark puts the id first and the parent last.
                // ad_layout:FrameLayout/RelativeLayout becomes ad_layout, FrameLayout,
                // RelativeLayout, while cursor/FrameLayout becomes cursor, FrameLayout, so
                // parts[1] is read as a class only when the token has ':'.
                String[] parts = token.split("[:/]");
                // Ids are looked up by name at run time, so a name with no generated id yields 0
                // and is reported the same way as an id missing from this layout.
                int id = context.getResources().getIdentifier(parts[0], "id", context.getPackageName());
                // findViewById searches the root as well as its descendants, so an id on the root
                // itself is found.
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    faults.add(name + ": no " + parts[0]);
                    continue;
                }
                // Matching walks superclasses, so a subclass passes. IgnoreRecycleImageView
                // extends ImageView and would satisfy an ImageView token, but a token naming
                // IgnoreRecycleImageView rejects a plain ImageView.
                if (token.contains(":") && !is(view, parts[1])) {
                    faults.add(name + ": " + parts[0] + " is no " + parts[1]);
                }
                // The parent check runs even after a class mismatch, so one token can add two
                // faults.
                if (token.contains("/")) {
                    String parent = parts[parts.length - 1];
                    // For "/root" the view must be the inflated root. For any other parent the
                    // root is excluded first, because its getParent() is null here and is() would
                    // then dereference null.
                    boolean ok = parent.equals("root") ? view == root : view != root && is(view.getParent(), parent);
                    if (!ok) {
                        faults.add(name + ": " + parts[0] + " is not in a " + parent);
                    }
                }
            }
        }
        // Comparing with an empty list makes the failure message print every collected fault.
        assertEquals(new ArrayList<String>(), faults);
    }

    /**
     * Compares simple names only, so packages are ignored and two classes with the same simple
     * name both match; interfaces are not checked.
     */
    private static boolean is(Object object, String simpleName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }
}
