/*
 * Sends events to Firebase Analytics through a lazily created singleton. It logs either a numeric
 * value or a described event tagged with the app's version code. Failures are printed and
 * swallowed, both in construction and in logging, so callers never see an exception from this
 * class.
 */
package com.selriro.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    private FirebaseAnalytics mFirebaseAnalytics;
    private static AnalyticsLogger instance;
    private int versionCode;

    public AnalyticsLogger(Context ctx) {
        // If this throws, the analytics field stays null or versionCode stays 0. Each later log
        // call then fails inside its own try block and only prints the error.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            versionCode = ProStatus.getVersionCode(ctx);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only the context from the first call is used. Contexts passed later are ignored.
     */
    public static AnalyticsLogger getInstance(Context ctx) {
        if (instance == null) {
            instance = new AnalyticsLogger(ctx);
        }

        return instance;
    }

    public void logValue(String key, long value) {
        try {

            Bundle bundle = new Bundle();
            bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
            mFirebaseAnalytics.logEvent(key, bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void logEvent(String eventId, String description) {
        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, description);
            params.putLong("version_code", versionCode);
            mFirebaseAnalytics.logEvent(eventId, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
