/*
 * Shows an in-layout dialog card that holds an editable tag text and a copy button, revealed and
 * hidden by a circular clip animation. Construction inflates the layout, fills the text field from
 * defaultTag, sizes the card from the screen width, and posts startAnimation to run 100 ms later.
 * endAnimation shrinks the clip and then hides the card. getTag returns whatever text the user has
 * left in the field.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.view.layout.ZoomCircleLayout;

public class TagDialog extends FrameLayout {

    /**
     * Public and static, so a change affects every dialog created afterwards; it is read only at
     * construction.
     */
    public static String defaultTag = "@demoreel\n@clipstudio #demoreel #funimate \n#musically #videooftheday\n#video #love #bestoftheday\n#happiness #cool #family\n#like4like #followme";
    private EditText content;
    private FrameLayout btnCopy;
    private ZoomCircleLayout dialogContent;

    public TagDialog(@NonNull Context context) {
        this(context, null);

    }

    public TagDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagDialog(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {

        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.layout_tag_dialog, this, true);

        TextView title = (TextView) findViewById(R.id.txt_dialog_title);
        content = (EditText) findViewById(R.id.txt_dialog_content);
        content.setText(defaultTag);
        // Places the cursor after the last character of the prefilled text.
        content.setSelection(defaultTag.length());
        TextView copy = (TextView) findViewById(R.id.txt_dialog_copy);
        dialogContent = (ZoomCircleLayout) findViewById(R.id.content);
        btnCopy = (FrameLayout) findViewById(R.id.btn_dialog_copy);

        title.setTypeface(RightVideoApplication.TextFont);
        content.setTypeface(RightVideoApplication.TextFont);
        copy.setTypeface(RightVideoApplication.TextFont);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogContent.getLayoutParams();
        // The card is 0.806 of the screen wide, and its height is 1.1034 times that width: a 1080
        // px screen gives a card of 870 by 959 px.
        layoutParams.width = (int) (ScreenInfoUtil.screenWidth(getContext()) * 0.806f);
        layoutParams.height = (int) (layoutParams.width * 1.1034f);
        dialogContent.setLayoutParams(layoutParams);
        dialogContent.setClipOutLines(true);
        // Setting even a null listener makes the card clickable, so taps inside it are consumed
        // and do not reach the root's listener.
        dialogContent.setOnClickListener(null);
        // The clip centre is half the card's width and half its height, recomputed from the same
        // ratios.
        dialogContent.setClipCenter((int) (ScreenInfoUtil.screenWidth(getContext()) * 0.806f) / 2, (int) (ScreenInfoUtil.screenWidth(getContext()) * 0.806f * 1.1034f) / 2);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        }, 100);
    }

    /**
     * One listener serves this view, the root layout and the copy button, so it has to tell them
     * apart by the clicked view.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        findViewById(R.id.root_dialog).setOnClickListener(l);
        btnCopy.setOnClickListener(l);
    }

    /**
     * Overrides View.getTag with a String result, so callers get the edited text rather than any
     * tag stored with setTag.
     */
    public String getTag() {
        return content.getText().toString();
    }

    private void startAnimation() {
        dialogContent.setVisibility(VISIBLE);
        // The radius grows from 0 to 1.2 screen widths over getDelay() ms. On a 1080 px screen
        // that is 0 to 1296 px, well past the card's half diagonal of about 648 px, so the whole
        // card shows before the end.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) (ScreenInfoUtil.screenWidth(getContext()) * 1.2f));
        valueAnimator.setDuration(getDelay());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                dialogContent.setClipRadius(value);
            }
        });
        valueAnimator.setTarget(dialogContent);
        valueAnimator.start();
    }

    /**
     * Reverses the reveal: the radius falls from 1.2 screen widths to 0. The card becomes
     * INVISIBLE only when the animator ends, so it stays visible for the full 500 ms shrink.
     */
    public void endAnimation() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt((int) (ScreenInfoUtil.screenWidth(getContext()) * 1.2f), 0);
        valueAnimator.setDuration(getDelay());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                dialogContent.setClipRadius(value);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dialogContent.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setTarget(dialogContent);
        valueAnimator.start();
    }

    /**
     * Duration in milliseconds, shared by the reveal and the hide animations.
     */
    public int getDelay() {
        return 500;
    }
}
