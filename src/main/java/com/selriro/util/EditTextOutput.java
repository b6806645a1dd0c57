/*
 * An editable text field that re-detects web, email and phone links after every change. The links
 * are not clickable, so taps keep editing the text. It also offers a paste that inserts the
 * clipboard's plain text at the cursor.
 */
package com.selriro.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.util.Linkify;
import android.util.AttributeSet;

/**
 * Adds linkify
 */

public class EditTextOutput extends AppCompatEditText {

    public EditTextOutput(Context context) {
        super(context);
        init();
    }

    public EditTextOutput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextOutput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private TextWatcherAdapter watcher;

    private void init() {
        //Linkify
        setLinksClickable(false);
        // The mask covers text that is set later. The watcher below relinks text the user types.
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        // Runs after each edit, including the setText in pasteFromClipboard, so newly entered
        // addresses get link spans.
        watcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
        };

        addTextChangedListener(watcher);
    }

    /**
     * Returns "" when there is no plain-text clip or when any call throws, so a paste then leaves
     * the text as it is. Only the first clip item is read.
     */
    private String readClipboard() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()) {
                ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null && clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return String.valueOf(clipData.getItemAt(0).getText());
                }

            }
        }catch (Exception ex){

        }
        return "";
    }

    public void pasteFromClipboard(){

        String text = this.getText().toString();

        String clip = readClipboard();


        int offset = getSelectionStart();
        // Rebuilds the text around the cursor. For example, "abcd" with the cursor at 2 and clip
        // "XY" becomes "abXYcd".
        this.setText(text.substring(0,offset)+clip+text.substring(offset));
        // Puts the cursor just after the pasted text, at 4 in that example.
        this.setSelection(offset+clip.length());

    }
}
