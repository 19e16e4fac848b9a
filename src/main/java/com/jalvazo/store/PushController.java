/*
 * Holds the user's choice to receive offer notifications, saved in the "customer_push"
 * preferences that the messaging service and the image worker read. Opting in creates the channel
 * and subscribes to the offers topic; opting out unsubscribes from it.
 */
package com.jalvazo.store;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public final class PushController {

    private PushController() {}

    static boolean optedIn(Context c) {
        return c.getSharedPreferences("customer_push", Context.MODE_PRIVATE)
                .getBoolean("offers_opted_in", false);
    }

    static void setOptedIn(Context c, boolean on) {
        c.getSharedPreferences("customer_push", Context.MODE_PRIVATE)
                .edit().putBoolean("offers_opted_in", on).apply();
        if (on) {
            ensureChannel(c);
            FirebaseMessaging.getInstance().subscribeToTopic("jalvazo_offers_v1");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("jalvazo_offers_v1");
        }
    }

    /** Creating a channel that already exists only updates its name. */
    static void ensureChannel(Context c) {
        c.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("jalvazo_offers_chime_v1",
                        c.getString(R.string.offers_channel), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
