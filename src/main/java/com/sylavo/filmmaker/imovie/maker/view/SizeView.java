/*
 * Previews an image at a chosen aspect ratio over a background, and renders the same layout to a
 * bitmap. The GPUImageView draws the background, and topImage shows the image on top of it. The
 * background is either the image itself, run through a no-op filter and then a Gaussian blur
 * group, or a resource bitmap run through the no-op filter alone. setBgScale sizes both views, and
 * changeScale sets a scale transform on the shared no-op filter so the background covers the area.
 * getResult repeats the layout off screen at SysConfig.getImageQuality() width; when blur is asked
 * for, getBlurBackground supplies a small blurred copy.
 */
package com.sylavo.filmmaker.imovie.maker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.activity.SysConfig;
import com.sylavo.filmmaker.imovie.maker.resources.BgImageManager;

import mobi.alriro.ffplayerlib.resource.BackgroundRes;
import mobi.alriro.ffplayerlib.resource.BlurBackgroundRes;
import mobi.alriro.lib.bitmap.BitmapCrop;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.filter.cpu.normal.FastBlurFilter;
import mobi.alriro.lib.filter.gpu.GPUImageView;
import mobi.alriro.lib.filter.gpu.advance.GPUImageGaussianBlurFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.normal.GPUImageNoFilter;

public class SizeView extends FrameLayout {
    private GPUImageView gpuImageView;
    private GPUImageGaussianBlurFilter blurFilter;
    private GPUImageNoFilter noFilter;
    private Handler handler = new Handler();
    /**
     * Bitmap of the last non-blur background resource; getResult draws it when blur is off.
     */
    private Bitmap bgResBitmap;
    /**
     * Width over height of the display area, set by setBgScale; getResult also uses it to derive
     * the output height.
     */
    private float bgScale;
    /**
     * Runs noFilter before blurFilter, so the transform from changeScale also applies in blur
     * mode.
     */
    private GPUImageFilterGroup groupFilter;
    private BackgroundRes backgroundRes;
    private Bitmap imageBitmap;
    private float bgWidth = 0, bgHeight = 0;
    private ImageView topImage;


    private float imageScale;

    public SizeView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public SizeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_size, this, true);
        gpuImageView = (GPUImageView) findViewById(R.id.gpu_image_view);
        blurFilter = new GPUImageGaussianBlurFilter(6.0f);

        noFilter = new GPUImageNoFilter();
        groupFilter = new GPUImageFilterGroup();
        groupFilter.addFilter(noFilter);
        groupFilter.addFilter(blurFilter);

        gpuImageView.setFilter(groupFilter);
        topImage = (ImageView) findViewById(R.id.top_image);
    }


    public void setImageBitmap(Bitmap imageBitmap,boolean isChangeScale) {
        this.imageBitmap = imageBitmap;
        topImage.setImageBitmap(imageBitmap);
        // With isChangeScale the view resets to the resource at index 0 of BgImageManager, a 1:1
        // aspect and the blur group. The image is put on the GPU view after 100 ms, and setBgScale
        // posts its own delayed load as well.
        if(isChangeScale){
            backgroundRes = (BackgroundRes) BgImageManager.getInstance(getContext()).getRes(0);
            imageScale = 1.0f;
            gpuImageView.setFilter(groupFilter);
            setBgScale(imageScale);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gpuImageView.setImage(SizeView.this.imageBitmap);
                }
            }, 100);
        }

    }


    public void setBgScale(float scale) {
        bgScale = scale;
        // Example: a 1080x1920 view (ratio 0.5625) with scale 1 is narrower than the target, so
        // the width stays 1080 and the height becomes 1080/1 = 1080.
        float viewScale = (float) getWidth() / getHeight();
        if (viewScale > scale) {
            bgHeight = getHeight();
            bgWidth = getHeight() * bgScale;
        } else if (viewScale < scale) {
            bgWidth = getWidth();
            bgHeight = getWidth() / bgScale;
        } else {
            bgWidth = getWidth();
            bgHeight = getHeight();
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
        lp.width = Math.round(bgWidth);
        lp.height = Math.round(bgHeight);
        gpuImageView.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) topImage.getLayoutParams();
        lp2.width = Math.round(bgWidth);
        lp2.height = Math.round(bgHeight);
        topImage.setLayoutParams(lp2);

        // After 100 ms the background is reloaded for the new size: the image itself when the
        // background is a BlurBackgroundRes, otherwise bgResBitmap. Nothing is loaded if the
        // chosen bitmap is null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (backgroundRes instanceof BlurBackgroundRes) {
                    if(imageBitmap != null) {
                        gpuImageView.mGPUImage.deleteImage();
                        gpuImageView.setImage(imageBitmap);
                        changeScale(imageBitmap);
                    }
                } else {
                    if(bgResBitmap != null) {
                        gpuImageView.mGPUImage.deleteImage();
                        gpuImageView.setImage(bgResBitmap);
                        changeScale(bgResBitmap);
                    }
                }
            }
        }, 100);
    }


    public void changeBackground(BackgroundRes res) {
        this.backgroundRes = res;
        // A blur resource only records res; the blurred image comes from setBlurBgGPUImage or the
        // next setBgScale. Any other resource loads its bitmap now and shows it after 100 ms
        // through noFilter alone, so without blur.
        if (!(res instanceof BlurBackgroundRes)) {
            bgResBitmap = res.getLocalImageBitmap();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bgResBitmap != null) {
                        gpuImageView.mGPUImage.deleteImage();
                        gpuImageView.setImage(bgResBitmap);
                        gpuImageView.setFilter(noFilter);
                        changeScale(bgResBitmap);
                    }
                }
            }, 100);
        }
    }

    public void setBlurBgGPUImage() {
        // Unlike the other loads, this one runs at once rather than after a delay, and it does
        // nothing when no image has been set.
        if(imageBitmap != null) {
            backgroundRes = (BackgroundRes) BgImageManager.getInstance(getContext()).getRes(0);
            gpuImageView.mGPUImage.deleteImage();
            gpuImageView.setImage(imageBitmap);
            gpuImageView.setFilter(groupFilter);
            changeScale(imageBitmap);
        }

    }

    private void changeScale(Bitmap bmp) {
        float[] mTransform = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        // The identity is set first; scaleM then multiplies the same array in place, and the
        // result is set again.
        noFilter.setTransform(mTransform);
        float imgScale = (float) bmp.getWidth() / bmp.getHeight();
        float scaleW,scaleH;
        // Scales so the bitmap covers the area, using the sizes from the last setBgScale. For a
        // 1000x1000 area (bgScale 1) and a 2000x1000 bitmap (ratio 2), fitting its width gives
        // curH 500, so both scales are 1000/500 = 2; a ratio equal to bgScale gives about 1.
        if(bgScale < imgScale){
            float curH = bmp.getHeight()*(bgWidth/bmp.getWidth());
            scaleH = bgHeight/curH;
            scaleW = scaleH;
        }else {
            float curW = bmp.getWidth()*(bgHeight/bmp.getHeight());
            scaleW = bgWidth/curW;
            scaleH = scaleW;
        }
        Matrix.scaleM(mTransform, 0, scaleW, scaleH, 1);
        noFilter.setTransform(mTransform);
    }


    public void release() {
        // Recycles both bitmaps, including the one passed to setImageBitmap, so that bitmap can't
        // be drawn afterwards.
        if (bgResBitmap != null && !bgResBitmap.isRecycled()) {
            bgResBitmap.recycle();
        }
        bgResBitmap = null;
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
        }
        imageBitmap = null;
    }

    public Bitmap getResult(Bitmap imageBitmap,boolean isBlur) {
        float imageScale = 1;
        int oh;
        int ow;
        Bitmap bgBitmap;
        // The parameter imageBitmap, not the field, is drawn on top. With blur off, bgResBitmap is
        // used; it may be null, which leaves the new ARGB_8888 bitmap transparent behind the
        // image.
        if(isBlur){
             bgBitmap = (getBlurBackground(0.5f,imageBitmap));
        } else{
            bgBitmap = bgResBitmap;
        }

        float bgImgScale = 1;
        if(imageBitmap!=null)imageScale = (float)imageBitmap.getWidth()/imageBitmap.getHeight();
        if(bgBitmap!=null)bgImgScale = (float)bgBitmap.getWidth()/bgBitmap.getHeight();
        int outSize = SysConfig.getImageQuality();

        // The width is the quality value and the height follows bgScale: 1080 at 0.8 gives 1350.
        oh = Math.round(outSize/bgScale);
        ow = outSize;

        Bitmap bitmap = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            int tempL = 0;
            int tempR = bgBitmap.getWidth();
            int tempT = 0;
            int tempB = bgBitmap.getHeight();
            // The background is center-cropped to the output ratio. For a 200x200 blur (ratio 1)
            // and a 1080x1350 output, 1 is not below 0.8, so tempW = 1080*200/1350 = 160 and
            // columns 20 to 180 are used.
            if(bgImgScale<bgScale){
                float tempH =oh*((float) bgBitmap.getWidth()/ow);
                tempT = (int) (bgBitmap.getHeight()-tempH)/2;
                tempB = tempT + (int)tempH;
            }else{
                float tempW =ow*((float) bgBitmap.getHeight()/oh);
                tempL = (int) (bgBitmap.getWidth()-tempW)/2;
                tempR = tempL + (int)tempW;
            }
            canvas.drawBitmap(bgBitmap,new Rect(tempL, tempT, tempR, tempB),new RectF(0,0,ow,oh),null);

        }

        float sizeW,sizeH;
        // The image is fitted inside and centered: a 3000x2000 image (ratio 1.5) in 1080x1350 is
        // wider than the output, so it is drawn 1080x720, starting 315 down.
        if(bgScale>imageScale){
            sizeH = oh;
            sizeW = oh * imageScale;
        }else if (bgScale<imageScale){
            sizeW = ow;
            sizeH = ow / imageScale;
        }else{
            sizeW = ow;
            sizeH = oh;
        }


        if (imageBitmap != null) {
            float tempL = (ow-sizeW)/2f;
            float tempT = (oh-sizeH)/2f;
            float tempR = sizeW + tempL;
            float tempB = sizeH + tempT;
            canvas.drawBitmap(imageBitmap, new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight())
                    , new RectF(tempL, tempT, tempR, tempB),null);
        }
        return bitmap;
    }


    private final static int BLURSIZE = 200;
    private final static int BLUR_DEFAULT_RADIUS = 55;

    public Bitmap getBlurBackground(float round, Bitmap imgBmp) {
        Bitmap srcbit = null;
        try {
            // The image is center-cropped and scaled to 200x200 before blurring, so the blur works
            // on a small copy. An OutOfMemoryError here leaves srcbit null, and null is returned.
            srcbit = BitmapCrop.cropCenterScaleBitmap(imgBmp, BLURSIZE, BLURSIZE);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (round != 0.0f && srcbit != null) {
            // round scales the radius: 0.5, as getResult passes, gives 27; a round of 0 skips the
            // blur.
            int radius = (int) (BLUR_DEFAULT_RADIUS * round);
            try {
                srcbit = FastBlurFilter.blur(srcbit, radius, true);
            } catch (Exception e) {
                // If blurring throws, the unblurred crop goes to BitmapUtil.sampeMinZoomFromBitmap
                // with half its width, and that is tried once more if it fails.
                try {
                    srcbit = BitmapUtil.sampeMinZoomFromBitmap(srcbit, srcbit.getWidth() / 2);
                } catch (Exception e1) {
                    try {
                        srcbit = BitmapUtil.sampeMinZoomFromBitmap(srcbit, srcbit.getWidth() / 2);
                    } catch (Exception e11) {
                        e11.printStackTrace();
                    }
                }

            }
        }
        if (srcbit != null && !srcbit.isRecycled()) {
            final Canvas canvas = new Canvas(srcbit);
            // A white wash at alpha 51 of 255, i.e. 20% opacity, is painted over the result.
            canvas.drawColor(Color.argb(51, 255, 255, 255));
        }
        return srcbit;
    }
}
