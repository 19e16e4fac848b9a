/*
 * Starts the app under Robolectric as Android, FCM and the user would: the app's
 * InitializationProvider, then MainActivity, where the user turns offers on and allows
 * notifications; then one FCM message from the system properties announcement_id, title, body,
 * expires_at and image_url. Prints the notifications, the image status and the screen that a tap
 * on the notification opens. Run by the README's start command.
 */
package com.jalvazo.store;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Switch;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The host's part: starts the manifest's provider and makes the active network validated. */
    static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.jalvazo.store.androidx-startup");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return app;
    }

    /** Idles the main looper, a second of clock at a time, until the unique work has finished. */
    static void runWork(Application app, String name) throws Exception {
        for (int i = 0; i < 600; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
            if (infos.stream().allMatch(w -> w.getState().isFinished())) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = boot();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().<Switch>findViewById(R.id.offers_switch).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        RemoteMessage.Builder message = new RemoteMessage.Builder("jalvazo_offers_v1");
        for (String key : new String[]{"announcement_id", "title", "body", "expires_at", "image_url"})
            if (System.getProperty(key) != null) message.addData(key, System.getProperty(key));
        Robolectric.setupService(OfferMessagingService.class).onMessageReceived(message.build());
        runWork(app, "offer-image-" + System.getProperty("announcement_id"));

        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            System.out.println("notification " + posted.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (extras.containsKey(Notification.EXTRA_PICTURE) ? " | with picture" : " | text only"));
            posted.getNotification().contentIntent.send();
            screen.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        }
        System.out.println("status: " + app.getSharedPreferences("customer_push", 0).getString("last_image_status", null));
        MainActivity shown = screen.get();
        System.out.println("screen: [" + (shown.<Switch>findViewById(R.id.offers_switch).isChecked() ? "on" : "off") + "] "
                + shown.getString(R.string.offers_switch) + " | "
                + shown.<TextView>findViewById(R.id.image_status).getText() + " | "
                + shown.<TextView>findViewById(R.id.announcement).getText());
    }
}
