/*
 * A read-only, selectable text field with clickable web, email and phone links. Taps on links are
 * handled by ClickableMovementMethod.
 */
package com.selriro.util;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.util.Linkify;
import android.util.AttributeSet;

public class EditTextInput extends AppCompatEditText {

    public EditTextInput(Context context) {
        super(context);
        init();
    }

    public EditTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        //No editing from the keyboard
        setKeyListener(null);
        // The field stays selectable for copying even though keyboard input is disabled.
        setTextIsSelectable(true);

        setLinksClickable(true);
        // The mask links text that is set later. The addLinks call handles text already present
        // when the view is built.
        setAutoLinkMask(Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS );
        // Without this movement method, taps would not reach the link spans.
        setMovementMethod(ClickableMovementMethod.obtainInstance());
        Linkify.addLinks(this, Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS);
    }
}
