package jaldetor.jaldetor.com.amanshs3lib.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebView;

import com.jaldetor.blelibrary.BleUtils.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.BuildConfig;

/**
 * Shared helpers: the settings file, the device's RSA key pair, the phone's BLE UUIDs and the
 * app state sent to the page.
 */
public class Utils {

    private static final String RSA_PRIVATE_FILE = "rsa_private.der";
    private static final String RSA_PUBLIC_FILE = "rsa_public.der";

    /**
     * The UUIDs that BlePeripheral falls back on, the ones MatchOnWad.CutAndSaveUUID derives from
     * a service UUID whose segment is 54447376.
     */
    private static final String DEFAULT_SERVICE_UUID = "54447376-2D54-7275-7374-44657369676E";
    private static final String DEFAULT_WRITE_UUID = "54447772-2D54-7275-7374-44657369676E";
    private static final String DEFAULT_NOTIFY_UUID = "54447264-2D54-7275-7374-44657369676E";

    /**
     * The settings that the page shows, each with the default that the code reads it with.
     */
    private static final String[][] PAGE_STATE = {
            {"user_first_time", "true"}, {"user_first_tat", "true"}, {"user_sesame", ""},
            {"user_serial", ""}, {"account_activated", "false"},
            {"smartphone_referenced", "SMReferencedTypeNotConnected"}, {"User_Enrolled", "false"},
            {"Bluetooth_Enable", "true"}, {"user_bluetooth", "false"}, {"user_notif", "false"},
            {"user_geolocation", "false"}, {"user_central", "false"},
            {"ble_communication", "central"}, {"isStarted_ble", "false"},
            {"enrolementPage", "false"}, {"fingerprit_enabled", "false"}};

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(BuildConfig.PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static String readSharedSetting(Context context, String key, String defaultValue) {
        return settings(context).getString(key, defaultValue);
    }

    public static void saveSharedSetting(Context context, String key, String value) {
        settings(context).edit().putString(key, value).apply();
    }

    public static void deleteSharedKey(Context context, String key) {
        settings(context).edit().remove(key).apply();
    }

    /**
     * Empties the settings file and the app's internal files (the RSA key pair and the crypto
     * library's keys among them).
     */
    public static void deleteAllData(Context context) {
        settings(context).edit().clear().apply();
        Command.DeleteInternalFolder(context.getFilesDir());
    }

    /**
     * The service, write and notify UUIDs, in the order PhoneService reads them.
     */
    public static ArrayList<UUID> getPhoneUuid(Context context) {
        ArrayList<UUID> uuids = new ArrayList<>();
        uuids.add(UUID.fromString(readSharedSetting(context, Preferences.PHONE_SERVICE_UUID, DEFAULT_SERVICE_UUID)));
        uuids.add(UUID.fromString(readSharedSetting(context, Preferences.WRITE_CHAR_UUID, DEFAULT_WRITE_UUID)));
        uuids.add(UUID.fromString(readSharedSetting(context, Preferences.NOTIFY_CHAR_UUID, DEFAULT_NOTIFY_UUID)));
        return uuids;
    }

    /**
     * Creates a new 2048-bit RSA key pair in the app's private storage, replacing any earlier one.
     */
    public static void GenerateRSa(Context context) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        writeFile(new File(context.getFilesDir(), RSA_PRIVATE_FILE), pair.getPrivate().getEncoded());
        writeFile(new File(context.getFilesDir(), RSA_PUBLIC_FILE), pair.getPublic().getEncoded());
    }

    public static PublicKey GetPublicRsa(Context context) throws Exception {
        byte[] encoded = Files.readAllBytes(new File(context.getFilesDir(), RSA_PUBLIC_FILE).toPath());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * The public key as PEM text, the form the server reads at signup and restore.
     */
    public static String formatPublicRsa(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)
                + "\n-----END PUBLIC KEY-----";
    }

    /**
     * Signs the text (SHA256withRSA over its UTF-8 bytes) with the private key, so that the server
     * can check it against the public key sent at signup.
     */
    public static byte[] Cypher_Rsa(Context context, String text) throws Exception {
        byte[] encoded = Files.readAllBytes(new File(context.getFilesDir(), RSA_PRIVATE_FILE).toPath());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    public static byte[] hexStringToByteArray(String s) {
        return Command.hexStringToByteArray(s);
    }

    /**
     * Sends the app state that the settings hold to the page.
     */
    public static void UpdateInfo(WebView webView, Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("command", "updateInfo");
            for (String[] setting : PAGE_STATE) {
                info.put(setting[0], readSharedSetting(context, setting[0], setting[1]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        executeResponse(webView, info);
    }

    /**
     * Tells the page which BLE role the phone takes ("central" or "peripheral").
     */
    public static void UpdateCommunication(WebView webView, Context context, String mode) {
        JSONObject communication = new JSONObject();
        try {
            communication.put("command", "communication");
            communication.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        executeResponse(webView, communication);
    }

    public static void showErrorAdvertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Bluetooth")
                .setMessage("Ce téléphone ne peut pas émettre en Bluetooth Low Energy.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showCentralBluetoothDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Bluetooth")
                .setMessage("Ce téléphone ne peut pas émettre : il recherchera lui-même les lecteurs.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Hands data to the page's window.naturalSecurity.executeResponse. Runs on the UI thread.
     */
    public static void executeResponse(WebView webView, JSONObject data) {
        if (webView != null) {
            webView.loadUrl("javascript: window.naturalSecurity.executeResponse(" + data.toString() + ")");
        }
    }

    private static void writeFile(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
