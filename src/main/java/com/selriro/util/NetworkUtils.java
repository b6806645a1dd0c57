/*
 * Holds the server address and the application context that request and connectionLost depend on;
 * prepareConnection sets both at once. appContext starts null, so connectionLost needs
 * prepareConnection to have run first. request always targets localhost and turns any IOException
 * into null, which the api threads treat as a lost server.
 */
package com.selriro.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selriro.activities.Preferences;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Network state and the mirror server's address. prepareConnection keeps what the api classes,
 * which get no Context, need: the address from the settings and the application context.
 */
public class NetworkUtils {

    /**
     * Until prepareConnection runs, requests go to port 8080, the same value as the settings
     * default.
     */
    private static String serverUrl = "http://localhost:8080/";
    private static Context appContext;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void prepareConnection(Context context) {
        appContext = context.getApplicationContext();
        // The port is read once per call, so a port changed later takes effect only at the next
        // prepareConnection.
        serverUrl = "http://localhost:" + Preferences.getInstance(context).getPort() + "/";
    }

    /**
     * GET path?name=value&..., the values URL-encoded. Returns the answer, or null when none
     * comes: server gone or session unknown.
     */
    public static String request(String path, String... namesAndValues) {
        StringBuilder url = new StringBuilder(serverUrl).append(path);
        try {
            // Arguments come as name and value pairs, and an odd count throws
            // ArrayIndexOutOfBoundsException. Only values are encoded. Example: request("mode",
            // "id", "a b", "mode", "2") builds mode?id=a+b&mode=2.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                url.append(i == 0 ? '?' : '&').append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            return HttpFetcher.fetchUrl(url.toString(), 5000);
        } catch (IOException e) {
            return null;
        }
    }

    public static void connectionLost() {
        appContext.sendBroadcast(new Intent("com.selriro.connection_lost"));
    }
}
