/*
 * Stand-in for Google Cloud Messaging's GcmListenerService, which no registry serves. It is a plain
 * Service with the members that MyGcmListenerService overrides: an intent with extras given to the
 * service (startService, as the GCM receiver would) reaches handleIntent, and from there the app's
 * own onMessageReceived. It talks to no push server.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        onMessageReceived(intent.getStringExtra("from"), data == null ? new Bundle() : data);
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
