/*
 * A text view that interprets its initial text, for example from the layout, as HTML once during
 * construction.
 */
package com.selriro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

public class HTMLTextView extends AppCompatTextView {


    public HTMLTextView(Context context) {
        super(context);
        init();
    }

    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTMLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Only the text present when the constructor runs is converted. Later setText calls show
        // their text as given.
        String unFormatted = getText().toString();
        // Before Android N the single-argument fromHtml is used. From N on, the flagged overload
        // with legacy mode keeps the same block spacing.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
            setText(Html.fromHtml(unFormatted));
        }else{
            setText(Html.fromHtml(unFormatted, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
