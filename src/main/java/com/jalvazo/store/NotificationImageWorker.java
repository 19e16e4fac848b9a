/*
 * Turns an already posted text-only offer notification into a big-picture one by downloading its
 * image in the background. The input Data carries the announcement id, title, body, expiry in
 * epoch seconds and image URL. Before the download and again after decoding, the worker rechecks
 * opt-in, expiry, permission and that the notification is still showing. The image is fetched over
 * HTTPS without redirects, capped in bytes and pixels, downsampled, then posted under the same
 * notification id. Each outcome is written to a preferences status string.
 */
package com.jalvazo.store;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class NotificationImageWorker extends Worker {

    public NotificationImageWorker(Context c, WorkerParameters p) { super(c, p); }

    /**
     * Overwrites a single preferences key, so only the most recent status survives; apply() writes
     * asynchronously.
     */
    static void status(Context c, String text) {
        c.getSharedPreferences("customer_push", Context.MODE_PRIVATE)
                .edit().putString("last_image_status", text).apply();
    }

    /**
     * Accepts only this exact endpoint with a 64-hex-digit file name and one of four extensions;
     * null returns false.
     */
    static boolean validUrl(String url) {
        return url != null && url.matches("https://store[.]example/carousel-data[.]php[?]mode=image&file=[a-f0-9]{64}[.](webp|jpg|png|gif)");
    }

    /**
     * Expiry is compared in epoch seconds; the notification permission is checked only from API
     * 33, where it exists.
     */
    private boolean allowed(Context c, long expires) {
        return PushController.optedIn(c)
                && expires > System.currentTimeMillis() / 1000
                && (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True while a notification with this id is still shown, meaning the user has not dismissed
     * it.
     */
    private boolean active(NotificationManager manager, int id) {
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            if (status.getId() == id) return true;
        }
        return false;
    }

    @NonNull @Override
    public Result doWork() {
        Context c = getApplicationContext();
        status(c, "جارٍ تحميل صورة الإعلان");
        Data in = getInputData();
        String id = in.getString("id");
        String url = in.getString("image_url");
        String title = in.getString("title");
        String body = in.getString("body");
        long expires;
        // A missing expires_at makes parseLong throw, and the work ends as a success so it is not
        // retried.
        try { expires = Long.parseLong(in.getString("expires_at")); }
        catch (Exception e) {
            status(c, "بيانات انتهاء الإعلان غير صالحة");
            return Result.success();
        }

        // Bad input ends in success rather than failure, since retrying the same data cannot help;
        // the id must be 1 to 18 digits with no leading zero.
        if (id == null || !id.matches("[1-9][0-9]{0,17}") || !validUrl(url)
                || title == null || body == null || !allowed(c, expires)) {
            return Result.success();
        }
        NotificationManager manager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same derivation as the messaging service, so the update replaces that notification; for
        // example "123" hashes to 48690.
        int notificationId = id.hashCode();
        if (!active(manager, notificationId)) {
            status(c, "أُغلق الإشعار قبل تحميل الصورة");
            return Result.success();
        }

        HttpsURLConnection connection = null;
        Bitmap bitmap = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // With redirects off, any 3xx response reaches the non-200 check below and counts as a
            // failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            // The 614400-byte cap is checked here against the declared length; an unknown length
            // (-1) passes and is enforced by the read loop instead.
            if (status != HttpsURLConnection.HTTP_OK || connection.getContentLengthLong() > 600 * 1024) {
                status(c, "تعذر تحميل الصورة: HTTP " + status);
                // Only the first run (attempt count 0) is retried; a second failure returns
                // success so the work stops.
                return getRunAttemptCount() < 1 ? Result.retry() : Result.success();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = stream.read(buf)) != -1; ) {
                    // Ends when WorkManager stops the work or when the running total would pass
                    // the byte cap.
                    if (isStopped() || output.size() + n > 600 * 1024) return Result.success();
                    output.write(buf, 0, n);
                }
            }
            byte[] data = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Reject empty images and images above 16 megapixels before decoding pixels.
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) return Result.success();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits 1280: for 4000x3000 it goes 4000,
            // 2000, 1000, giving inSampleSize 4 and about 1000x750 pixels.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1280)
                options.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Rechecked because the download may take seconds, during which the offer can expire
            // or the notification can be dismissed.
            if (bitmap == null || isStopped() || !allowed(c, expires) || !active(manager, notificationId))
                { status(c, bitmap == null ? "تعذر قراءة ملف الصورة" : "أُغلق الإشعار أو أُوقف التحميل"); return Result.success(); }

            PendingIntent intent = PendingIntent.getActivity(c, notificationId,
                    new Intent(c, MainActivity.class).putExtra("announcement_id", id)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon((Bitmap) null)
                    .setBigContentTitle(title)
                    .setSummaryText(body);
            if (Build.VERSION.SDK_INT >= 31) style.showBigPictureWhenCollapsed(true);
            // Same channel and id as the text notification; setOnlyAlertOnce keeps the replacement
            // from alerting again.
            manager.notify(notificationId, new Notification.Builder(c, "jalvazo_offers_chime_v1")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(bitmap)
                    .setStyle(style)
                    .setContentIntent(intent)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build());
            status(c, "تم عرض صورة الإعلان بنجاح");
            return Result.success();
        } catch (Exception e) {
            status(c, "تعذر تحميل الصورة: " + e.getClass().getSimpleName());
            return getRunAttemptCount() < 1 ? Result.retry() : Result.success();
        } finally {
            if (connection != null) connection.disconnect();
            if (bitmap != null) bitmap.recycle();
        }
    }
}
