/*
 * Keeps settings and counters in the private SharedPreferences file "settings", behind one
 * instance for the whole process. Each getter reads with its own default, so a key that was never
 * written reads as that default. Each setter writes through apply, which updates memory at once
 * and writes to disk later. Install time, launch count and the rate-dialog flag record usage; last
 * ad time and ad type record ad state; the remaining getters are mirroring options.
 */
package com.selriro.activities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on SharedPreferences. The settings that no screen changes keep their
 * defaults.
 */
public class Preferences {

    /**
     * One minute in milliseconds; the L suffix makes the product a long.
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * 86,400,000 ms. Elapsed times are divided by this with truncation, so 47 hours since install
     * counts as 1 day.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    /**
     * Created on the first getInstance call and kept for the life of the process. The tests null
     * it by reflection to act as a new process.
     */
    private static Preferences instance;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Preferences getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's, so the singleton never keeps
            // an activity alive.
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores the install time on the first call only.
     */
    public void initInstallDate() {
        if (!prefs.contains("install_date")) {
            prefs.edit().putLong("install_date", System.currentTimeMillis()).apply();
        }
    }

    public long getDaysSinceInstall() {
        // Before initInstallDate has run, the default is the current time, so the result is 0
        // days.
        return (System.currentTimeMillis() - prefs.getLong("install_date", System.currentTimeMillis())) / DAY;
    }

    public void incrementLaunchCount() {
        // No stored count reads as 0, so the first call stores 1.
        prefs.edit().putInt("launch_count", getLaunchCount() + 1).apply();
    }

    public int getLaunchCount() {
        return prefs.getInt("launch_count", 0);
    }

    public boolean isRateDialogShown() {
        return prefs.getBoolean("rate_dialog_shown", false);
    }

    public void setRateDialogShown() {
        prefs.edit().putBoolean("rate_dialog_shown", true).apply();
    }

    public void clearRateDialogShown() {
        prefs.edit().putBoolean("rate_dialog_shown", false).apply();
    }

    public boolean isFirstStart() {
        return prefs.getBoolean("first_start", true);
    }

    public void markFirstStartDone() {
        prefs.edit().putBoolean("first_start", false).apply();
    }

    /**
     * -1 when no version is stored yet.
     */
    public int getLastVersion() {
        return prefs.getInt("last_version", -1);
    }

    public void setLastVersion(int versionCode) {
        prefs.edit().putInt("last_version", versionCode).apply();
    }

    /**
     * "inter" for interstitial ads; any other type means banner ads, the default.
     */
    public void setAdType(String adType) {
        prefs.edit().putString("ad_type", adType).apply();
    }

    public boolean isInterstitialAdEnabled() {
        // A missing key reads as "banner", so interstitials stay off until setAdType("inter"). The
        // comparison is exact and case-sensitive.
        return "inter".equals(prefs.getString("ad_type", "banner"));
    }

    public boolean isBannerAdEnabled() {
        return !isInterstitialAdEnabled();
    }

    public long getMinutesSinceLastAd() {
        // With no ad time stored, the default 0 makes this the minutes since the epoch, a very
        // large number.
        return (System.currentTimeMillis() - prefs.getLong("last_ad_time", 0)) / MINUTE;
    }

    public void updateLastAdTime() {
        prefs.edit().putLong("last_ad_time", System.currentTimeMillis()).apply();
    }

    public boolean isAutoMirroring() {
        return prefs.getBoolean("auto_mirroring", true);
    }

    public boolean isMinimizingEnabled() {
        return prefs.getBoolean("minimizing", false);
    }

    public boolean isAutoStopEnabled() {
        return prefs.getBoolean("auto_stop", true);
    }

    /**
     * The mirror server's port on this machine.
     */
    public int getPort() {
        return prefs.getInt("port", 8080);
    }

    public int getQualityLevel() {
        return prefs.getInt("quality_level", 1);
    }

    public boolean isColorEnabled() {
        return prefs.getBoolean("color", true);
    }
}
