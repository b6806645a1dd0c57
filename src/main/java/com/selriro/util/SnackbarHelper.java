/*
 * Shows snackbars built from a string resource with a limit on the message's line count. It offers
 * three forms: indefinite with an OK button, indefinite with a caller-supplied action, or
 * long-lived with no action.
 */
package com.selriro.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.selriro.R;

public class SnackbarHelper {
    public static void showOkSnackbar(View view, int messageId, int line) {
        // An indefinite snackbar stays on screen until OK is pressed or something else dismisses
        // it.
        final Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        // Get snackbar's text view
        TextView snackbarView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        // Set text view max lines
        snackbarView.setMaxLines(line);
        // The line limit is set before show, so the first layout already uses it.
        snackbar.show();
    }

    public static void showSnackbarWithAction(View view, int messageId, int line, String actionText, View.OnClickListener onClickListener) {
        final Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE);

        // Snackbar dismisses itself after the action is clicked, so the listener does not need to
        // dismiss it.
        snackbar.setAction(actionText, onClickListener);

        // Get snackbar's text view
        TextView snackbarView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        // Set text view max lines
        snackbarView.setMaxLines(line);
        snackbar.show();
    }

    public static void showSnackbar(View view, int messageId, int line) {
        // Uses LENGTH_LONG with no action, so the snackbar hides on its own.
        final Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);

        // Get snackbar's text view
        TextView snackbarView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        // Set text view max lines
        snackbarView.setMaxLines(line);
        snackbar.show();
    }
}
