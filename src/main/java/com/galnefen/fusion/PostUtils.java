package com.galnefen.fusion;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking JSON POSTs to the fusion control server (the string setting server_url) and its nodes.
 * Each returns the response body, or null when the request fails.
 */
public class PostUtils {
    private static final String TAG = NativeImpl.Tag + "PostUtils";

    public static String auth(String json) {
        return post(serverUrl() + "/auth", json);
    }
    public static String route(String json) {
        return post(serverUrl() + "/route", json);
    }
    public static String black_list(String json) {
        return post(serverUrl() + "/black_list", json);
    }
    // The node at nodeIp is reached with the server's scheme and port.
    public static String ReportDevInfo(String nodeIp, String json) {
        // server_url needs an explicit port, because Uri.getPort gives -1 when it has none.
        Uri server = Uri.parse(serverUrl());
        return post(server.getScheme() + "://" + nodeIp + ":" + server.getPort() + "/devinfo", json);
    }

    private static String serverUrl() {
        return ContextProvider.get().getString(R.string.server_url);
    }

    /**
     * This call blocks for up to 5 s to connect and 5 s per read, so call it off the main thread.
     */
    private static String post(String url, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on an HTTP error status, so error replies also give null.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, "post " + url, e);
            return null;
        }
    }
}
