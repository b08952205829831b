/*
 * Renders a strip of preview frames for one video part on the given executor, stores it as a JPEG
 * in BitmapIoCache and then tells a LoadListener. The frame count of 3, 4, 6 or 8 depends on the
 * part's frame length. The constructor and update both recompute it and queue a new drawing.
 * Display sizes come from dp values, while the rendered frames are 80% of that size.
 * getThumbBitmap reads the cached strip back, and release removes it.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.io.BitmapIoCache;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class PartShowHandler {
    private VideoPart videoPart;
    private Context context;
    private ExecutorService executorService;
    private int thumbWidth=40;
    private int thumbHeight=50;
    private int showWidth;
    private int showHeight;
    private String iconFileName;
    private LoadListener loadListener;
    private int thumbCount;
    public PartShowHandler(Context context, VideoPart videoPart, ExecutorService executorService,
                           LoadListener loadListener) {
        this.context = context;
        this.videoPart = videoPart;
        this.executorService=executorService;
        // The cache key is built from toString, which uses the part's own text. Handlers whose
        // parts print the same text therefore share one cached image.
        this.iconFileName="icons"+toString()+"jpg";
        // Thresholds are in frames. For example, 1500 frames falls into the second band and gives
        // 4 thumbnails.
        if(videoPart.getFrameLength()<1000){
            thumbCount=3;
        }else if(videoPart.getFrameLength()<2000){
            thumbCount=4;
        }else if(videoPart.getFrameLength()<4000){
            thumbCount=6;
        }else{
            thumbCount=8;
        }
        // The 40×50 dp defaults become the display slot in pixels. Only after that is
        // thumbWidth/thumbHeight overwritten with 80% of it, so a 100 px slot renders an 80 px
        // frame. Reordering these lines would feed pixel values into dip2px.
        showWidth=ScreenInfoUtil.dip2px(context,thumbWidth);
        showHeight=ScreenInfoUtil.dip2px(context,thumbHeight);
        thumbWidth= Math.round(showWidth*0.8f);
        thumbHeight=Math.round(showHeight*0.8f);
        this.loadListener=loadListener;
        // Without a live executor nothing is drawn and loadedFinish never fires.
        if(executorService!=null&&!executorService.isShutdown())
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                drawPart();
            }
        });
    }
    /**
     * Recomputes only the thumbnail count after the part's length changes. The slot sizes from the
     * constructor stay as they are.
     */
    public void update(){
        if(videoPart.getFrameLength()<1000){
            thumbCount=3;
        }else if(videoPart.getFrameLength()<2000){
            thumbCount=4;
        }else if(videoPart.getFrameLength()<4000){
            thumbCount=6;
        }else{
            thumbCount=8;
        }
        if(executorService!=null&&!executorService.isShutdown())
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                drawPart();
            }
        });
    }
    private void drawPart(){
        Bitmap ori = Bitmap.createBitmap(thumbWidth * thumbCount, thumbHeight, Bitmap.Config.RGB_565);
        Bitmap resBitmap=ori;
        VideoGrabber grabber = videoPart.getVideoSource().getPreviewsGrabber();
        // Returns with no callback when there is no grabber or the frame size is not positive.
        if(grabber==null) return;
        int ow = grabber.getImageWidth();
        int oh = grabber.getImageHeight();
        if(ow<=0||oh<=0) return;
        // Two bytes per pixel matches the RGB_565 frame it is copied into.
        byte[] pixs = new byte[ow * oh *2];
        Bitmap cacheFrame= Bitmap.createBitmap(ow,oh, Bitmap.Config.RGB_565);
        // Sampling step. For example, 1200 frames with 4 thumbnails reads every 300 frames from
        // the part's start index.
        int seekFrameSum = videoPart.getFrameLength()/thumbCount;
        Canvas canvas=new Canvas(ori);
        float stWH=(float)thumbWidth/thumbHeight;
        int rotate=grabber.getVideoRotate();
        // For 90 or 270 degree rotation the width and height are swapped, so the aspect check uses
        // the upright frame.
        if(rotate==90||rotate==270){
            ow=cacheFrame.getHeight();
            oh=cacheFrame.getWidth();
        }
        float siWH=(float)ow/oh;
        float scale;
        // Scales the frame to cover its slot and lets clipRect crop the overflow. Unrotated
        // example: an 80×100 slot (0.8) and a 1280×720 frame (1.78) take the else branch, giving
        // scale = 100/720 ≈ 0.139. That makes a frame about 178 px wide, centred and cropped to
        // 80.
        if(stWH>siWH){
            if(rotate==90||rotate==270){
                scale=(float)thumbHeight/ow;
            }else{
                scale= (float) thumbWidth / ow;
            }
        }else{
            scale= (float) thumbHeight / oh;
        }
        for (int n = 0; n < thumbCount; n++) {
            grabber.setFrameNumber(videoPart.getStartFrameIndex() + seekFrameSum*n);
            grabber.readFrameToArray(pixs);
            ByteBuffer pixsBuffer = ByteBuffer.wrap(pixs);
            cacheFrame.copyPixelsFromBuffer(pixsBuffer);
            //把原图缩放到显示区域宽高
            Matrix matrix=new Matrix();
            matrix.setScale(scale,scale);
            // Rotates about the slot centre, then shifts into slot n. offX is negative when the
            // scaled frame is wider than the slot, which keeps it centred.
            matrix.postRotate(rotate, thumbWidth / 2, thumbHeight / 2);
            float offX=(thumbWidth-ow*scale)/2;
            float offY=(thumbHeight-oh*scale)/2;
            matrix.postTranslate(thumbWidth * n+offX, offY);
            // Each clip confines one frame to its own slot, and restoring removes it before the
            // next slot is drawn.
            int sc = canvas.save();
            canvas.clipRect(thumbWidth * n, 0, thumbWidth * (n + 1), thumbHeight);
            canvas.drawBitmap(cacheFrame, matrix , null);
            canvas.restoreToCount(sc);
        }
        // Puts the grabber back at frame 0 after the seeks above.
        grabber.setFrameNumber(0);
        int roundV= ScreenInfoUtil.dip2px(context,2);
        // Rounds the corners with a 2 dp radius. The source bitmap is recycled only if a different
        // bitmap came back.
        if(!ori.isRecycled()){
            resBitmap=BitmapUtil.getRoundedCornerBitmap(ori,roundV);
            if(ori!=resBitmap){
                ori.recycle();
            }
        }
        if(!cacheFrame.isRecycled()){
            cacheFrame.recycle();
        }
        BitmapIoCache.putJPG(iconFileName,resBitmap);
        if(loadListener!=null){
            loadListener.loadedFinish();
        }
    }
    public int getWidth(){
        // Full width adds 6 dp to the content width of thumbCount display slots.
        return thumbCount*showWidth+ScreenInfoUtil.dip2px(context,6);
    }
    public int getContentWidth(){
        return thumbCount*showWidth;
    }
    public int getHeight(){
        return showHeight;
    }
    public Bitmap getThumbBitmap(){
        return BitmapIoCache.getBitmap(iconFileName);
    }
    public double getLengthInTime(){
        return videoPart.getLengthInTime();
    }

    public int getFrameLength() {
        return videoPart.getFrameLength();
    }

    public VideoPart getVideoPart() {
        return videoPart;
    }
    public void release(){
        BitmapIoCache.remove(iconFileName);
    }
    @Override
    public String toString() {
        return videoPart!=null?videoPart.toString() :"part_show_handler_def";
    }

    public interface LoadListener {
        void loadedFinish();
    }
}
