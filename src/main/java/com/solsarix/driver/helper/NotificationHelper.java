/*
 * Posts notifications that carry a downloaded picture. postWithImageUrl starts a thread that
 * fetches and decodes the image through fetchImage. It then posts a BigPictureStyle notification
 * that opens the app through NotiUtils.openAppIntent. When the URL is empty, the download or
 * decoding fails, or building or posting throws, it posts NotiUtils.sendNot with the same title
 * and text instead.
 */
package com.solsarix.driver.helper;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solsarix.driver.NotiUtils;
import com.solsarix.driver.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Notifications that carry a picture.
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Fetches the image on a background thread and posts it with BigPictureStyle; when the image
     * can't be had, a plain notification is posted instead.
     */
    public static void postWithImageUrl(final Context ctx, final String title, final String text, final String url) {
        // A separate thread is needed because fetchImage does blocking network I/O, which Android
        // rejects on the main thread with NetworkOnMainThreadException.
        new Thread(new Runnable() {
            public void run() {
                Bitmap image = fetchImage(url);
                if (image == null) {
                    NotiUtils.sendNot(ctx, title, text);
                    return;
                }
                try {
                    // The same bitmap is the large icon in the collapsed view and the big picture
                    // when expanded, with the text repeated as the summary line.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.mipmap.logo)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setLargeIcon(image)
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(image)
                                    .setSummaryText(text))
                            .setAutoCancel(true)
                            .setContentIntent(NotiUtils.openAppIntent(ctx));
                    NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id is the current time masked with 0x7fffffff. This keeps the low 31
                    // bits, so the cast to int cannot be negative. These ids don't come from
                    // NotiUtils's counter.
                    if (manager != null)
                        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
                } catch (Exception e) {
                    Log.d(TAG, "postWithImageUrl: " + e);
                    // Falls back here too, so the driver still sees the text, only without the
                    // picture.
                    NotiUtils.sendNot(ctx, title, text);
                }
            }
        }).start();
    }

    private static Bitmap fetchImage(String url) {
        // A null or empty URL returns null without touching the network, which leads the caller to
        // post the plain notification.
        if (url == null || url.equals(""))
            return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            // A non-2xx status returns null without reading the body, and the finally block still
            // disconnects.
            if (connection.getResponseCode() / 100 != 2)
                return null;
            InputStream in = connection.getInputStream();
            // decodeStream returns null for data it cannot decode as an image, which the caller
            // treats like a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "fetchImage: " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
