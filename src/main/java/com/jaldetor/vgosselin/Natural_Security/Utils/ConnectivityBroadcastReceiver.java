/*
 * Forwards connectivity change broadcasts to one static listener, but only when the device has an
 * active network at that moment.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private static OnConnectionStatusListener mListenerConnection;

    public static void setConnectionStatusListener(OnConnectionStatusListener eventListener) {
        mListenerConnection = eventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the broadcast is dropped, so the listener hears nothing of
        // disconnections; each broadcast with a network present gives one call.
        if ( activeNetwork!=null && mListenerConnection != null) {
            mListenerConnection.onConnectionStateChanged();
        }
    }

    public interface OnConnectionStatusListener
    {
        void onConnectionStateChanged();
    }

}
