// Stand-in for Firebase Cloud Messaging's service base class: the real one receives messages from
// Google's servers through Google Play services. Here a message arrives when a caller (a test)
// calls onMessageReceived on the service directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
