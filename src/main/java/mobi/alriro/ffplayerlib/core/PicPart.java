/*
 * Holds one still picture of a project with its display length and orientation edits. The picture
 * is either a Bitmap held directly or one loaded by name from BitmapIoCache. getBitmap never
 * returns the held Bitmap itself but a new copy with rotation, then vertical flip, then horizontal
 * mirror applied. The frame count comes from the length at a fixed 20 frames per second.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import mobi.alriro.lib.io.BitmapIoCache;

public class PicPart{

    private String bmpName;
    private long lengthInTime;
    /**
     * 1000 / 20 = 50 ms per frame.
     */
    private double frameWaitTime = 1000d / 20d;
    private Bitmap bitmap;
    private float scale = 1;
    private int rotate = 0;
    private boolean mirror;
    private boolean flip;

    public PicPart(Bitmap bitmap,long length){
        this.bitmap = bitmap;
        this.lengthInTime = length;
        if(bitmap != null){
            // Aspect ratio as width over height, e.g. 1920 x 1080 gives 1.777.
            this.scale = (float)bitmap.getWidth()/bitmap.getHeight();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // A held Bitmap wins over the name. With neither, null is returned.
        if(this.bitmap==null&&bmpName!=null){
            Bitmap bmp = BitmapIoCache.getBitmap(bmpName);
            bitmap = creBmp(bmp);
        }else if(this.bitmap!=null){
            bitmap = creBmp(this.bitmap);
        }else{
            bitmap = this.bitmap;
        }
        return bitmap;
    }


    /**
     * Each createBitmap step uses filtering. If a step returns null, the untransformed input is
     * returned.
     */
    private Bitmap creBmp(Bitmap bmp){
        if(bmp!=null){
            Matrix m1 = new Matrix();
            m1.postRotate(rotate);
            Bitmap bmp1 = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),m1,true);
            if(bmp1!=null){
                Matrix m2 = new Matrix();
                if(flip){
                    m2.setScale(1, -1); //镜像翻转
                }
                Bitmap bmp2 = Bitmap.createBitmap(bmp1,0,0,bmp1.getWidth(),bmp1.getHeight(),m2,true);
                if(bmp2!=null){
                    Matrix m3 = new Matrix();
                    if(mirror){
                        m3.setScale(-1, 1); //镜像翻转
                    }
                    return Bitmap.createBitmap(bmp2,0,0,bmp2.getWidth(),bmp2.getHeight(),m3,true);
                }
            }
        }
        return bmp;
    }

    public String getBmpName() {
        return bmpName;
    }

    public void setBmpName(String bmpName,float scale) {
        this.bmpName = bmpName;
        this.scale = scale;
    }

    public long getLengthInTime() {
        return lengthInTime;
    }

    public void setLengthInTime(long lengthInTime) {
        this.lengthInTime = lengthInTime;
    }

    public int getFrameLength(){
        // E.g. 3000 ms / 50 ms = 60 frames; 3020 ms gives round(60.4) = 60.
        return (int) Math.round(lengthInTime/frameWaitTime);
    }

    public float getPicScale(){
        return scale;
    }

    public void release(){
        // Only the held Bitmap is recycled; copies returned by getBitmap are not.
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        // Only one wrap is done: 370 becomes 10 and -90 becomes 270, but 720 stays 360 and -400
        // stays -40.
        if(rotate>=360){
            rotate = rotate-360;
        }
        if(rotate<0){
            rotate = rotate+360;
        }
        this.rotate = rotate;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    @Override
    public PicPart clone() {
        // Only the name, scale and edits are copied, not a held Bitmap, so a clone of a part built
        // from a Bitmap without a name has no picture.
        PicPart picPart = new PicPart(null,lengthInTime);
        picPart.setBmpName(bmpName,scale);
        picPart.setMirror(mirror);
        picPart.setFlip(flip);
        picPart.setRotate(rotate);
        return picPart;
    }
}
