/*
 * A styled dialog with a title and two text buttons, whose texts, font and click actions are set
 * by the caller. The views are looked up in onCreate, which Dialog runs on the first create() or
 * show(). The setters must therefore be called after that, since before it the fields are null.
 * The dialog closes nothing by itself, so the click listeners decide whether to dismiss it.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;

public class HomeInsDialog extends Dialog {

    private TextView txt_exit_title;
    private TextView txt_exit_cancel;
    private TextView txt_exit_ok;

    public HomeInsDialog(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_instagram);

        txt_exit_title = (TextView) findViewById(R.id.txt_exit_title);
        txt_exit_cancel = (TextView) findViewById(R.id.txt_exit_cancel);
        txt_exit_ok = (TextView) findViewById(R.id.txt_exit_ok);
    }

    /**
     * Takes a string resource id, and the font applies to the title only.
     */
    public void setExitTitle(int resId,Typeface Textfont){
        txt_exit_title.setText(resId);
        txt_exit_title.setTypeface(Textfont);
    }

    /**
     * Each call replaces the button's text, font and listener. No dismissal is added around the
     * listener.
     */
    public void setBtnOkListener(int resId, Typeface Textfont,View.OnClickListener listener){
        txt_exit_ok.setText(resId);
        txt_exit_ok.setTypeface(Textfont);
        txt_exit_ok.setOnClickListener(listener);
    }

    public void setBtnCancelListener(int resId,Typeface Textfont, View.OnClickListener listener){
        txt_exit_cancel.setText(resId);
        txt_exit_cancel.setTypeface(Textfont);
        txt_exit_cancel.setOnClickListener(listener);
    }


}
