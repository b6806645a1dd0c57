package com.selriro.mirroring;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.Editable;
import android.util.Log;

import com.selriro.NotificationHelper;
import com.selriro.api.SetModeTask;
import com.selriro.api.TextListener;
import com.selriro.api.TextPollThread;
import com.selriro.api.TextSender;
import com.selriro.util.EditTextOutput;
import com.selriro.util.TextWatcherAdapter;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Bound service that owns one polling thread and one sender thread per mirroring session. Clients
 * reach this instance through LocalBinder.
 */
public class TextMirrorService extends Service {

    private static final String TAG = TextMirrorService.class.getCanonicalName();


    private boolean streaming;
    private String sessionId;
    // 1 = transmit mode, 2 = read mode
    private int mode = 1;
    /**
     * Static so clients can check it before they bind. It is set in onCreate and cleared in
     * onDestroy.
     */
    private static boolean running;
    private final LocalBinder binder = new LocalBinder();
    private TextPollThread pollThread;
    private TextSender senderThread;
    private TextWatcherAdapter textWatcher;
    public static final String SERVICE_STARTED_ACTION = TextMirrorService.class.getPackage().getName() + ".SERVICE_STARTED";
    /**
     * Written by the text watcher on every edit and read by getLatestText. It is created in
     * onCreate and holds null until the first edit after start.
     */
    private AtomicReference<String> latestText;

    public static boolean isRunning() {
        return running;
    }



    private void initState() {
    }

    private void releaseResources() {
    }


    /**
     * Shows a notification inside the status bar and puts the service in the foreground.
     */
    private void startForegroundNotification() {
        startForeground(172, NotificationHelper.createNotification(this));
    }

    public String getLatestText() {
        return latestText.get();
    }

    /**
     * Needs start to have run first, because pollThread is only created there. Mode 2 starts
     * polling; any other value stops polling and reports mode 1.
     */
    public synchronized void setMode(int mode) {
        this.mode = mode;
        if(mode == 2){
            pollThread.startPolling();
            new SetModeTask(sessionId, 2).execute();
        }else{
            pollThread.stopPolling();
            new SetModeTask(sessionId, 1).execute();
        }


    }

    public synchronized void setCallback(TextListener listener) {
        this.pollThread.setListener(listener);
    }

    public void attachWatcher(EditTextOutput editTextOutput) {
        editTextOutput.removeTextChangedListener(textWatcher);
        editTextOutput.addTextChangedListener(textWatcher);
    }

    /**
     * A second call while streaming is ignored, so the first session's id, callback and
     * output view stay in effect.
     */
    public synchronized void start(String sessionId, TextListener callback, EditTextOutput editTextOutput) {
        if (streaming) {
            return;
        }

        this.sessionId = sessionId;
        senderThread = new TextSender(sessionId);
        pollThread = new TextPollThread(sessionId, callback);

        senderThread.start();
        pollThread.start();

        // Each edit is stored in latestText and queued on the sender. The watcher is kept in a
        // field so attachWatcher can add the same one to other views. The previous session's watcher
        // is taken off this view first.
        editTextOutput.removeTextChangedListener(textWatcher);
        textWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String cur = s.toString();
                Log.d(TAG, cur);
                latestText.set(cur);
                senderThread.queueText(cur);
            }
        };

        editTextOutput.addTextChangedListener(textWatcher);

        streaming = true;
        startForegroundNotification();

    }

    public synchronized void setTransmitMode() {
        setMode(1);
    }

    public synchronized void setReadMode() {

        setMode(2);
    }

    public int getMode() {
        return mode;
    }
    /**
     * If streaming has been already started with {@link #start}, it is
     * stopped.
     */

    public synchronized void stop() {
        // With no session running this only logs, so onDestroy can call it unconditionally.
        if (!streaming) {
            Log.d(TAG, "streaming not yet started");
            return;
        }

        Log.d(TAG, "shutdown threads");
        // The threads are interrupted but not joined. A later start creates new ones.
        pollThread.interrupt();
        senderThread.interrupt();


        Log.d(TAG, "stop mirroring");
        streaming = false;
        Log.d(TAG, "streaming stopped");
        // true also removes the notification posted by start.
        stopForeground(true);
    }


    /**
     * Returns whether a mirroring session has already been created/started, but not stopped yet.
     *
     * @return whether a mirroring session has already been created/started
     */
    public boolean isStreaming() {
        return streaming;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        streaming = false;
        sessionId = null;
        latestText = new AtomicReference<>();
        initState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        releaseResources();

        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");
        sendBroadcast(new Intent(SERVICE_STARTED_ACTION));
        // The service is not recreated after being killed. The broadcast tells a waiting client
        // that it can bind now.
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        public TextMirrorService getService() {
            return TextMirrorService.this;
        }
    }
}
