/*
 * Plain stand-in for the Firebase Cloud Messaging client class FirebaseMessagingService, which no
 * registry reachable here serves. A bound-less Service whose subclass handles each push in
 * onMessageReceived; a host or test delivers a RemoteMessage by calling it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
