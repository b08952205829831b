/*
 * Dialog that, for MYCOLLAGE_TYPE, restyles its layout with a pink background, two logos, a
 * store-style open button and explanatory text. The open button hands a package and activity name
 * to OtherApp.openIntentOrInMarket, then closes the dialog. Cancel only closes it.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;

import mobi.alriro.lib.otherapp.OtherApp;

public class RecommendDialog extends Dialog {
    private int type;
    public static final int MYCOLLAGE_TYPE = 1;

    public RecommendDialog(Context context, int type) {
        super(context, R.style.dialog);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recommend);
        Button open = findViewById(R.id.btn_open);
        Button cancel = findViewById(R.id.btn_cancel);
        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable to clear the cancel button's background.
        if (Build.VERSION.SDK_INT >= 16) {
            cancel.setBackground(null);
        } else {
            cancel.setBackgroundDrawable(null);
        }
        TextView text = findViewById(R.id.text);
        // Only this type restyles the layout and gives the open button a click listener; any other
        // type shows the layout as inflated.
        if (type == MYCOLLAGE_TYPE) {
            (findViewById(R.id.root_layout)).setBackgroundColor(Color.parseColor("#FF3696"));
            ((ImageView) findViewById(R.id.logo_1)).setImageResource(R.mipmap.img_mycollage_logo);
            ((ImageView) findViewById(R.id.logo_2)).setImageResource(R.mipmap.img_google_play);
            open.setBackgroundResource(R.drawable.btn_mycollage_google_play);
            cancel.setTextColor(Color.parseColor("#FF3696"));
            text.setText("If you want to use Collage Pro\nneed go to Google play to download");
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OtherApp.openIntentOrInMarket(getContext(), "mobi.alriro.mycollage", "mobi.alriro.mycollage.activity.HomeActivity");
                    // Dismissing after the call closes the dialog whether or not the other app
                    // could be opened.
                    dismiss();
                }
            });
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
