/*
 * Callback that receives the browser's text on the main thread, as posted by TextPollThread.
 */
package com.selriro.api;

/**
 * Receives the browser's text. autocopy tells whether the browser asks for it on the phone.
 */
public interface TextListener {
    void onText(String text, boolean autocopy);
}
