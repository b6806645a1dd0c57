/*
 * A movement method that lets tapped clickable spans react while arrow-key and selection handling
 * stays with ArrowKeyMovementMethod. On touch down it selects the span's text, and on touch up it
 * calls the span's onClick.
 */
package com.selriro.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets clickable spans react to taps while keeping arrow-key movement.
 */
public class ClickableMovementMethod extends ArrowKeyMovementMethod {

    /**
     * One shared instance is enough because the method keeps no per-view state.
     */
    private static ClickableMovementMethod instance;

    public static MovementMethod obtainInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();

        // Other touch actions, and taps that miss a span, go straight to the superclass.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. For example, a touch at x 120 with
            // left padding 16 and scrollX 0 maps to layout x 104.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans covering the character at off. Only the first
            // span found is used.
            ClickableSpan[] spanArray = spannable.getSpans(off, off, ClickableSpan.class);

            if (spanArray.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    spanArray[0].onClick(textView);
                } else if (action == MotionEvent.ACTION_DOWN) {

                    Selection.setSelection(spannable, spannable.getSpanStart(spanArray[0]), spannable.getSpanEnd(spanArray[0]));
                }
            }
        }

        // The superclass still receives every event, so cursor and selection handling keeps
        // working.
        return super.onTouchEvent(textView, spannable, event);
    }
}
