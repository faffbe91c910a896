// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which firebase-iid 19 and later no
// longer ship: a service that, when started with the token-refresh event, calls onTokenRefresh on a
// worker thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs onTokenRefresh for any start, whatever the intent's action, unlike the library,
        // which calls it only on a token refresh.
        new Thread(() -> {
            onTokenRefresh();
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
