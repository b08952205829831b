/*
 * Walks every resource list the editor offers and checks that each item's icon and main image data
 * load from the assets. The lists are backgrounds, filters, frames, touch animations, sticker
 * groups and each group's stickers. checkList chooses by each item's concrete type among
 * checkImage, checkFrames and checkPart. checkPart builds a touch-animation part by reflection,
 * and countBitmaps counts the bitmaps the part leaves in static fields. AppContext.context is set
 * before any manager is asked for its list, and the context field is what every helper reads.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.rastermill.FrameSequenceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.ffplayerlib.resource.GifStickerRes;
import mobi.alriro.ffplayerlib.resource.ImgStickerRes;
import mobi.alriro.ffplayerlib.resource.WebpStickerRes;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;
import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceAssetsTest {

    private Context context;

    @Test
    public void everyListedItemLoadsItsIconAndImages() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.context = context;
        checkList(BgImageManager.getInstance(context));
        checkList(FilterItemMananger.getInstance(context));
        checkList(FrameItemMananger.getInstance(context));
        checkList(TouchAnimManager.getInstance(context));
        StickerMenuManager menu = StickerMenuManager.getInstance(context);
        checkList(menu);
        // The menu's items are groups, and each group's own sticker manager is checked as a full
        // list too, so an empty group fails.
        for (int i = 0; i < menu.getCount(); i++) {
            checkList(((StickerGroupRes) menu.getRes(i)).getStickerManager());
        }
        // the animation of the spotlight filter (SpotlightFilterPart)
        checkFrames("filter/spotlight/spotlight.webp");
    }

    /**
     * Fails on an empty list, then checks each item's icon and, by type, the data it draws from.
     * Only the first matching branch runs, and items of any other type get the icon check alone.
     */
    private void checkList(WBManager manager) throws Exception {
        assertTrue(manager.getClass().getSimpleName(), manager.getCount() > 0);
        for (int i = 0; i < manager.getCount(); i++) {
            WBRes res = manager.getRes(i);
            assertNotNull(res.getName(), res.getIconBitmap());
            // A background whose image file name is null gets only the icon check.
            if (res instanceof BgImageRes && ((BgImageRes) res).getImageFileName() != null) {
                checkImage(((BgImageRes) res).getImageFileName());
            } else if (res instanceof ImgStickerRes) {
                assertNotNull(res.getName(), ((ImgStickerRes) res).getLocalImageBitmap());
            } else if (res instanceof GifStickerRes) {
                String path = ((GifStickerRes) res).getGifPath();
                // A GIF sticker must decode with at least two frames, so a single still image
                // saved under the path fails.
                assertTrue(path, new GifDrawable(context.getAssets(), path).getNumberOfFrames() >= 2);
            } else if (res instanceof WebpStickerRes) {
                checkFrames(((WebpStickerRes) res).getWebpPath());
            } else if (res instanceof GifFrameRes) {
                String path = ((GifFrameRes) res).getFramePath();
                // Frame paths ending in .webp are animations read as one file; any other path is
                // treated as an asset folder.
                if (path.endsWith(".webp")) {
                    checkFrames(path);
                } else {
                    // a folder of frames (hat, light, rain, rabbit), read by listing
                    String[] names = context.getAssets().list(path);
                    assertTrue(path, names.length > 0);
                    for (String name : names) {
                        checkImage(path + "/" + name);
                    }
                }
            } else if (res instanceof TouchAnimRes) {
                checkPart(((TouchAnimRes) res).getaClass());
            }
        }
    }

    private void checkImage(String path) {
        assertNotNull(path, BitmapUtil.getImageFromAssetsFile(context.getResources(), path));
    }

    /**
     * Decodes the whole WebP frame sequence from the assets and requires two or more frames, an
     * actual animation.
     */
    private void checkFrames(String path) {
        FrameSequenceHolder holder = new FrameSequenceHolder(context, path);
        holder.createFrameSequence();
        assertTrue(path, holder.getFrameCount() >= 2);
    }

    /**
     * Creates the part as TouchAnimView does; each part keeps the images it decodes in static
     * fields, and none of them may be missing.
     */
    private void checkPart(Class<?> partClass) throws Exception {
        // The part must have a (Context, long) constructor. Building one fills its static bitmap
        // fields, which the loop then reads with null as the instance.
        partClass.getConstructor(Context.class, long.class).newInstance(context, 0L);
        int count = 0;
        for (Field field : partClass.getDeclaredFields()) {
            // Matches on the text of the field's generic type, so Bitmap, Bitmap[] and
            // List<Bitmap> all qualify. Only static fields are read, because field.get(null) has
            // no instance.
            if (Modifier.isStatic(field.getModifiers()) && field.getGenericType().toString().contains("Bitmap")) {
                field.setAccessible(true);
                count += countBitmaps(partClass.getSimpleName() + "." + field.getName(), field.get(null));
            }
        }
        assertTrue(partClass.getSimpleName(), count > 0);
    }

    /**
     * Counts bitmaps in a Bitmap, a List or an array, nested to any depth. For example, a List of
     * two Bitmap[3] gives 6. Null values and empty lists or arrays fail with where as the message.
     * Any other type fails the cast to Object[].
     */
    private static int countBitmaps(String where, Object value) {
        assertNotNull(where, value);
        if (value instanceof Bitmap) {
            return 1;
        }
        Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
        assertTrue(where, items.length > 0);
        int count = 0;
        for (Object item : items) {
            count += countBitmaps(where, item);
        }
        return count;
    }
}
