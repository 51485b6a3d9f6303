/*
 * Runs a foreground service that watches one beacon region and starts Bluetooth LE communication
 * while the device is inside it, as either a central or a peripheral, stopping it again on exit. A
 * start action sets up the beacon manager and binds it when the user is enrolled and the Bluetooth
 * setting is on, then shows the ongoing notification. A stop action also asks ForegroundService to
 * stop and ends this service. Once bound, onBeaconServiceConnect registers the region callback and
 * starts monitoring. The region callback and the adapter state receiver both redraw the same
 * notification and share mbluethootStarted.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jaldetor.blelibrary.BleCentral;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.vgosselin.Natural_Security.MainActivity;
import com.jaldetor.vgosselin.Natural_Security.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class OreoScan extends Service implements BeaconConsumer {
    /**
     * The library's outside state; the region callback treats every other state value as inside.
     */
    private static final Integer EXIT = MonitorNotifier.OUTSIDE;

    /**
     * Stays null unless a start action passed the enrollment and setting checks, which is why
     * onDestroy tests it before unbinding.
     */
    private BeaconManager mbeaconManager;
    /**
     * Kept so it can be unregistered before the next command registers a new one, and again in
     * onDestroy.
     */
    private BroadcastReceiver mbluetoothReceiver;
    /**
     * logData, serial and sesame are filled by each region state callback and then read by
     * StartBTCommunication, so communication always uses the values loaded by the latest state
     * change.
     */
    private Logger logData;
    private String serial;
    private String sesame;
    /**
     * Set once the service has gone foreground, so repeated start actions don't call
     * startForeground again; cleared by the stop action.
     */
    private boolean isStarted = false;
    /**
     * Assumed on until an adapter off broadcast arrives; a region exit only restores the default
     * text while this is true, so the off text stays visible.
     */
    private boolean mbluethootStarted = true;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* Used to start or stop the foreground beacon scan. */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without a command, so nothing is
        // set up and no receiver is registered.
        if (intent != null) {

            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_SCAN_ACTION)) {
                Log.d("beacon", "foreground service is now up");
                BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothManager.getAdapter();

                // Settings are stored as strings and parsed with Boolean.valueOf: a missing
                // enrollment flag counts as false, and a missing Bluetooth setting counts as true.
                Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "User_Enrolled", "false"));
                Boolean isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "Bluetooth_Enable", "true"));

                if (isServiceEnable && isUserEnrolled) {
                    mbeaconManager = BeaconManager.getInstanceForApplication(this);
                    // Registers a parser for this layout so advertisements matching it are
                    // recognised as beacons for region monitoring.
                    mbeaconManager.getBeaconParsers().add(new BeaconParser().
                            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

                    // Scanning lasts 3 s and is followed by a 5 s pause, so one cycle takes 8 s.
                    mbeaconManager.setForegroundScanPeriod(3000L);
                    mbeaconManager.setForegroundBetweenScanPeriod(5000L);

                    BeaconManager.setDebug(false);
                    // An exit is reported only after 15 s without a sighting, which is almost two
                    // full 8 s cycles, so a single missed scan doesn't end communication.
                    BeaconManager.setRegionExitPeriod(15000L);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        BeaconManager.setAndroidLScanningDisabled(true);
                    }

                    // Binding is asynchronous; the library calls onBeaconServiceConnect when it is
                    // ready, and that is where monitoring begins.
                    mbeaconManager.bind(this);
                }
                new Logger(getApplicationContext()).append("#service", "OreoScan start");
                // Runs even when the checks failed and nothing was bound, so the service goes
                // foreground either way.
                StartNotification();
            } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_SCAN_ACTION)) {
                Log.d("beacon", "foreground service is now down");
                // Also sends the stop action to ForegroundService before this service leaves the
                // foreground and stops itself.
                Intent closeForegroundIntent = new Intent(getApplicationContext(), ForegroundService.class);
                closeForegroundIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
                startService(closeForegroundIntent);
                stopForeground(true);
                isStarted = false;
                stopSelf();
            }

            // Bluetooth adapter state changes switch the notification between its off text and its
            // default scanning text. The receiver of an earlier intent is replaced.
            if (mbluetoothReceiver != null) unregisterReceiver(mbluetoothReceiver);
            mbluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    manageText(intent);
                }
            };
            registerReceiver(mbluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            // Asks the system to recreate the service after it is killed; the recreated call
            // arrives with a null intent and takes the else branch.
            return START_STICKY;
        } else {
            return START_REDELIVER_INTENT;
        }
    }



    private void manageText(Intent data) {
        // A missing extra yields -1, and the transitional turning on/off states fall into default,
        // so only the final on and off states change anything.
        switch (data.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            case BluetoothAdapter.STATE_OFF:
                mbluethootStarted = false;
                // "off" is the special status that makes getMyNotification show the Bluetooth off
                // text.
                updateNotification("off");
                break;
            case BluetoothAdapter.STATE_ON:
                mbluethootStarted = true;
                // A null status restores the default scanning text.
                updateNotification(null);
                break;
            default:
                break;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (mbeaconManager != null) {

            mbeaconManager.unbind(this);
        }
        if (mbluetoothReceiver != null)
            unregisterReceiver(mbluetoothReceiver);
    }

    @Override
    public void onBeaconServiceConnect() {

        // The notifier is added before monitoring starts, so it is already in place for the first
        // state callback.
        addMonitorManager();

        try {
            // The UUID comes from settings, with a built-in default. The null major and minor ids
            // make the region match any beacon carrying that UUID.
            Identifier beaconUUID = Identifier.parse(Utils.readSharedSetting(getApplicationContext(), "BEACON_UUID", "F6820757-9AE2-46E1-B9BF-1DEDC12CBC6D"));
            Region region = new Region("beacon", beaconUUID, null, null);
            if (mbeaconManager.isAnyConsumerBound())
                Log.d("Advert", "beaconManager is Bound");
            else
                Log.d("Advert", "beaconManager was not Bound so we retry");
            // Stopping before starting restarts monitoring under the same region id, so a repeated
            // connect restarts it instead of keeping the old definition.
            mbeaconManager.stopMonitoringBeaconsInRegion(region);
            mbeaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            // On failure the error is only logged, and no region is monitored until the next
            // connect.
            Log.e("beacon", e.getMessage(), e);
        }
    }


    public void addMonitorManager() {
        mbeaconManager.addMonitorNotifier(new MonitorNotifier() {

            @Override
            public void didEnterRegion(Region region) {
                // Enter and exit only log; didDetermineStateForRegion does the actual work.
                Log.d("beacon", "App got beacon");

            }

            @Override
            public void didExitRegion(Region region) {
                Log.d("beacon", "App don't have beacon anymore");
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

                // Serial and sesame are reread on every state change, so settings changed since
                // the last call take effect on the next region transition.
                serial = Utils.readSharedSetting(getApplicationContext(), "user_serial", "");
                sesame = Utils.readSharedSetting(getApplicationContext(), "user_sesame", "");
                logData = new Logger(getApplicationContext());
                Logger activityLog = new Logger(getApplicationContext());
                activityLog.append("#Wake", "changeState region to " + Integer.toString(state));
                Log.d("beacon", "changeState region to" + Integer.toString(state));
                String sesame = Utils.readSharedSetting(getApplicationContext(), "user_sesame", "");

                // Example: an OUTSIDE state with Bluetooth on shows the default text and stops
                // communication, while with Bluetooth off the off text is left in place. Any other
                // state shows the welcome text built from the sesame just read and starts
                // communication.
                if (state == EXIT) {
                   if(mbluethootStarted) {
                       updateNotification(null);
                   }
                    StopBTCommunication();

                } else {
                    updateNotification(sesame);
                    StartBTCommunication();
                }
            }
        });
    }

    /**
     * The user_central setting picks the role. Uses the serial and sesame loaded by the last region
     * state callback.
     */
    private void StartBTCommunication() {
        // A missing user_central setting counts as false, which selects peripheral advertising.
        Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "user_central", "false"));
        Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "User_Enrolled", "false"));
        Boolean isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "Bluetooth_Enable", "true"));
        if (isServiceEnable && isUserEnrolled) {
            if (isCentral) {
                try {
                    // Failures here are only printed, while a peripheral failure also shows a
                    // toast asking for an app restart.
                    BleCentral central = BleCentral.getInstance(getApplicationContext(), Utils.getPhoneUuid(getApplicationContext()));
                    central.startCentral(serial, sesame, Utils.getPhoneUuid(getApplicationContext()));
                    logData.append("#Ble", "start central");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("Central", "entered in beacon range");
            } else {
                try {
                    BlePeripheral advert = BlePeripheral.getInstance(getApplicationContext(), Utils.getPhoneUuid(getApplicationContext()));
                    // The advertising prefix comes from settings, falling back to its built-in
                    // default.
                    advert.startAdvertise(serial, sesame, Utils.readSharedSetting(getApplicationContext(), "PREFIX_ADVERTISING", "TD"), Utils.getPhoneUuid(getApplicationContext()));
                    logData.append("#Ble", "start peripheral");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "erreur interne bluetooth , redemarrage app requis", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Central mode is always stopped. Peripheral advertising is stopped only while the user is
     * enrolled, even if the feature was disabled while it ran.
     */
    private void StopBTCommunication() {
        Context context = getApplicationContext();
        Logger activityLog = new Logger(getApplicationContext());
        // The role is read again at stop time, so the setting decides which side is stopped even
        // if it changed after the start.
        Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "user_central", "false"));
        Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "User_Enrolled", "false"));
        if (isCentral) {
            BleCentral central = BleCentral.getInstance(getApplicationContext(), Utils.getPhoneUuid(context));
            central.stopCentral();
            activityLog.append("#Ble", "Stop central");
        } else {
            if (isUserEnrolled) {
                try {
                    final BlePeripheral advert = BlePeripheral.getInstance(getApplicationContext(), Utils.getPhoneUuid(context));
                    advert.StopAdvertise();
                    activityLog.append("#Ble", "Stop peripheral");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "erreur interne bluetooth , redemarrage app requis", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void StartNotification() {

        if (!isStarted) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Goes foreground with the default scanning text; later states only replace the
            // notification through updateNotification.
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SCAN_SERVICE,
                    getMyNotification(null));
            isStarted = true;
        }
    }


    /**
     * A null status shows the default scanning text, "off" shows the Bluetooth off text, and any
     * other value is formatted into the welcome string and shown with the finger view. The time
     * uses the 12-hour "h:mm a" pattern with the French locale.
     */
    private Notification getMyNotification(String pStatus) {
        Notification notif = null;
        RemoteViews rV = new RemoteViews(this.getPackageName(), R.layout.foreground_scan_notification);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "h:mm a", Locale.FRANCE);
        String timeAMPM = dateFormat.format(new Date());
        rV.setTextViewText(R.id.timenow_scan_notification, timeAMPM);

        if (pStatus != null) {
            String welcome = this.getString(R.string.welcome_notification, pStatus);

            rV.setTextViewText(R.id.welcome_user_notification, welcome);
            rV.setViewVisibility(R.id.finger_notification, View.VISIBLE);
            rV.setViewVisibility(R.id.welcome_user_notification, View.VISIBLE);
            rV.setViewVisibility(R.id.finger2_notification, View.GONE);

            // The welcome views set just above are hidden again here, so the off case ends with
            // only the off text visible.
            if (pStatus.equals("off")) {
                rV.setViewVisibility(R.id.finger_notification, View.GONE);
                rV.setViewVisibility(R.id.welcome_user_notification, View.GONE);
                rV.setViewVisibility(R.id.finger2_notification, View.VISIBLE);
                rV.setTextViewText(R.id.finger2_notification, getText(R.string.scan_notification_off));

            }
        } else {

            rV.setViewVisibility(R.id.finger_notification, View.GONE);
            rV.setViewVisibility(R.id.welcome_user_notification, View.GONE);
            rV.setViewVisibility(R.id.finger2_notification, View.VISIBLE);
            rV.setTextViewText(R.id.finger2_notification, getText(R.string.scan_notification));
        }

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        try {
            // Up to API 23 the custom layout is set as the expanded view; on newer versions it is
            // the normal content view. Both versions are ongoing and use minimum priority.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                notif = new NotificationCompat.Builder(this).setContentTitle("Natural Security")
                        .setTicker("Natural Security").setContentText("Natural Security")
                        .setSmallIcon(R.mipmap.ic_notify)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                        .setCustomBigContentView(rV)
                        .setOngoing(true)
                        .build();
            } else {
                notif = new NotificationCompat.Builder(this).setContentTitle("Natural Security")
                        .setTicker("Natural Security").setContentText("Natural Security")
                        .setPriority(Notification.PRIORITY_MIN)
                        .setSmallIcon(R.mipmap.ic_notify)
                        .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                        .setCustomContentView(rV)
                        .setOngoing(true)
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null if building failed, and that null is what the caller receives.
        return notif;
    }

    private void updateNotification(String pStatus) {
        Notification notif = getMyNotification(pStatus);
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the foreground notification's id replaces that notification in place
            // instead of adding a second one.
            mgr.notify(Constants.NOTIFICATION_ID.FOREGROUND_SCAN_SERVICE, notif);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
