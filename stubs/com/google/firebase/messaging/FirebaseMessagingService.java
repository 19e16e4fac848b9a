/*
 * Stand-in for Firebase Cloud Messaging, whose client runs on Google Play services and Google's
 * servers and can't be had here. A plain Service: whoever delivers a token or a message calls
 * onNewToken or onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
