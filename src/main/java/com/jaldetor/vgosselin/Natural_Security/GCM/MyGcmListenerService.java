package com.jaldetor.vgosselin.Natural_Security.GCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.jaldetor.vgosselin.Natural_Security.MainActivity;
import com.jaldetor.vgosselin.Natural_Security.R;

/**
 * Receives push messages, shows a notification for some types, and forwards every type except
 * "push_type_display" to the registered listener.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * There is one static listener for all service instances. A new registration replaces the old
     * one, and null stops forwarding.
     */
    private static OnNotificationStatusListener mListener;

    public static void setNotificationStatusListener(OnNotificationStatusListener eventListener) {
        mListener = eventListener;
    }

    public interface OnNotificationStatusListener
    {
        public void onNotificationReceived(Bundle data);
    }

    /**
     * The superclass handling is not called. Every intent goes straight to onMessageReceived with
     * "push" as the sender, so only the extras are read; an intent without extras is dropped.
     */
    @Override
    public void handleIntent(Intent intent){
        Bundle data = intent.getExtras();
        if (data == null) return;
        onMessageReceived("push",data);
    }


    @Override
    public void onMessageReceived(String from, Bundle data) {

        // A message without a "type" extra is handled as one of no excluded type.
        String type = data.getString("type");
        String dataNotif=data.getString("gcm.notification.body");
        // A notification needs a body and must not have one of the two excluded types.
        if ((dataNotif!=null) && !"push_type_auth_ansd".equals(type) && !"push_type_auth".equals(type)) {
                sendNotification(dataNotif , data);

        }

        // This check is independent of the one above, so a message can both show a notification
        // and reach the listener.
        if (!"push_type_display".equals(type)) {
                if (mListener != null) {
                    mListener.onNotificationReceived(data);
                }
        }


    }

    /**
     * Builds a high-priority notification whose tap opens MainActivity with the whole push bundle
     * as extras.
     */
    private void sendNotification(String message , Bundle data)
    {
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(data);
        // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives it
        // this push's extras when an earlier notification's intent is still pending.
        PendingIntent pendingIntent= PendingIntent.getActivity(this, 0 /* Request code*/,intent , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // createNotificationChannel below uses the same id with IMPORTANCE_DEFAULT. Whichever path
        // creates the channel first fixes its importance.
        String CHANNEL_ID = "naturalSecuChannel";// The id of the channel.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this , CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle("Natural Security")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "naturalSecurity";
            String description = "NaturalSecurity push channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
// Register the channel with the system. You can't change the importance
// or other notification behaviors after this.

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "naturalSecuChannel";// The id of the channel.
            CharSequence name = "naturalSecurity";
            String description = "NaturalSecurity push channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
