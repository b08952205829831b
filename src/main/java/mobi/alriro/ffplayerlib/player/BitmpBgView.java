/*
 * Fills the view with a colour, black by default, then draws a bitmap centre-cropped to the view's
 * aspect ratio and stretched to fill it. The view owns the bitmap: setBmp recycles the previous
 * one and release recycles the current one.
 */
package mobi.alriro.ffplayerlib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class BitmpBgView extends View {

    private int color = Color.BLACK;
    private Bitmap bmp;
    private Rect dstRect = new Rect();
    private RectF showRect = new RectF();

    public BitmpBgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void initLayout(int viewWidth,int viewHeight){
        getLayoutParams().width = viewWidth;
        getLayoutParams().height = viewHeight;
        setLayoutParams(getLayoutParams());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(color);

        if(bmp == null || bmp.isRecycled()){
            return;
        }

        int lf;
        int tp;
        int rt;
        int bm;

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int showWidth;
        int showHeight;

        // Compares height-to-width ratios to choose the crop. For example, a 1000x2000 bitmap
        // (ratio 2) in a 500x500 view (ratio 1) keeps width 1000 and height 1000, cropped from tp
        // 500. dstRect holds this source crop and showRect holds the destination.
        float whA = (float)bmpHeight / (float)bmpWidth;
        float whB = (float)getHeight() / (float)getWidth();

        if(whA > whB){
            showWidth = bmpWidth;
            showHeight = (int)(showWidth * whB);
        }else{
            showHeight = bmpHeight;
            showWidth = (int)(showHeight / whB);
        }

        lf = (bmp.getWidth() - showWidth)/2;
        tp = (bmp.getHeight() - showHeight)/2;
        rt = lf + showWidth;
        bm = tp + showHeight;

        dstRect.set(lf,tp,rt,bm);
        showRect.set(0,0,getWidth(),getHeight());

        canvas.drawBitmap(bmp,dstRect,showRect,null);
    }

    /**
     * Takes ownership of the new bitmap and recycles the one held before, then redraws.
     */
    public void setBmp(Bitmap bmp){
        if(this.bmp != null && !this.bmp.isRecycled()){
            this.bmp.recycle();
        }

        this.bmp = bmp;


        invalidate();
    }

    public void release(){
        if(bmp != null && !bmp.isRecycled()){
            bmp.recycle();
        }
    }
}
