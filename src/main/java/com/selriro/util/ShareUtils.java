/*
 * Hands outgoing actions to other apps. Plain text goes out through the system chooser, and an
 * email draft is opened with a subject for one address. Store pages for an app or a developer try
 * the store app's URI first, then the web page.
 */
package com.selriro.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils {

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title lets the chooser use its default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void sendEmail(Activity activity, String address, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(intent);
    }

    public static void openPlayStore(Context context, String id) {
        openStore(context, "market://details?id=" + id, "https://play.google.com/store/apps/details?id=" + id);
    }

    public static void showDeveloperApps(Context context, String developer) {
        openStore(context, "market://search?q=pub:" + developer, "https://play.google.com/store/search?q=pub:" + developer);
    }

    /**
     * Opens the store app, or the store's web page where no store app answers. Callers may pass
     * a context that is not an activity, so it starts a new task.
     */
    private static void openStore(Context context, String storeUri, String webUri) {
        try {
            // The new-task flag is set on both attempts because both start from the same, possibly
            // non-activity, context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
