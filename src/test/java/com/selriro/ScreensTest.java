/*
 * Drives MainActivity under Robolectric and checks what the app does around the main screen: the
 * one-time intro, the rate prompt, the scan flow's network check and result handling, navigation
 * from the drawer and the main items, and the pro state after a purchase. Each test writes
 * preferences through host.settings() before its first launch, so the activity reads that state
 * when it is created. Later launches go through launchAgain, which builds MainActivity with
 * Robolectric directly, so values that earlier launches stored in the same test carry over to it.
 */
package com.selriro;

import static com.selriro.AppHost.idle;
import static com.selriro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.selriro.activities.AboutActivity;
import com.selriro.activities.BrowserHelpActivity;
import com.selriro.activities.HelpActivity;
import com.selriro.activities.intro.IntroActivity;
import com.selriro.barcode.BarcodeCaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens, settings and purchase around the main screen, run from the start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit builds a new test instance for every test method, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs after every test, including one that failed an assertion, so the host is always
     * stopped.
     */
    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * activity's launch logic has already run when it is returned.
     */
    private MainActivity launchAgain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Takes the next recorded start and names it by its target class or, for an implicit intent,
     * as action and data, such as "android.intent.action.VIEW" followed by the URI. If nothing was
     * started, intent is null and this throws NullPointerException, which fails the calling test.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void introShownOnceOnFirstStart() throws Exception {
        MainActivity activity = host.launch().get();
        // The start may be recorded after setup returns, so the test polls with waitFor instead of
        // asserting at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(14001, intro.requestCode);
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        // Robolectric records started activities but does not run them, so the intro is built on
        // its own and its done button must set RESULT_OK.
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        introActivity.findViewById(R.id.intro_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());
        // receiveResult finds the request code recorded for intro.intent and passes it with
        // RESULT_OK to MainActivity, as though the intro had returned.
        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, null);
        // Clears the recorded starts so that only starts made after the relaunch are left to
        // inspect.
        shadowOf(activity).clearNextStartedActivities();

        MainActivity next = launchAgain();
        // The test expects nothing to happen, so there is no condition to poll; the fixed pause
        // gives a delayed start time to appear.
        Thread.sleep(300);
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void rateDialogAfterFiveLaunchesAndFiveDays() throws Exception {
        // Counter 4 makes this launch the fifth, since one launch leaves launch_count at 1 (see
        // StartTest), and the install is dated five days back; no dialog is expected yet.
        host.settings().edit().putInt("launch_count", 4)
                .putLong("install_date", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L).apply();
        host.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the date is rewritten; the stored count keeps rising, so this launch is the sixth
        // with a six-day-old install and must show the dialog.
        host.settings().edit().putLong("install_date", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L).apply();
        launchAgain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must not end the prompts: the launch below still shows the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // reset() drops the dialog recorded so far, so getLatestAlertDialog reports only a dialog
        // shown by the next launch.
        ShadowAlertDialog.reset();
        MainActivity activity = launchAgain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.selriro", store.getDataString());

        // After the positive choice the prompt must not return, even though count and age still
        // qualify.
        ShadowAlertDialog.reset();
        launchAgain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scanNeedsNetworkAndVisionResultsAreApplied() throws Exception {
        // Set before launch so the activity skips its first-start path and starts no intro.
        host.settings().edit().putBoolean("first_start", false).apply();
        MainActivity activity = host.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline: the scan item must show not_online
        // and must start nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.description_scan).performClick();
        assertEquals(activity.getString(R.string.not_online), AppHost.snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Calls onActivityResult directly with what the scanner would return; an ERROR status is
        // reported as a missing camera permission in a toast.
        activity.onActivityResult(9001, CommonStatusCodes.ERROR, null);
        assertEquals("No camera permission.", ShadowToast.getTextOfLatestToast());
        Barcode barcode = new Barcode();
        barcode.rawValue = "no code";
        // A SUCCESS result whose barcode text the app does not accept gives the invalid-code
        // snackbar.
        activity.onActivityResult(9001, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        assertEquals("QR Code invalid. Please try again.", AppHost.snackbar(activity));
    }

    @Test
    public void visionScannerEndsWithErrorWhenCameraRefused() {
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        // Denies the camera (-1 is PackageManager.PERMISSION_DENIED); the activity must finish
        // with ERROR, the status that MainActivity shows as the no-permission toast.
        capture.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(capture.isFinishing());
        assertEquals(CommonStatusCodes.ERROR, shadowOf(capture).getResultCode());
    }

    @Test
    public void drawerAndMainItemsOpenTheirTargets() throws Exception {
        host.settings().edit().putBoolean("first_start", false).apply();
        MainActivity activity = host.launch().get();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap would; each started() call
        // takes exactly one start, so the checks must follow the order of the actions.
        navigation.getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertEquals(HelpActivity.class.getName(), started(activity));
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), started(activity));
        navigation.getMenu().performIdentifierAction(R.id.nav_send, 0);
        assertEquals("android.intent.action.SENDTO mailto:feedback@developer.example", started(activity));
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // Share starts a chooser, and the chooser carries the real share intent as EXTRA_INTENT,
        // so the text is read from that inner intent.
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.shareing_text), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.description_browser).performClick();
        assertEquals(BrowserHelpActivity.class.getName(), started(activity));
        activity.findViewById(R.id.description_help).performClick();
        assertEquals(HelpActivity.class.getName(), started(activity));
        activity.findViewById(R.id.description_apps).performClick();
        assertEquals("android.intent.action.VIEW market://search?q=pub:Example+Developer", started(activity));

        // The About start above was only recorded, so the screen is built here to check its
        // version text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Text Mirror, version 1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void ownedPurchaseMakesProAndFailedPurchaseSaysSo() throws Exception {
        host.settings().edit().putBoolean("first_start", false).apply();
        MainActivity free = host.launch().get();
        // host.billing answers a buy request with no buy intent, so the upgrade item can only fail
        // with purchase_failed.
        free.findViewById(R.id.description_upgrade).performClick();
        assertEquals(free.getString(R.string.purchase_failed), AppHost.snackbar(free));

        // Ownership is reported only by later purchase queries, so a new activity is launched and
        // idle() lets its check finish before the pro title, the hidden upgrade item, the hidden
        // banner and the hidden drawer entry are checked.
        host.billing.own("com.selriro.pro");
        MainActivity pro = launchAgain();
        idle();
        assertEquals("Text Mirror Pro", pro.getTitle().toString());
        assertEquals(View.GONE, pro.findViewById(R.id.description_upgrade).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.adBannerView).getVisibility());
        NavigationView navigation = (NavigationView) pro.findViewById(R.id.nav_view);
        assertFalse(navigation.getMenu().findItem(R.id.nav_pro).isVisible());
    }
}
