/*
 * Exercises each API group of a signed-up MatchOnWad under Robolectric, along with the SDK's news
 * and QR code helpers. Every test starts from SdkHost.signedUp. It then runs API calls through
 * SdkHost.call or json, which clear that listener's slot, run the call, drain the pending tasks
 * with AppHost.idle, and return what the listener received. The tests check local effects by
 * reading shared settings through setting(), the stored OTP list through OTPManager, and the
 * Bluetooth adapter through its Robolectric shadow.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.call;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.json;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.vgosselin.Natural_Security.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.QrCodeGenerator;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.appNews;

/** The jobs of Enrolment, Services, Transactions, Otps, Parameters and Ansd, and the SDK's news and QR code. */
@RunWith(RobolectricTestRunner.class)
public class SdkApiTest {

    /**
     * Both calls reach the adapter through the same system service. Setting the shadow's flags
     * here decides what the compatibility check and start() see, and the caller gets the adapter
     * back to inspect its name.
     */
    private static BluetoothAdapter adapter(boolean enabled, boolean advertises) {
        BluetoothAdapter adapter = ((BluetoothManager) SdkHost.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(enabled);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(advertises);
        return adapter;
    }

    @Test
    public void enrolmentStartStopResetAndCompatibility() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Context context = SdkHost.context();
        // Bluetooth is on but advertising is unsupported, which alone makes the phone
        // incompatible.
        adapter(true, false);
        assertFalse(sdk.enrolment.isSmartphoneCompatible(context));
        BluetoothAdapter adapter = adapter(true, true);
        assertTrue(sdk.enrolment.isSmartphoneCompatible(context));

        // Starting records isStarted_ble as "true" and renames the adapter with a "TD-" prefix;
        // stop sets the setting back to "false".
        assertTrue(sdk.enrolment.start(context));
        assertEquals("true", setting("isStarted_ble"));
        assertTrue(adapter.getName().startsWith("TD-"));
        sdk.SetCommunicationMethod("peripheral");
        assertTrue(sdk.enrolment.stop());
        assertEquals("false", setting("isStarted_ble"));

        // Collects every value the state service listener reports, so the test can check that
        // reset reports exactly one false.
        List<Boolean> service = new ArrayList<>();
        RequestJs.setStateServiceListener(service::add);
        // Marks the user enrolled first, so reset has a flag to clear.
        Utils.saveSharedSetting(context, "User_Enrolled", "true");
        assertTrue(sdk.enrolment.reset());
        assertEquals("false", setting("User_Enrolled"));
        assertEquals(List.of(false), service);
        // Reset also clears enrolment in the crypto library that Command holds for the name
        // "Alice".
        assertFalse(Command.getInstance(context, "Alice").Library.LibCryptoWpd_isEnrolled());
    }

    @Test
    public void servicesAndTheTransactionsTheyRecord() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        assertEquals(2, json("List", sdk.services::list).getJSONArray("services").length());
        assertTrue(json("Pair", () -> sdk.services.pair("1", "data")).getBoolean("paired"));
        assertEquals("login", json("Authenticate", () -> sdk.services.authenticate("1", "login")).getString("action"));
        assertFalse(json("Unpair", () -> sdk.services.unpair("1")).getBoolean("paired"));
        JSONObject oauth = json("OAuthenticate", () -> sdk.services.OAuthenticate("openid", "code", "client",
                "https://client.example/cb", null, 60, "s1", null));
        assertEquals("https://client.example/cb?code=" + oauth.getString("code") + "&state=s1", oauth.getString("url"));

        JSONArray all = json("List", () -> sdk.transactions.list(0, false)).getJSONArray("transactions");
        assertEquals(4, all.length());
        String first = all.getJSONObject(3).getString("id");
        // Listing from the pairing's id gives a count of 3, one fewer than the full list of 4.
        assertEquals(3, json("List", () -> sdk.transactions.list(first, false)).getInt("count"));
        assertEquals("pairing", json("Get", () -> sdk.transactions.get(first)).getJSONObject("transaction").getString("type"));
    }

    /** The first OTP as QR text, then the QR image, whose revocation drops the used OTP. */
    @Test
    public void otpsCountFirstAndQrCodeWithRevocation() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        String otp = OTPManager.getOTPData(SdkHost.context()).getJSONObject(0).getString("otp");
        // The QR payload length is 3, plus the name's 5, plus 1, plus half the OTP string's
        // length. A 16-character OTP gives 3 + 5 + 1 + 8 = 17 bytes.
        byte[] qr = Base64.decode(sdk.otps.firstOTPValid(), Base64.NO_WRAP);
        assertEquals(3 + "Alice".length() + 1 + otp.length() / 2, qr.length);
        assertEquals(9, sdk.otps.count());
        // The image's generation revokes the used OTP. Afterwards the list still holds 9 entries
        // and none of them is marked used.
        Bitmap image = (Bitmap) call("GenerateQrCode", () -> sdk.otps.generateQRCodeWithUrl("https://example.org/otp"));
        assertNotNull(image);
        assertEquals(9, OTPManager.getOTPData(SdkHost.context()).length());
        assertEquals(0, OTPManager.getOptArrayUsed(OTPManager.getOTPData(SdkHost.context()), SdkHost.context()).length());
    }

    @Test
    public void notificationSettingIsSavedAsTheServerConfirms() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        // The flag is passed as "TRUE" but stored as "true", taken from the confirmed answer
        // rather than from the argument.
        assertTrue(json("ChangeNotification", () -> sdk.parameters.changeNotification("notificationsTypeTransaction", "TRUE"))
                .getBoolean("enabled"));
        assertEquals("true", setting("notificationsTypeTransaction"));
    }

    @Test
    public void onlineAcceptorsSelectionAndPushAnswers() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        assertEquals(2, ((JSONArray) call("ListOnlineAcceptors", sdk.ansd::listOnlineAcceptors)).length());
        assertTrue(json("SelectOnlineAcceptor", () -> sdk.ansd.selectOnlineAcceptor("2")).getBoolean("selected"));
        // The selected acceptor's URL is built from the server base, the language "fr" given to
        // getInstance, and the id, for example base + "/fr?idOA=2".
        assertEquals(AppHost.server.baseUrl() + "/fr?idOA=2", setting("url_OA"));
        assertEquals("Caisse Exemple", sdk.ansd.getSelectedOnlineAcceptor().getString("name"));

        // The server's push carries the requestId, token and initiatingEntity that pushAuth sends
        // back. The answer's tokenOA is then kept by ansd, and the auth data carries the user's
        // serial.
        JSONObject push = AppHost.server.push("Alice", "push_type_auth_ansd");
        JSONObject auth = json("PushAuth", () -> sdk.ansd.pushAuth(push.getString("requestId"), "1234", push.getString("token"),
                push.getString("initiatingEntity"), true));
        assertEquals(auth.getString("tokenOA"), sdk.ansd.getTokenOa());
        assertEquals(setting("user_serial"), sdk.ansd.getDataAuth().getString("serialId"));

        String requestId = AppHost.server.push("Alice", "push_type_show_service").getString("requestId");
        assertEquals("ACCEPTED", json("PushAskUserServiceRespond", () -> sdk.ansd.pushAskUserServiceRespond("1", requestId, true))
                .getString("status"));
    }

    @Test
    public void newsAndQrCodeGeneratorOfTheSdk() throws Exception {
        SdkHost.signedUp();
        Context context = SdkHost.context();
        List<JSONArray> news = new ArrayList<>();
        appNews.setAppNewsListener(news::add);
        // The news URL takes the user's serial. The listener receives an array whose second item's
        // title ends with the account's name.
        appNews.getAppNew(AppHost.server.baseUrl() + "/fr/smartphone/news?serialId=" + setting("user_serial"), context);
        AppHost.idle();
        assertTrue(news.get(0).getJSONObject(1).getString("title").endsWith("Alice"));

        // Taking the first unused OTP marks it as used, which gives QrCodeGenerator an OTP to
        // revoke. After the run the list still has 9 entries.
        OTPManager.GetFirstOTPNotUsed(OTPManager.getOTPData(context), context);
        List<Bitmap> images = new ArrayList<>();
        QrCodeGenerator.setmListenerGenerateQrCode(images::add);
        new QrCodeGenerator("qr text", context).execute(setting("adress_request"));
        AppHost.idle();
        assertNotNull(images.get(0));
        assertEquals(9, OTPManager.getOTPData(context).length());
    }
}
