/*
 * Draws a soft coloured glow: a rounded rectangle inset by padding, filled with a paint blurred by
 * the same padding. Padding, corner radius and colour come from the ShadowView styleable, with 3
 * dp, 2 dp and the field's teal default as fallbacks.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.sylavo.filmmaker.imovie.maker.R;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 外层的阴影View
 */

public class ShadowView extends View {
    private Paint paint;
    private int padding, radian;
    private int shadowColor = Color.parseColor("#01d4ce");

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView(attrs);
    }


    public ShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iniView(attrs);
    }

    private void iniView(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ShadowView);
        // getDimensionPixelSize rounds and keeps at least one pixel for a non-zero size, while
        // getDimensionPixelOffset below truncates.
        padding = typedArray.getDimensionPixelSize(R.styleable.ShadowView_shadowPadding
                , (int) ScreenInfoUtil.dip2px(getContext(), 3));//阴影宽度默认3dp
        radian = typedArray.getDimensionPixelOffset(R.styleable.ShadowView_shadowRadian
                , (int) ScreenInfoUtil.dip2px(getContext(), 2));//圆角弧度
        shadowColor = typedArray.getColor(R.styleable.ShadowView_shadowColor, shadowColor);
        // The TypedArray is returned to the pool once the values have been copied into fields.
        typedArray.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Blur radius equals the inset, so the blur fades out within the margin left around the
        // rectangle instead of being clipped at the view edge.
        paint.setMaskFilter(new BlurMaskFilter(padding, BlurMaskFilter.Blur.NORMAL));
        paint.setColor(shadowColor);

        // BlurMaskFilter is not supported by hardware-accelerated drawing, so this view renders on
        // a software layer.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built from the current size at each draw, so the glow follows size changes without extra
        // bookkeeping.
        RectF rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        canvas.drawRoundRect(rect, radian, radian, paint);
    }
}
