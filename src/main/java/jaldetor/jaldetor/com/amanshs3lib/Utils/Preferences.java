/*
 * Holds the key names under which the app stores its settings, plus a few helpers that read and
 * set option flags in the private preferences file. Each helper opens that file by name on every
 * call, so it needs only a Context. Option flags are kept as the strings "true" and "false", not
 * as booleans, so callers compare text. Apart from the option flags, this class itself reads or
 * writes none of the keys it defines.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("ALL")
public class Preferences {

    public static final int APIVERSION = 46;

    /**
     * The string values are the names saved on the device. Changing one leaves values stored under
     * the old name unreachable, while the Java constant names can be renamed freely.
     */
    public static final String PREF_USER_SESAME = "user_sesame";
    public static final String USER_ENABLE = "Bluetooth_Enable";
    public static final String USER_AUTH = "User_Auth";

    public static final String PROOF = "alea_proof";
    public static final String LOGIN_ERROR = "5004";
    public static final String USER_ENROLLED = "User_Enrolled";

    public static final String USER_CENTRAL = "user_central";


    public static final String USER_GROUPS = "user_Groups";

    public static final String NSBIS_OPTION = "nsbis_options";

    public static final String PREF_USER_PIN = "user_pin";

    public static final String URL_CONNECT = "URL_Connect";

    public static final String FINGERPRINT_ENABLED = "fingerprit_enabled";


    public static final String PREF_USER_NOT_SIGNUP = "user_first_time";

    public static final String PREF_USER_NOT_TAKEATOUR = "user_first_tat";

    public static final String PREF_USER_EMAIL = "user_email";

    /**
     * Logger reads this to prefix log file names, and QrCodeGenerator sends it as serialId in the
     * OTP revocation request. An empty value makes log names start with just the underscore.
     */
    public static final String PREF_USER_SERIAL = "user_serial";


    public static final String PREF_USER_GEOLOC = "user_geolocation";

    public static final String PHONE_SERVICE_UUID = "PHONE_SERVICE_UUID";
    public static final String NOTIFY_CHAR_UUID = "NOTIFY_CHAR_UUID";
    public static final String WRITE_CHAR_UUID = "WRITE_CHAR_UUID";
    public static final String AUTH_FINISHED = "auth_finish";

    // notifications
    public static final String PREF_USER_NOTIF = "user_notif";
    public static final String notificationsTypeTransaction = "notificationsTypeTransaction";
    public static final String notificationsTypeNewService = "notificationsTypeNewService";
    public static final String notificationsTypeNewPointAcceptation = "notificationsTypeNewPointAcceptation";
    public static final String notificationsTypeNewPointEnrolment = "notificationsTypeNewPointEnrolment";


    /**
     * Holds the JSON array text written by OTPManager, with one object per code holding its used
     * flag and, once used, its UTC date.
     */
    public static final String OTP_RAW_DATA = "OTP_Data";

    /**
     * OTPManager compares this against the current UTC time. Only its first 23 characters are
     * parsed, so a trailing zone suffix is ignored.
     */
    public static final String OTP_REVOCATION_DATE = "OTP_Revoc_Date";

    public static final String DEMO_USER_PIN = "demo_user_pin";

    public static final String USER_COOKIE = "CookieHS3";


    public static final String USER_EMAIL = "email";
    public static final String USER_FIRSTNAME = "firstname";
    public static final String USER_LASTNAME = "lastname";
    public static final String USER_ADRESS_ZIP = "zipcode";
    public static final String USER_ADRESS_CITY = "city";
    public static final String USER_ADDRESS = "address";
    public static final String USER_BIRTHDATE = "birthdate";


    public static final String OA_URL = "url_OA";
    public static final String OA_enable = "enabled_OA";
    public static final String PERMISSION_AUTHORIZED = "permission_authorized";
    public static final String OAUTH_LOGIN_REQUIRED = "login_required";

    public static final String RetryRequest_enable = "enable_RetryRequest";

    public static final String ACCOUNT_ACTIVATED = "account_activated";

    public static final String TOKEN_ACTIVATED = "qualif_choosed";
    public static final String NEW_TOKEN = "token_reNew";

    public static final String ADDR_SERVER = "adress_server";
    public static final String ADDR_REQUEST = "adress_request";

    public static final String SMARTTOKEN = "smartToken";
    public static final String SPS_NAME = "spsNameBar";


    public static final String USER_AUTH_TIME = "user_auth_time";


    public static final String SMARTPHONE_REFERENCED = "smartphone_referenced";


    public static final  String BEACON_UUID = "BEACON_UUID";


    public static final String BLE_COMMUNICATION = "ble_communication";
    public static final String CONNECTIVITY = "connectivity";

    public static final String IS_BLE_STARTED = "isStarted_ble";

    public static final String PREFIX_ADV = "PREFIX_ADVERTISING";
    public static final String HAS_PAIRINGSCREEN = "has_apairingScreen";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String ACCEPT_UPDATE_TOKEN = "acceptUpdateToken";
    public static final String PREF_USER_PREVIOUS_TOKEN_PUSH = "previous_token_push";
    public static final String PREF_USER_TOKEN_PUSH = "token_push";
    /**
     * Has the same file name as the PREFERENCES_FILE value in BuildConfig. Every helper below
     * opens it in private mode, so they all share one store.
     */
    private static final String PREFERENCES_FILE = "Apptao_Settings";


    public static final String PREF_USER_ENROLEMENT_PAGE = "enrolementPage";


    public static final String PREF_USER_BLUETOOTH = "user_bluetooth";


    public static final String PREF_USER_ACCEPT_CPU = "user_accept_cpu";



    /**
     * The key is written as a literal here and in EnableQrcodeOptions, so both must be kept
     * identical. Returns "false" when the flag was never set.
     */
    public static String GetQrcode(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);

        return sharedPref.getString("QrCode_option", "false");
    }

    /**
     * Unlike the other flags, this one defaults to "true", and DisableNsBisOptions is how this
     * class turns it off.
     */
    public static String GetNSBIS(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);

        return sharedPref.getString(NSBIS_OPTION, "true");
    }

    public static String GetOAState(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);

        return sharedPref.getString(OA_enable, "false");
    }

    public static String GetRetryRequest(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);

        return sharedPref.getString(RetryRequest_enable, "false");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an immediate Get sees "true" but a crash right after may lose it. In this class the OA, QR
     * code and retry flags are only ever set to "true".
     */
    public static void EnableOAOptions(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(OA_enable, "true");
        editor.apply();
    }

    public static void EnableQrcodeOptions(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("QrCode_option", "true");
        editor.apply();
    }

    public static void EnableRetryRequest(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(RetryRequest_enable, "true");
        editor.apply();
    }

    public static void DisableNsBisOptions(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(NSBIS_OPTION, "false");
        editor.apply();
    }

    /**
     * Stores the group text as given and replaces any earlier value. This class defines no getter
     * for it.
     */
    public static void EnableGroupsOptions(Context ctx, String Groups) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(Preferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(USER_GROUPS, Groups);
        editor.apply();
    }


}
