/*
 * Starts and stops this phone's Bluetooth LE role for enrolment. When the adapter supports
 * multiple advertisement, the phone advertises as a peripheral; otherwise it can run as a central.
 * State is recorded in shared settings. start writes "isStarted_ble" true first and sets it back
 * to false on each failure path. stop and reset read the "ble_communication" value written by
 * start to decide which role to shut down. reset also stops the transaction service, suppresses
 * the enrolment through a Command and clears "User_Enrolled".
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.jaldetor.blelibrary.BleCentral;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.blelibrary.BleUtils.Command;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Preferences;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class Enrolment {


    private String ReqAdress;
    private Context context;
    private static Enrolment instance = null;
    private String Lang;

    /**
     * Only the first call's context and Lang are kept. Later arguments are ignored.
     */
    public static Enrolment getInstance(Context context, String Lang){

        if (instance == null) {
            Log.d("Static","instanciation Enrolment");
            instance = new Enrolment(context, Lang);
        }

        return instance;
    }

    public Enrolment(Context _context, String Lang)
    {
        context=_context;
        this.Lang = Lang;
    }
    /**
     * Both flags are stored as strings. Boolean.valueOf returns true only for "true", in any
     * letter case.
     */
    public Boolean isStarted()
    {
        return Boolean.valueOf(Utils.readSharedSetting(context,"isStarted_ble","false"));
    }
    public Boolean isEnrolled()
    {
        return Boolean.valueOf(Utils.readSharedSetting(context,"User_Enrolled","false"));
    }
    /**
     * Uses the context argument, not the stored one. Incompatibility is reported only when
     * Bluetooth is on and multiple advertisement is unsupported. With Bluetooth off it returns
     * true and shows no dialog.
     */
    public Boolean isSmartphoneCompatible(Context context) {
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        Boolean result=true;
        if (mBluetoothAdapter.isEnabled()){
            if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                // No Peripheral mode is supported
                Utils.showErrorAdvertDialog(context);
                result=false;
            }
        }
        return result;
    }
    /**
     * Returns false when serial or sesame is missing, Bluetooth is off or starting the radio
     * throws. Every other path returns true.
     */
    public Boolean start(Context context) {
        Boolean result=true;
        String serial = null;
        String sesame = null;

        // These flags are written before any check, so failing paths must reset "isStarted_ble"
        // themselves.
        Utils.saveSharedSetting(context,"isStarted_ble","true");
        Utils.saveSharedSetting(context,"user_accept_cpu","true");

        serial = Utils.readSharedSetting(context,"user_serial","");
        sesame= Utils.readSharedSetting(context,"user_sesame","");

        Utils.saveSharedSetting(context,"enrolementPage","true");

        final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

        if ((serial.equals("")||sesame.equals(""))){
            Utils.saveSharedSetting(context,"isStarted_ble","false");
            return false;
        }
        else{
            if (!mBluetoothAdapter.isEnabled()) {
                Utils.saveSharedSetting(context,"isStarted_ble","false");
                return false;
            } else {
                // Central mode is attempted only when the preference returned by
                // Preferences.GetNSBIS parses as true.
                if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                    /*
                     * No Peripheral mode is supported so we check if phone is compatible
                     * with central mode
                     */
                    if (Boolean.valueOf(Preferences.GetNSBIS(context)))
                    {
                        // we ask user to know if he want to be a central
                        Utils.showCentralBluetoothDialog(context);

                        ArrayList<UUID> phoneUUID;
                        // Recording "central" here is what makes stop and reset call stopCentral
                        // later.
                        Utils.saveSharedSetting(context,"user_central","true");
                        Utils.saveSharedSetting(context,"ble_communication","central");
                        phoneUUID=Utils.getPhoneUuid(context);
                        BleCentral central=BleCentral.getInstance(context, Utils.getPhoneUuid(context));
                        try {
                            central.startCentral(serial,sesame,phoneUUID);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            Utils.saveSharedSetting(context,"isStarted_ble","false");
                            result=false;
                        }

                    }
                    else{
                        Utils.showErrorAdvertDialog(context);
                    }
                }
                else {
                    // we can advertise in peripheral
                    Utils.saveSharedSetting(context,"ble_communication","peripheral");

                    BlePeripheral advert=BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                    try {
                        advert.startAdvertise(serial,sesame, Utils.readSharedSetting(context,"PREFIX_ADVERTISING","TD"), Utils.getPhoneUuid(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.saveSharedSetting(context,"isStarted_ble","false");
                        result=false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Always returns true. When the user is already enrolled, only the flags are cleared and the
     * BLE role is left running. A missing "ble_communication" value is treated as central.
     */
    public Boolean stop() {
        Utils.saveSharedSetting(context,"isStarted_ble","false");
        Utils.saveSharedSetting(context,"enrolementPage","false");
        Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(context,"User_Enrolled","false"));

        if(!isUserEnrolled) {
            String bleCommunication = Utils.readSharedSetting(context,"ble_communication","central");
            if(bleCommunication.equals("central")) {
                BleCentral central = BleCentral.getInstance(context, Utils.getPhoneUuid(context));
                central.stopCentral();
            } else {
                BlePeripheral advert = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
                advert.StopAdvertise();
            }
        }

        return true;
    }

    /**
     * Returns false only when building the JSON or obtaining the Command throws, and each of these
     * cases is reported through RequestJs.CaseException("reset"). When the user is not enrolled,
     * nothing is stopped and the method returns true.
     */
    public Boolean reset() {
        JSONObject Data = new JSONObject();
        try {
            Data.put("command", "reset");
            Data.put("success", true);

        } catch (JSONException e) {
            e.printStackTrace();
            RequestJs.CaseException("reset");
            return false;
        }

        Boolean isUserEnrolled= Boolean.valueOf(Utils.readSharedSetting(context,"User_Enrolled","false"));
        if (isUserEnrolled){
            BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
            // The BLE role is stopped only while the adapter is on.
            if(blueAdapter.isEnabled()) {
                String communicationMode = Utils.readSharedSetting(context, "ble_communication", "central");

                if(communicationMode.equals("central")) {
                    BleCentral.getInstance(context, Utils.getPhoneUuid(context)).stopCentral();
                }
                else {
                    BlePeripheral.getInstance(context, Utils.getPhoneUuid(context)).StopAdvertise();
                }
            }

            String sesame=Utils.readSharedSetting(context,"user_sesame","");
            Command command =null;
            try {
                command = Command.getInstance(context,sesame);
            } catch (Exception e) {
                e.printStackTrace();
                RequestJs.CaseException("reset");
                return false;
            }
            // The transaction service is stopped before the enrolment is suppressed and the flag
            // is cleared. If Command creation fails, none of these steps runs and "User_Enrolled"
            // stays true.
            MatchOnWad.getInstance(context,Utils.readSharedSetting(context, "adress_request",""),this.Lang).StopTransactionService();
            command.SuppressEnrollment();
            Utils.saveSharedSetting(context,"User_Enrolled","false");

        }
        return true;
    }
}
