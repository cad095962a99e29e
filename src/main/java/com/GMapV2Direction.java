/*
 * Builds a Directions API query from two coordinates and a travel mode, fetches it over HTTPS and
 * returns the response body as text. getDocument makes the blocking network call itself. Any
 * non-2xx status or exception is logged and gives null. A connection, once opened, is released in
 * the finally block.
 */
package com;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches driving directions from the Google Directions web API.
 */
public class GMapV2Direction {

    Context context;

    public GMapV2Direction(Context ctx) {
        context = ctx;
    }

    /**
     * Returns the Directions JSON text for the way from start to end, or null when no answer
     * comes. Must be called off the UI thread.
     */
    public String getDocument(LatLng start, LatLng end, String mode) {
        // Coordinates are joined with Java's double-to-string form, so latitude 24.7 and longitude
        // 46.68 give "origin=24.7,46.68".
        String url = "https://maps.googleapis.com/maps/api/directions/json?"
                + "origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&mode=" + mode;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // With 15 s limits on connect and read, a stalled server ends in the catch block and a
            // null result instead of hanging the caller.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            // Integer division groups status codes by class: 204 / 100 is 2 and passes, while 404
            // / 100 is 4 and returns null.
            if (urlConnection.getResponseCode() / 100 != 2) {
                Log.d("GMapV2Direction", "getDocument: " + urlConnection.getResponseCode());
                return null;
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is copied into memory in 1 KB chunks. Each write uses bytesRead because the
            // last chunk is usually partial, and read returns -1 only at the end of the stream.
            byte[] contents = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(contents)) != -1) {
                out.write(contents, 0, bytesRead);
            }
            in.close();
            // The bytes are decoded once, after all of them are collected, so a multi-byte UTF-8
            // character split across two chunks still decodes intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.d("GMapV2Direction", "getDocument: " + e);
            return null;
        } finally {
            // Runs on every exit path, including both null returns.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
