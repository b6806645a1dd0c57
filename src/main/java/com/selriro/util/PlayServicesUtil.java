/*
 * Checks whether Google Play Services is available on the device. checkAndPrompt also shows the
 * platform's fix-it dialog when the problem can be resolved by the user.
 */
package com.selriro.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtil {

    public static boolean isAvailable(Context context) {
        return getAvailabilityCode(context) == ConnectionResult.SUCCESS;
    }


    /**
     * Returns false right away without waiting for the dialog. Closing the dialog finishes the
     * activity, so the user returns to a fresh launch.
     */
    public static boolean checkAndPrompt(Context context, final Activity activity, int requestCode) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int code = getAvailabilityCode(context);
        if (!isAvailable(context)) {
            if (availability.isUserResolvableError(code)) {
                Dialog dialog = availability.getErrorDialog(activity, code, requestCode);

                if (dialog != null) {
                    dialog.show();
                    // The listener is attached after show, which works because dismissal only
                    // happens later.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                }
            }

            // Unresolvable errors also return false, but no dialog is shown.
            return false;

        }
        return true;
    }

    public static int getAvailabilityCode(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        return availability.isGooglePlayServicesAvailable(context);

    }
}
