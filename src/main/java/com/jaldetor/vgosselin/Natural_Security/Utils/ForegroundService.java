/*
 * Runs the app's BLE role as a started foreground service driven by two intent actions. The start
 * action reads the stored serial, sesame, enrolment, service and role settings into fields; when
 * the service setting is on and the user is enrolled, it starts either the central scan or
 * peripheral advertising and promotes the service to the foreground with an ongoing notification
 * built from a custom layout. The stop action reads the settings again, stops the matching role,
 * removes the notification and stops the service. Binding is refused.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jaldetor.blelibrary.BleCentral;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.vgosselin.Natural_Security.MainActivity;
import com.jaldetor.vgosselin.Natural_Security.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";
    /**
     * Filled only by the start action; the stop action works from its own locals and never reads
     * these fields.
     */
    private String serial;
    private String sesame;
    private Boolean isUserEnrolled;
    private Boolean isServiceEnable;
    private Boolean isCentral;
    private BlePeripheral advert;
    private BleCentral central;
    private Logger logData;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, START_STICKY makes the system recreate the service with a
        // null intent, which skips both actions and returns START_REDELIVER_INTENT.
        if (intent != null) {
            // Any other action falls through both checks and still returns START_STICKY without
            // doing anything.
            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
                this.serial = Utils.readSharedSetting(getApplicationContext(), "user_serial", "");
                this.sesame = Utils.readSharedSetting(getApplicationContext(), "user_sesame", "");
                this.isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "User_Enrolled", "false"));
                this.isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "Bluetooth_Enable", "true"));
                logData = new Logger(getApplicationContext());
                logData.append("#service", "beaconService start");
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.foreground_notification);

                // The stored sesame is formatted into the welcome string resource; an empty string
                // is used when none is stored.
                String text = getString(R.string.welcome_notification, sesame);
                notificationView.setTextViewText(R.id.welcome_user_notification, text);

                // The start time is formatted once on a 12-hour clock with the French locale's
                // day-period marker and is not refreshed while the notification stays up.
                SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.FRANCE);
                String timeAMPM = dateFormat.format(new Date());
                notificationView.setTextViewText(R.id.timenow_notification, timeAMPM);

                isCentral = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "user_central", "false"));
                // When the service is off or the user is not enrolled, no role starts and
                // startForeground is not called, yet the service stays started and returns
                // START_STICKY.
                if (isServiceEnable && isUserEnrolled) {
                    //launch central or peripheral
                    if (isCentral) {
                        //start Central
                        try {
                            central = BleCentral.getInstance(getApplicationContext(), Utils.getPhoneUuid(getApplicationContext()));
                            central.startCentral(serial, sesame, Utils.getPhoneUuid(getApplicationContext()));
                            logData.append("#Ble", "start central");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Logged whether or not the central start threw.
                        Log.d("Central", "entered in beacon range");
                    } else {
                        //start peripheral
                        try {
                            advert = BlePeripheral.getInstance(getApplicationContext(), Utils.getPhoneUuid(getApplicationContext()));
                            advert.startAdvertise(serial, sesame, Utils.readSharedSetting(getApplicationContext(), "PREFIX_ADVERTISING", "TD"), Utils.getPhoneUuid(getApplicationContext()));
                            logData.append("#Ble", "start peripheral");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only a peripheral start failure shows a toast; central failures are
                            // only printed.
                            Toast.makeText(getApplicationContext(), "erreur interne bluetooth , redemarrage app requis", Toast.LENGTH_LONG).show();
                        }
                    }
                    // The launcher icon is decoded and scaled to 128 x 128 without filtering for
                    // the large icon.
                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);

                    try {
                        Notification notification;
                        // Up to API 23 the custom layout becomes the expanded view; later versions
                        // show it as the normal collapsed content. The rest of both notifications
                        // is identical.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            notification = new NotificationCompat.Builder(this)
                                    .setContentTitle("Natural Security")
                                    .setTicker("Natural Security")
                                    .setContentText("Natural Security")
                                    .setSmallIcon(R.mipmap.ic_notify)
                                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                    .setCustomBigContentView(notificationView)
                                    .setOngoing(true).build();
                        } else {
                            notification = new NotificationCompat.Builder(this)
                                    .setContentTitle("Natural Security")
                                    .setTicker("Natural Security")
                                    .setContentText("Natural Security")
                                    .setSmallIcon(R.mipmap.ic_notify)
                                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                    .setCustomContentView(notificationView)
                                    .setOngoing(true).build();
                        }

                        // Uses id 101; a failure while building or posting is printed and the
                        // method goes on to return START_STICKY.
                        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                                notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                Context context = getApplicationContext();
                Logger logData = new Logger(getApplicationContext());
                // Role and enrolment are read again from settings instead of from the fields, so
                // stopping works even in a service instance that never handled a start action.
                Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "user_central", "false"));
                Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "User_Enrolled", "false"));
                // The central is stopped unconditionally. Advertising is stopped when the user is
                // enrolled, even if the service was disabled while it ran.
                if (isCentral) {
                    BleCentral central = BleCentral.getInstance(getApplicationContext(), Utils.getPhoneUuid(context));
                    central.stopCentral();
                    logData.append("#Ble", "Stop central");

                } else if (isUserEnrolled) {
                    //stop advert
                    try {
                        BlePeripheral advert = BlePeripheral.getInstance(getApplicationContext(), Utils.getPhoneUuid(context));
                        // Advertising is stopped only when the stored role is not central and the
                        // user is enrolled; a failure is printed and shown as a toast.
                        advert.StopAdvertise();
                        logData.append("#Ble", "Stop peripheral");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "erreur interne bluetooth , redemarrage app requis", Toast.LENGTH_LONG).show();
                    }
                }
                // Passing true removes the ongoing notification; stopSelf then ends the service,
                // and onDestroy logs it.
                stopForeground(true);
                stopSelf();
            }
            return START_STICKY;
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");
    }

}
