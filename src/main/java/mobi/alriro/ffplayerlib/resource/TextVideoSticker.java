/*
 * Renders the text of a TextDrawer into the inherited stickerBmp so the base sticker can draw it
 * like an image. updateBitmap sizes the bitmap as the drawer's content rectangle plus padding on
 * every side and draws the text rectangle centred in it. The bitmap changes only when updateBitmap
 * is called.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import mobi.alriro.lib.instatextview.R;
import mobi.alriro.lib.instatextview.text.TextDrawer;

public class TextVideoSticker extends VideoSticker {
    private TextDrawer textDrawer;
    private int textPadding = 50;

    public TextVideoSticker(Context context, TextDrawer textDrawer) {
        super(context);
        this.textDrawer = textDrawer;
        // The padding comes from a dimension resource and replaces the default of 50.
        textPadding = (int) context.getResources().getDimension(R.dimen.show_text_padding);
    }


    public void updateBitmap() {
        if (textDrawer != null) {
            int rectWidth = textDrawer.getContentRect().width();
            int rectHeight = textDrawer.getContentRect().height();
            int rectTextWidth = textDrawer.getTextContentRect().width();
            int rectTextHeight = textDrawer.getTextContentRect().height();

            // Example: content 200x80 with padding 50 gives a 300x180 bitmap; a 180x60 text rect
            // is then drawn at (60, 60).
            int width = rectWidth + textPadding * 2;
            int height = rectHeight + textPadding * 2;

            int drawX = (width - rectTextWidth) / 2;//文字居中绘制
            int drawY = (height - rectTextHeight) / 2;
            if (width > 0 && height > 0) {

                // The old bitmap is recycled before the new one is allocated, so only one text
                // bitmap is held.
                if (stickerBmp != null && ! stickerBmp.isRecycled()){
                    stickerBmp.recycle();
                    stickerBmp = null;
                }
                stickerBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                if (stickerBmp != null){
                    Canvas textCanvas = new Canvas(stickerBmp);
                    textCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    textDrawer.drawInCanvas(textCanvas, drawX, drawY);
                }
            }
        }
    }
}
