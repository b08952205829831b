/*
 * A view that fills itself with a single colour, black by default. initLayout sizes it and needs
 * existing layout params.
 */
package mobi.alriro.ffplayerlib.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ColorBgView extends View {

    private int color = Color.BLACK;

    public ColorBgView(Context context, @Nullable AttributeSet attrs) {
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
    }

    /**
     * Does not invalidate, so the new colour appears only on the next draw.
     */
    public void setColor(int color){
        this.color = color;
    }
}
