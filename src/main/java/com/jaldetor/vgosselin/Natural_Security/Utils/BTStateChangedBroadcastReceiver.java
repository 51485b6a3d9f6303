/*
 * Reacts to Bluetooth adapter state broadcasts by stopping or restarting the app's BLE role and
 * telling registered listeners. When the adapter turns off, it stops either the central scan or
 * the peripheral advertising, chosen by the "user_central" setting, stores "user_bluetooth" as
 * "false" and shows a dialog offering to turn Bluetooth back on. When the adapter turns on, it
 * switches to the central role if the adapter cannot advertise, notifies the listeners, and
 * restarts the central or a delayed advertisement according to shared settings. The dialog's
 * positive button runs the same restart logic right after asking the adapter to enable. Both
 * listeners sit in static fields, so one registration through the setters serves every receiver
 * instance.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.jaldetor.blelibrary.BleCentral;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.vgosselin.Natural_Security.R;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class BTStateChangedBroadcastReceiver extends BroadcastReceiver {

    /**
     * One listener per kind is kept; each setter call replaces the previous one, and null turns
     * the callbacks off, since every call site checks for null first.
     */
    private static OnStatusBluetoothListener mListenerBluetooth;
    private static OnStatusCommunicationListener mListenerCommunication;

    public static void setListenerBluetoothState(OnStatusBluetoothListener eventListener) {
        mListenerBluetooth = eventListener;
    }

    public static void setListenerCommunicationState(OnStatusCommunicationListener eventListener) {
        mListenerCommunication = eventListener;
    }

        public interface OnStatusBluetoothListener
        {
            /**
             * Called with true when the adapter reaches the on state or the dialog's enable button
             * is pressed, and from the dialog's other button with the adapter's enabled state at
             * click time.
             */
            void onBluetoothState(Boolean isActive);
        }

    public interface OnStatusCommunicationListener
    {
        /**
         * Called only when the adapter turns on without multiple-advertisement support, after the
         * central role has been stored.
         */
        void onBluetoothCommunication();
    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        // -1 matches none of the handled states, so an intent without the extra takes the default
        // branch and changes nothing.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        Logger logData= new Logger(context);
        switch (state) {
            case BluetoothAdapter.STATE_OFF: {
                logData.append("#Bluetooth","bluetooth Off");

                    // Settings are stored as strings and parsed with Boolean.valueOf, which gives
                    // true only for "true" in any case; the defaults mean that until
                    // "user_first_time" is stored as something other than "true", no role is
                    // stopped.
                    Boolean isUserFirstTime = Boolean.valueOf(Utils.readSharedSetting(context, "user_first_time", "true"));
                    Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(context, "user_central", "false"));
                    // Only one role is stopped: the central when "user_central" is "true",
                    // otherwise the advertiser; on a first run neither is touched.
                    if (isCentral && !isUserFirstTime) {
                        BleCentral central = BleCentral.getInstance(context, Utils.getPhoneUuid(context));
                        central.stopCentral();
                        Log.d("Central", "stop scan");
                    } else if(!isUserFirstTime){
                        BlePeripheral advert = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                        advert.StopAdvertise();
                    }
                    // The dialog is shown on every off broadcast, first run included.
                    showbluetoothDialog(context);

                // Written after the role is stopped; the on-state branch below does not write this
                // setting back.
                Utils.saveSharedSetting(context , "user_bluetooth" , "false");


                break;
            }
            case BluetoothAdapter.STATE_ON:
                logData.append("#Bluetooth","bluetooth ON");
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // An adapter that cannot run multiple advertisements cannot serve as a peripheral,
                // so the central role is stored before the branches below read "user_central",
                // which makes them start the central.
                if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                    Utils.saveSharedSetting(context, "user_central", "true");
                    if (mListenerCommunication != null)
                        mListenerCommunication.onBluetoothCommunication();
                }

                // Defaults when nothing is stored: service enabled, user not enrolled, not on the
                // enrolment page.
                final Boolean isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(context, "Bluetooth_Enable", "true"));
                Boolean isUserFirstTime = Boolean.valueOf(Utils.readSharedSetting(context, "user_first_time", "true"));
                final Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(context, "User_Enrolled", "false"));
                Boolean isEnrolmentPage = Boolean.valueOf(Utils.readSharedSetting(context, "enrolementPage", "false"));

                // Listeners hear true before any restart is tried, whatever the first-run or
                // enrolment state.
                if(mListenerBluetooth != null) {
                    mListenerBluetooth.onBluetoothState(true);

                }

                //if app on enrollement, we start advert
                if(!isUserFirstTime && isEnrolmentPage){
                    // The enrolment page branch wins over the one below: on that page the role
                    // restarts even when the user is not enrolled or the service setting is off,
                    // as long as it is not the first run.
                    Boolean isCentral= Boolean.valueOf(Utils.readSharedSetting(context, "user_central", "false"));
                    if (isCentral){
                        BleCentral central= BleCentral.getInstance(context,Utils.getPhoneUuid(context));
                        // Serial and sesame default to empty strings when not stored and are
                        // passed unchanged to the central.
                        String serial=Utils.readSharedSetting(context, "user_serial", "");
                        String sesame=Utils.readSharedSetting(context, "user_sesame","");
                        // A failure to start the central is printed and swallowed, and the "start
                        // scanning" log below is written either way.
                        try {
                            central.startCentral(serial, sesame, Utils.getPhoneUuid(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("Central","start scanning");
                    }
                    else{
                        try{
                            // The advertiser starts 150 ms later on a Handler bound to the current
                            // thread's looper; the settings are read again when the runnable runs,
                            // so values stored in between are used.
                            Handler myTimerHandler = new Handler();
                            myTimerHandler.postDelayed(new Runnable() {
                                public void run() {
                                    String serial = Utils.readSharedSetting(context, "user_serial", "");
                                    String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                                    BlePeripheral advert = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                                    try {
                                        // The advertising prefix falls back to "TD" when the
                                        // setting is missing.
                                        advert.startAdvertise(serial, sesame, Utils.readSharedSetting(context,"PREFIX_ADVERTISING","TD"), Utils.getPhoneUuid(context));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            },150);

                        }catch (Exception e){
                            // Only failures in creating the Handler or posting the runnable reach
                            // here and show the toast; errors inside the delayed start are printed
                            // inside the runnable with no toast.
                            e.printStackTrace();
                            Toast.makeText(context, "Erreur interne bluetooth , redémarrage app requis", Toast.LENGTH_LONG).show();
                        }
                    }
                }else if (!isUserFirstTime && isServiceEnable && isUserEnrolled ) {
                    // Outside the enrolment page a restart needs all three of: "user_first_time"
                    // not "true", "Bluetooth_Enable" "true" (or unset), and "User_Enrolled"
                    // "true"; for example an enrolled user who turned the service off gets no
                    // restart.
                    Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(context, "user_central", "false"));
                    if (isCentral) {
                        BleCentral central = BleCentral.getInstance(context, Utils.getPhoneUuid(context));
                        String serial = Utils.readSharedSetting(context, "user_serial", "");
                        String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                        try {
                            central.startCentral(serial, sesame, Utils.getPhoneUuid(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("Central", "start scanning");
                    } else {
                        try {
                            // Same 150 ms delayed advertising start as in the enrolment page
                            // branch.
                            Handler myTimerHandler = new Handler();
                            myTimerHandler.postDelayed(new Runnable() {
                                public void run() {
                                    String serial = Utils.readSharedSetting(context, "user_serial", "");
                                    String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                                    BlePeripheral advert = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                                    try {
                                        advert.startAdvertise(serial, sesame, Utils.readSharedSetting(context, "PREFIX_ADVERTISING", "TD"), Utils.getPhoneUuid(context));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 150);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Erreur interne bluetooth , redémarrage app requis", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Transitional states such as turning on or turning off are ignored.
            default:

                break;
        }
    }

    /**
     * Builds the dialog with the context the broadcast delivered; the positive button enables
     * Bluetooth and restarts the role, the negative button only reports the adapter's state to the
     * listener.
     */
    private static void showbluetoothDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.builder_title_broadcastblue);
        builder.setMessage(R.string.builder_message_broadcastblue);
        String positiveText = context.getString(R.string.builder_ok_broadcastblue);
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();

                        // enable() only requests the change and returns before the adapter is on,
                        // so the restart below runs straight away rather than after the on state
                        // is reached.
                        blueAdapter.enable();
                        final Boolean isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(context, "Bluetooth_Enable", "true"));
                        Boolean isUserFirstTime = Boolean.valueOf(Utils.readSharedSetting(context, "user_first_time", "true"));
                        final Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(context, "User_Enrolled", "false"));
                        Boolean isEnrolmentPage = Boolean.valueOf(Utils.readSharedSetting(context, "enrolementPage", "false"));

                        if(mListenerBluetooth != null) {
                            // Listeners are told true as soon as enabling is requested, before the
                            // adapter confirms it.
                            mListenerBluetooth.onBluetoothState(true);

                        }
                        // Same branch order and conditions as the on-state handling in onReceive.
                        if(!isUserFirstTime && isEnrolmentPage) {
                            Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(context, "user_central", "false"));
                            if (isCentral) {
                                BleCentral central = BleCentral.getInstance(context, Utils.getPhoneUuid(context));
                                String serial = Utils.readSharedSetting(context, "user_serial", "");
                                String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                                try {
                                    central.startCentral(serial, sesame, Utils.getPhoneUuid(context));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d("Central", "start scanning");
                            } else {
                                try {
                                    Handler myTimerHandler = new Handler();
                                    // Advertising is delayed 250 ms here, against 150 ms in
                                    // onReceive.
                                    myTimerHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            String serial = Utils.readSharedSetting(context, "user_serial", "");
                                            String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                                            BlePeripheral advert = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                                            try {
                                                advert.startAdvertise(serial, sesame, Utils.readSharedSetting(context, "PREFIX_ADVERTISING", "TD"), Utils.getPhoneUuid(context));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 250);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Erreur interne bluetooth , redémarrage app requis", Toast.LENGTH_LONG).show();
                                }
                            }
                        }else if (!isUserFirstTime && isServiceEnable && isUserEnrolled ) {
                            Boolean isCentral = Boolean.valueOf(Utils.readSharedSetting(context, "user_central", "false"));
                            if (isCentral) {
                                BleCentral central = BleCentral.getInstance(context, Utils.getPhoneUuid(context));
                                String serial = Utils.readSharedSetting(context, "user_serial", "");
                                String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                                try {
                                    central.startCentral(serial, sesame, Utils.getPhoneUuid(context));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d("Central", "start scanning");
                            } else {
                                try {
                                    Handler myTimerHandler = new Handler();
                                    // Same 250 ms delayed advertising start as the enrolment page
                                    // branch of this dialog.
                                    myTimerHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            String serial = Utils.readSharedSetting(context, "user_serial", "");
                                            String sesame = Utils.readSharedSetting(context, "user_sesame", "");
                                            BlePeripheral advert = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                                            try {
                                                advert.startAdvertise(serial, sesame, Utils.readSharedSetting(context, "PREFIX_ADVERTISING", "TD"), Utils.getPhoneUuid(context));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 250);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Erreur interne bluetooth , redémarrage app requis", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
        String negativeText = context.getString(R.string.builder_nok_broadcastblue);
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();

                        // The state is read at click time, so if Bluetooth was turned on by other
                        // means while the dialog was open, listeners hear true.
                        if(!blueAdapter.isEnabled()){
                            if(mListenerBluetooth != null)
                                mListenerBluetooth.onBluetoothState(false);
                        }else{
                            if(mListenerBluetooth != null)
                                mListenerBluetooth.onBluetoothState(true);
                        }


                    }
                });
        // The dialog is not kept in a field, so nothing in this class can dismiss it later.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
