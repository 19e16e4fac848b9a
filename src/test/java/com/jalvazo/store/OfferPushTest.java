package com.jalvazo.store;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class OfferPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private static RemoteMessage message(String id, String title, String expiresAt, String imageUrl) {
        return new RemoteMessage.Builder("jalvazo_offers_v1").addData("announcement_id", id).addData("title", title)
                .addData("body", "خصم").addData("expires_at", expiresAt).addData("image_url", imageUrl).build();
    }

    private static String tomorrow() { return String.valueOf(System.currentTimeMillis() / 1000 + 86400); }

    private static String image(char hex, String extension) {
        return "https://store.example/carousel-data.php?mode=image&file=" + String.valueOf(hex).repeat(64) + "." + extension;
    }

    private void deliver(RemoteMessage message) {
        Robolectric.setupService(OfferMessagingService.class).onMessageReceived(message);
    }

    private void allow() {
        PushController.setOptedIn(app, true);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    }

    private String status() {
        return app.getSharedPreferences("customer_push", 0).getString("last_image_status", null);
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void switchOptsInAndOutAndTokenRefreshFollowsIt() {
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        topics.clear();
        NotificationImageWorker.status(app, "الإشعار بلا رابط صورة");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch optIn = screen.findViewById(R.id.offers_switch);
        assertFalse(optIn.isChecked());
        assertEquals("حالة آخر صورة: الإشعار بلا رابط صورة", text(screen, R.id.image_status));

        optIn.performClick();
        assertTrue(PushController.optedIn(app));
        assertEquals(Set.of("jalvazo_offers_v1"), topics);
        assertNotNull(manager.getNotificationChannel("jalvazo_offers_chime_v1"));
        assertArrayEquals(new String[]{POST_NOTIFICATIONS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        topics.clear();
        OfferMessagingService service = Robolectric.setupService(OfferMessagingService.class);
        service.onNewToken("token-1");
        assertEquals(Set.of("jalvazo_offers_v1"), topics);

        optIn.performClick();
        assertFalse(PushController.optedIn(app));
        assertTrue(topics.isEmpty());
        service.onNewToken("token-2");
        assertTrue(topics.isEmpty());
    }

    @Test
    public void offerIsPostedOnceAndItsTapOpensTheScreen() throws Exception {
        allow();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        deliver(message("123", "عرض", tomorrow(), null));
        Notification posted = shadowOf(manager).getNotification("123".hashCode());
        assertEquals("عرض", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("jalvazo_offers_chime_v1", posted.getChannelId());
        assertEquals("الإشعار بلا رابط صورة", status());
        manager.cancelAll();
        deliver(message("123", "عرض", tomorrow(), null));
        assertEquals(0, shadowOf(manager).size());

        posted.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("الإعلان المفتوح: 123",
                text(Robolectric.buildActivity(MainActivity.class, open).setup().get(), R.id.announcement));
        screen.pause().newIntent(open).resume();
        assertEquals("الإعلان المفتوح: 123", text(screen.get(), R.id.announcement));
    }

    @Test
    public void rejectedOffersPostNothing() {
        deliver(message("1", "عرض", tomorrow(), null));
        PushController.setOptedIn(app, true);
        deliver(message("2", "عرض", tomorrow(), null));
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        deliver(message("3", "عرض", "1", null));
        deliver(message("4", "عرض", null, null));
        deliver(message("05", "عرض", tomorrow(), null));
        deliver(message("6", "x".repeat(161), tomorrow(), null));
        assertEquals(0, shadowOf(manager).size());
        deliver(message("7", "x".repeat(160), tomorrow(), null));
        assertEquals(1, shadowOf(manager).size());
    }

    /** WorkManager's singleton outlives a test's Application, so all image work runs in this one test. */
    @Test
    public void imageWorkReplacesTheNotificationOrRecordsWhyNot() throws Exception {
        StartApp.boot();
        allow();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpsServer store = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        store.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        store.createContext("/", exchange -> {
            String file = exchange.getRequestURI().getQuery().substring(16);
            requests.add(file);
            boolean found = file.endsWith(".png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        store.start();
        try {
            deliver(message("123", "عرض", tomorrow(), image('a', "png")));
            StartApp.runWork(app, "offer-image-123");
            assertEquals("تم عرض صورة الإعلان بنجاح", status());
            Notification posted = shadowOf(manager).getNotification("123".hashCode());
            assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
            assertEquals("عرض", posted.extras.getString(Notification.EXTRA_TITLE));

            deliver(message("77", "عرض", tomorrow(), image('b', "jpg")));
            StartApp.runWork(app, "offer-image-77");
            assertEquals("تعذر تحميل الصورة: HTTP 404", status());
            assertEquals(List.of("a".repeat(64) + ".png", "b".repeat(64) + ".jpg", "b".repeat(64) + ".jpg"), requests);
            assertFalse(shadowOf(manager).getNotification("77".hashCode()).extras.containsKey(Notification.EXTRA_PICTURE));

            deliver(message("88", "عرض", tomorrow(), image('c', "png")));
            manager.cancel("88".hashCode());
            StartApp.runWork(app, "offer-image-88");
            assertEquals("أُغلق الإشعار قبل تحميل الصورة", status());
            assertNull(shadowOf(manager).getNotification("88".hashCode()));
            assertEquals(3, requests.size());

            deliver(message("99", "عرض", tomorrow(), image('d', "bmp")));
            assertEquals("بانتظار تحميل صورة الإعلان", status());
            assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("offer-image-99").get().isEmpty());
        } finally {
            store.stop(0);
        }
    }
}
