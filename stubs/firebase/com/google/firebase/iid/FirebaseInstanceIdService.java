/*
 * Plain stand-in for the Firebase client class FirebaseInstanceIdService, which no registry
 * reachable here serves. A bound-less Service whose subclass is told of a new token through
 * onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
