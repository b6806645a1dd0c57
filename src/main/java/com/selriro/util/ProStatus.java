/*
 * Keeps the Pro flag only in a static field, so every new process starts as free until setPro is
 * called. getVersionCode reads the installed package's versionCode and gives 0 if the lookup
 * fails.
 */
package com.selriro.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Free or Pro, as the billing result says. Free until then.
 */
public class ProStatus {

    private static boolean pro;

    public static void setPro() {
        pro = true;
    }

    public static void setFree() {
        pro = false;
    }

    public static boolean isProVersion() {
        return pro;
    }

    public static boolean isFreeVersion() {
        return !pro;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
