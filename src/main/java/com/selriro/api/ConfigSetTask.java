/*
 * Runs a single config request off the main thread. onPreExecute shows the progress frame, found
 * through the view's root. doInBackground sends the id, the pro value and the version code.
 * onPostExecute runs on the main thread and may broadcast before it calls back. This class never
 * hides the progress frame, so hiding it is up to the callback.
 */
package com.selriro.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.selriro.R;
import com.selriro.util.NetworkUtils;

/**
 * Sends the session's config to the server while the progress frame shows. An accepted config
 * broadcasts connection_established; the callback gets the answer in every case.
 */
public class ConfigSetTask extends AsyncTask<Void, Void, Boolean> {

    private final String id;
    private final int pro;
    private final int versionCode;
    private final View view;
    private final ConfigCallback callback;

    public ConfigSetTask(String id, int pro, int versionCode, View view, ConfigCallback callback) {
        this.id = id;
        this.pro = pro;
        this.versionCode = versionCode;
        this.view = view;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        view.getRootView().findViewById(R.id.progress_bar_frame).setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String answer = NetworkUtils.request("config", "id", id, "pro", String.valueOf(pro), "version", String.valueOf(versionCode));
        // A failed request gives null, which counts as rejected, as does any answer other than OK.
        // Surrounding whitespace, such as a trailing line break, is ignored.
        return answer != null && answer.trim().equals("OK");
    }

    @Override
    protected void onPostExecute(Boolean accepted) {
        // The broadcast goes out before the callback, so receivers are notified even if the
        // callback changes the screen.
        if (accepted) {
            view.getContext().sendBroadcast(new Intent("com.selriro.connection_established"));
        }
        callback.onResult(accepted);
    }
}
