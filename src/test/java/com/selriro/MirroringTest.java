/*
 * Drives whole sessions through the app. Each test starts a local MirrorServer, writes its port
 * into the settings with the intro marked done, and launches the app through AppHost. Helpers play
 * the browser by calling the server over HTTP, and play the user by clicking views and answering
 * the scanner with a code. Assertions check both the screen and the server's state JSON. Because
 * requests run on background threads and the main looper runs only when idled, results are awaited
 * with waitFor.
 */
package com.selriro;

import static com.selriro.AppHost.idle;
import static com.selriro.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selriro.api.TextListener;
import com.selriro.api.TextPollThread;
import com.selriro.api.TextSender;
import com.selriro.barcode.BarcodeCaptureAltActivity;
import com.selriro.mirroring.MirrorServiceClient;
import com.selriro.mirroring.TextMirrorService;
import com.selriro.util.HttpFetcher;
import com.selriro.util.NetworkUtils;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mirrorserver.MirrorServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Sessions with the mirror server stand-in, run from the start as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {

    private final AppHost host = new AppHost();
    private MirrorServer server;
    private MainActivity activity;
    /**
     * Id of the session from the latest newSession; state and the browser calls use it.
     */
    private String id;

    @Before
    public void launch() throws Exception {
        // The port it ends up on is read back with getPort.
        server = new MirrorServer(0);
        // Written before launch so the app starts on this port and skips the intro. apply is
        // enough because the app reads the same in-memory preferences.
        host.settings().edit().putInt("port", server.getPort()).putBoolean("first_start", false).apply();
        activity = host.launch().get();
    }

    @After
    public void stop() throws Exception {
        host.stop();
        server.stop();
    }

    /** What the browser page does. */
    private String browser(String request) throws Exception {
        // Calls the server directly over HTTP, not through the app, as the browser page does.
        return HttpFetcher.fetchUrl("http://localhost:" + server.getPort() + "/" + request, 5000);
    }

    private JSONObject state() throws Exception {
        // The server's view of the session; the tests read the keys pro, version, mode and text
        // from it.
        return new JSONObject(browser("state?id=" + id));
    }

    /** Taps the FAB and answers the ZXing scanner it opens with the code. */
    private void scan(String code) {
        activity.findViewById(R.id.fab).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeCaptureAltActivity.class.getName(), scanner.getComponent().getClassName());
        // SCAN_RESULT is the extra in which the ZXing scanner returns the scanned text.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** Opens a session on the server as the browser page does; returns its code. */
    private String newSession() throws Exception {
        String code = browser("new").trim();
        // The id is the code without its first and last three characters; a code of smaabcsma
        // gives abc.
        id = code.substring(3, code.length() - 3);
        return code;
    }

    private void startSession() throws Exception {
        scan(newSession());
        // The progress frame stays up until the config answer is handled, so its disappearance
        // marks the end of the attempt.
        waitFor(() -> !shows(R.id.progress_bar_frame));
        assertEquals("Mirror active", ShadowToast.getTextOfLatestToast());
    }

    private TextMirrorService service() {
        return host.service.get();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private String snackbar() {
        return AppHost.snackbar(activity);
    }

    private boolean shows(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * Scanning a fresh code must open a session in transmit mode, with a foreground notification
     * and the active layout, and typed text must reach the server.
     */
    @Test
    public void scannedCodeStartsSessionAndTypingReachesBrowser() throws Exception {
        startSession();

        assertTrue(shows(R.id.layout_active));
        assertFalse(shows(R.id.layout_default));
        assertFalse(shows(R.id.progress_bar_frame));
        assertTrue(service().isStreaming());
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        JSONObject state = state();
        // A free install sends pro 0 and version code 1; mode 1 is transmit.
        assertEquals("0", state.getString("pro"));
        assertEquals("1", state.getString("version"));
        assertEquals("1", state.getString("mode"));

        ((EditText) activity.findViewById(R.id.edittext_transmit_mirror)).setText("hello browser");
        // Text is sent from a background thread, so the server's state is polled until it arrives.
        waitFor(() -> "hello browser".equals(state().getString("text")));
    }

    /**
     * The paste goes in at the cursor. The switch to read mode carries the typed text over, then
     * text the browser writes shows up and can be copied and shared.
     */
    @Test
    public void pasteThenReadModeCarriesTextAndShowsBrowserText() throws Exception {
        startSession();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "XY"));
        EditText output = (EditText) activity.findViewById(R.id.edittext_transmit_mirror);
        output.setText("abcd");
        output.setSelection(2);
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        // Example: with abcd and the cursor at 2, pasting XY gives abXYcd.
        assertEquals("abXYcd", text(R.id.edittext_transmit_mirror));

        ((ToggleButton) activity.findViewById(R.id.edittext_set_mode)).setChecked(false);
        // Unchecking the toggle switches to read mode, and the typed text shows in the receive
        // field.
        assertEquals("abXYcd", text(R.id.edittext_receive_mirror));
        assertTrue(shows(R.id.edittext_receive_mirror));
        assertEquals(2, service().getMode());
        // The mode request runs in the background, so the server's mode is awaited.
        waitFor(() -> "2".equals(state().getString("mode")));

        // The server decodes + as a space, so the browser text is "from the browser".
        browser("write?id=" + id + "&text=from+the+browser");
        // The text comes in through polling, hence the wait.
        waitFor(() -> "from the browser".equals(text(R.id.edittext_receive_mirror)));

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        assertEquals("from the browser", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the share intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("from the browser", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A second activity opened while the service keeps running must restore the active layout, the
     * read mode and the received text from the service.
     */
    @Test
    public void reopenedScreenRestoresRunningSession() throws Exception {
        startSession();
        ((EditText) activity.findViewById(R.id.edittext_transmit_mirror)).setText("typed");
        ((ToggleButton) activity.findViewById(R.id.edittext_set_mode)).setChecked(false);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the service connection deliver before the checks.
        idle();
        assertTrue(shows(R.id.layout_active));
        assertFalse(((ToggleButton) activity.findViewById(R.id.edittext_set_mode)).isChecked());
        assertEquals(2, service().getMode());
        assertEquals("typed", text(R.id.edittext_receive_mirror));
    }

    /**
     * With a session running, the FAB ends it: the service stops streaming, leaves the foreground,
     * removes its notification, and the default layout returns.
     */
    @Test
    public void fabWhileActiveStopsSession() throws Exception {
        startSession();
        activity.findViewById(R.id.fab).performClick();
        // Stopping happens off the main thread, so the streaming flag is awaited before the layout
        // is checked.
        waitFor(() -> !service().isStreaming());
        assertTrue(shows(R.id.layout_default));
        assertFalse(shows(R.id.layout_active));
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertTrue(shadowOf(service()).getNotificationShouldRemoved());
    }

    /**
     * Read mode comes first so the poll thread is asking the server when the browser closes the
     * session; the screen must then fall back to the default layout with an inactive toast.
     */
    @Test
    public void closedSessionShowsDefaultLayout() throws Exception {
        startSession();
        ((ToggleButton) activity.findViewById(R.id.edittext_set_mode)).setChecked(false);
        browser("close?id=" + id);
        waitFor(() -> shows(R.id.layout_default));
        assertEquals("Mirror inactive", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Three failures in turn. A well-formed code with an unknown id fails config. A malformed code
     * is refused. A cancelled scan shows a Cancelled toast.
     */
    @Test
    public void badCodesAndCancelledScan() throws Exception {
        // The id taken from this code is unknown, which the server has never issued.
        scan("smaunknownsma");
        waitFor(() -> !shows(R.id.progress_bar_frame));
        assertEquals(activity.getString(R.string.config_failed), snackbar());
        assertTrue(shows(R.id.layout_default));

        scan("not a code");
        // No wait comes before this: the malformed code is rejected on the main thread.
        assertEquals("QR Code invalid. Please try again.", snackbar());

        activity.findViewById(R.id.fab).performClick();
        // A RESULT_CANCELED with no data, as when the user backs out of the scanner.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionNeverEstablishedTimesOut() throws Exception {
        // A socket that accepts connections but never answers, so the config request hangs.
        try (ServerSocket silent = new ServerSocket(0)) {
            host.settings().edit().putInt("port", silent.getLocalPort()).apply();
            scan("smaabcsma");
            // The frame is still up while the request hangs.
            assertTrue(shows(R.id.progress_bar_frame));
            // Moves the main looper's clock 16 seconds ahead without real waiting; the failure
            // snackbar must have appeared by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertEquals(activity.getString(R.string.connection_failed), snackbar());
            assertTrue(shows(R.id.layout_default));
        }
    }

    /**
     * Two connects made before any service exists must leave no SERVICE_STARTED_ACTION receiver
     * behind once the service starts.
     */
    @Test
    public void clientConnectedTwiceBeforeServiceStartsReleasesItsReceivers() throws Exception {
        // The service from launch is destroyed, so the client has to wait for a fresh one.
        host.service.destroy();
        final List<TextMirrorService> ready = new ArrayList<>();
        MirrorServiceClient client = new MirrorServiceClient(activity) {
            @Override
            public void onServiceReady(TextMirrorService service) {
                ready.add(service);
            }
        };
        client.connect();
        client.connect();
        // A new service instance, created and started directly.
        ServiceController<TextMirrorService> started = Robolectric.buildService(TextMirrorService.class).create().startCommand(0, 1);
        idle();
        started.destroy();
        assertFalse(ready.isEmpty());
        // Both registrations from the two connects must be gone.
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(TextMirrorService.SERVICE_STARTED_ACTION)));
    }

    /**
     * Three texts queued before the thread starts; the server must end with the newest.
     */
    @Test
    public void senderSendsNewestQueuedText() throws Exception {
        newSession();
        // Required before any sender request: it sets the server port from the settings and the
        // context that connectionLost broadcasts with.
        NetworkUtils.prepareConnection(activity);
        TextSender sender = new TextSender(id);
        sender.queueText("old");
        sender.queueText("newer");
        sender.queueText("newest");
        sender.start();
        waitFor(() -> "newest".equals(state().getString("text")));
        // Interrupting ends the wait in take and so the thread.
        sender.interrupt();
    }

    /**
     * The thread must stay silent until startPolling, then deliver the browser's text with its
     * autocopy flag.
     */
    @Test
    public void pollThreadAsksOnlyWhilePolling() throws Exception {
        newSession();
        // autocopy=false is set explicitly, so the listener sees a known flag value.
        browser("write?id=" + id + "&text=hi&autocopy=false");
        NetworkUtils.prepareConnection(activity);
        final List<String> received = new ArrayList<>();
        TextPollThread poll = new TextPollThread(id, new TextListener() {
            @Override
            public void onText(String text, boolean autocopy) {
                received.add(text + " " + autocopy);
            }
        });
        poll.start();
        // 1.5 real seconds let the loop pass at least once while paused; nothing may arrive in
        // that time.
        Thread.sleep(1500);
        idle();
        assertTrue(received.isEmpty());
        // The first answer differs from the null lastAnswer, so it is delivered.
        poll.startPolling();
        waitFor(() -> received.contains("hi false"));
        // Interrupting ends the loop on its next check.
        poll.interrupt();
    }
}
