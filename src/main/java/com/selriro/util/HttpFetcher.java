/*
 * Fetches a URL with an HTTP GET and returns the response body as text, one line per newline.
 * Timeouts propagate to the caller, other failures yield null.
 */
package com.selriro.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpFetcher {

    public static String fetchUrl(String address, int connectionTimeout) throws SocketTimeoutException, IOException {
        //Create the HTTP connection
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // The same millisecond value limits both connecting and each read.
        conn.setReadTimeout(connectionTimeout);
        conn.setConnectTimeout(connectionTimeout);

        try {
            //Components to handle the connection
            InputStream in = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // Every line, including the last, gets a trailing '\n'. For example, a body "a\nb"
                // comes back as "a\nb\n".
                total.append(line).append('\n');
            }
            r.close();

            return total.toString();
        }catch(SocketTimeoutException stex){
            throw stex;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            //Close all connections
            conn.disconnect();
        }

        return null;
    }
}
