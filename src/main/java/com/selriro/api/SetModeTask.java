/*
 * Sends a single mode request in the background and ignores the answer, so a failed request is
 * neither reported nor retried.
 */
package com.selriro.api;

import android.os.AsyncTask;

import com.selriro.util.NetworkUtils;

/**
 * Tells the server the session's mode: 1 transmit, 2 read.
 */
public class SetModeTask extends AsyncTask<Void, Void, Void> {

    private final String id;
    private final int mode;

    public SetModeTask(String id, int mode) {
        this.id = id;
        this.mode = mode;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NetworkUtils.request("mode", "id", id, "mode", String.valueOf(mode));
        return null;
    }
}
