/*
 * queueText never blocks because the queue is unbounded. run waits in take until text arrives, so
 * an idle sender makes no requests. A failed send broadcasts the lost connection through
 * NetworkUtils and ends the thread, so prepareConnection must come first.
 */
package com.selriro.api;

import com.selriro.util.NetworkUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends the phone's text to the server until interrupted. Only the newest queued text is sent;
 * older ones that were not sent yet are dropped.
 */
public class TextSender extends Thread {

    private final String id;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    public TextSender(String id) {
        this.id = id;
    }

    public void queueText(String text) {
        queue.add(text);
    }

    @Override
    public void run() {
        try {
            while (true) {
                String text = queue.take();
                String newer;
                // Example: with old, newer and newest queued, take returns old, this loop replaces
                // it twice, and only newest is sent.
                while ((newer = queue.poll()) != null) {
                    text = newer;
                }
                if (NetworkUtils.request("send", "id", id, "text", text) == null) {
                    NetworkUtils.connectionLost();
                    return;
                }
            }
        } catch (InterruptedException e) {
            // stop was called
        }
    }
}
