/*
 * Receives offer push messages, validates and deduplicates them, and posts a text notification at
 * once under an id derived from the announcement id. When the message carries a valid image URL,
 * it passes the same fields to NotificationImageWorker, which later replaces that notification
 * with a picture version under the same id. Delivery requires the user to be opted in through
 * PushController and, from API 33, the notification permission.
 */
package com.jalvazo.store;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class OfferMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        // A refreshed token is subscribed to the offers topic again, but only while the user
        // remains opted in.
        if (PushController.optedIn(this)) FirebaseMessaging.getInstance().subscribeToTopic("jalvazo_offers_v1");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // && binds tighter than ||, so the message is dropped if the user is not opted in, or if
        // the permission is missing on API 33 and above.
        if (!PushController.optedIn(this) || Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        Map<String, String> data = message.getData();
        String id = data.get("announcement_id");
        String title = data.get("title");
        String body = data.get("body");
        // Uses the same id pattern as the worker; titles over 160 and bodies over 1000 characters
        // are rejected.
        if (id == null || !id.matches("[1-9][0-9]{0,17}") || title == null || body == null
                || title.length() > 160 || body.length() > 1000) return;
        try {
            // expires_at is in epoch seconds; a missing or non-numeric value throws and drops the
            // message.
            if (Long.parseLong(data.get("expires_at")) < System.currentTimeMillis() / 1000) return;
        } catch (Exception ignored) { return; }
        SharedPreferences seen = getSharedPreferences("customer_push", MODE_PRIVATE);
        String key = "seen_" + id;
        // Each announcement is shown once: the flag is stored before posting, so a repeated
        // delivery of the same id returns here.
        if (seen.getBoolean(key, false)) return;
        seen.edit().putBoolean(key, true).apply();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A notification channel must exist before notify on Android 8 and later, or the
        // notification is not shown.
        PushController.ensureChannel(this);
        Intent open = new Intent(this, MainActivity.class)
                .putExtra("announcement_id", id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the id hash as request code keeps one PendingIntent per announcement, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pending = PendingIntent.getActivity(this, id.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "jalvazo_offers_chime_v1")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build();
        nm.notify(id.hashCode(), n);
        String imageUrl = data.get("image_url");
        NotificationImageWorker.status(this,
                imageUrl == null ? "الإشعار بلا رابط صورة" : "بانتظار تحميل صورة الإعلان");
        // A URL that fails the pattern gets no worker, so the text notification stays as posted.
        if (NotificationImageWorker.validUrl(imageUrl)) {
            try {
                Data input = new Data.Builder()
                        .putString("id", id)
                        .putString("title", title)
                        .putString("body", body)
                        .putString("expires_at", data.get("expires_at"))
                        .putString("image_url", imageUrl)
                        .build();
                // The download waits until any network is connected.
                OneTimeWorkRequest.Builder request =
                        new OneTimeWorkRequest.Builder(NotificationImageWorker.class)
                                .setInputData(input)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build());
                // Requests expedited execution; once the expedited quota is used up, the work runs
                // as ordinary work.
                if (Build.VERSION.SDK_INT >= 31) request.setExpedited(
                        OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
                // A unique name per announcement with KEEP ignores a second request while one for
                // that id is still pending or running.
                Operation enqueued = WorkManager.getInstance(this).enqueueUniqueWork(
                        "offer-image-" + id, ExistingWorkPolicy.KEEP, request.build());
                // The listener runs directly on the completing thread, and get() rethrows a failed
                // enqueue so it can be recorded as status.
                enqueued.getResult().addListener(() -> {
                    try { enqueued.getResult().get(); }
                    catch (Exception e) {
                        NotificationImageWorker.status(this,
                                "تعذر جدولة الصورة: " + e.getClass().getSimpleName());
                    }
                }, Runnable::run);
            } catch (Exception e) {
                NotificationImageWorker.status(this,
                        "تعذر جدولة الصورة: " + e.getClass().getSimpleName());
            }
        }
    }
}
