/*
 * The thread starts paused: it loops but sends nothing until startPolling is called, and
 * stopPolling pauses it again without ending it. Answers are compared as raw strings, so any
 * change in the JSON counts as new, even one in autocopy alone. A failed request calls
 * NetworkUtils.connectionLost, so prepareConnection must have run before this thread starts.
 */
package com.selriro.api;

import android.os.Handler;
import android.os.Looper;

import com.selriro.util.NetworkUtils;
import com.selriro.util.SleepUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While polling, asks the server for the browser's text about once a second and hands each new
 * answer to the listener on the main thread. Ends when interrupted or when the server is gone.
 */
public class TextPollThread extends Thread {

    private final String id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * listener and polling are volatile because other threads write them while run reads them on
     * this thread.
     */
    private volatile TextListener listener;
    private volatile boolean polling;
    /**
     * Used only on this thread. It starts as null, so the first answer is always delivered.
     */
    private String lastAnswer;

    public TextPollThread(String id, TextListener listener) {
        this.id = id;
        this.listener = listener;
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    public void startPolling() {
        polling = true;
    }

    public void stopPolling() {
        polling = false;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            if (polling) {
                String answer = NetworkUtils.request("text", "id", id);
                if (answer == null) {
                    NetworkUtils.connectionLost();
                    return;
                }
                if (!answer.equals(lastAnswer)) {
                    lastAnswer = answer;
                    deliver(answer);
                }
            }
            // The sleep follows each request, so the period is one second plus the request's own
            // time. While paused, the loop only wakes each second to check the flags.
            SleepUtil.sleep(1000);
        }
    }

    private void deliver(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            final String text = json.getString("text");
            final boolean autocopy = json.getBoolean("autocopy");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // listener is read when the runnable runs on the main thread, so a listener
                    // set after posting still receives this text.
                    listener.onText(text, autocopy);
                }
            });
        } catch (JSONException e) {
            // A malformed answer is logged and dropped. lastAnswer already holds it, so the same
            // bad answer is not parsed again.
            e.printStackTrace();
        }
    }
}
