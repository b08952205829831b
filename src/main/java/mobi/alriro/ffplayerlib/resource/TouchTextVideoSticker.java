/*
 * Touch-driven text sticker: it renders the TextDrawer's text into stickerBmp with padding and
 * centring, like TextVideoSticker. It also records the bitmap size in imageWidth/imageHeight,
 * which TouchVideoSticker's getShowMatrix uses to centre the sticker on each touch point.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import mobi.alriro.lib.instatextview.R;
import mobi.alriro.lib.instatextview.text.TextDrawer;

public class TouchTextVideoSticker extends TouchVideoSticker {
    private TextDrawer textDrawer;
    private int textPadding = 50;

    public TouchTextVideoSticker(Context context, TextDrawer textDrawer) {
        super(context);
        this.textDrawer = textDrawer;
        textPadding = (int) context.getResources().getDimension(R.dimen.show_text_padding);
    }


    public void updateBitmap() {
        if (textDrawer != null) {
            int rectWidth = textDrawer.getContentRect().width();
            int rectHeight = textDrawer.getContentRect().height();
            int rectTextWidth = textDrawer.getTextContentRect().width();
            int rectTextHeight = textDrawer.getTextContentRect().height();

            // Example: a content rect of 300x100 with padding 40 gives a 380x180 bitmap, and a
            // 260x80 text rect is drawn at (60, 50).
            int width = rectWidth + textPadding * 2;
            int height = rectHeight + textPadding * 2;

            int drawX = (width - rectTextWidth) / 2;//文字居中绘制
            int drawY = (height - rectTextHeight) / 2;
            if (width > 0 && height > 0) {

                if (stickerBmp != null && ! stickerBmp.isRecycled()){
                    stickerBmp.recycle();
                    stickerBmp = null;
                }
                stickerBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                if (stickerBmp != null){
                    // These sizes must follow the new bitmap, or touch centring would aim at a
                    // stale centre.
                    imageWidth = stickerBmp.getWidth();
                    imageHeight = stickerBmp.getHeight();
                    Canvas textCanvas = new Canvas(stickerBmp);
                    textCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    textDrawer.drawInCanvas(textCanvas, drawX, drawY);
                }
            }
        }
    }
}
