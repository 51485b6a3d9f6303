/*
 * Checks how the SDK's tasks behave when nothing answers, when the server answers with an error,
 * and when option flags are set. With no answer, some listeners receive null and others are never
 * called, while local data stays as it was. Error answers reach the listener with their code and
 * leave sesame, serial and token unchanged. Every test uses SdkHost's got map, which stores each
 * listener's last value under the setter's name. toldNull separates "told null" from "not told",
 * since got.get returns null in both cases.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.call;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.got;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.json;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.jaldetor.vgosselin.Natural_Security.AppHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Preferences;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** The tasks' branches for no answer (server down) and for an error answer, and the option flags. */
@RunWith(RobolectricTestRunner.class)
public class SdkBranchesTest {

    /**
     * Reads the numeric code from the answer's "error" object, for example 5000 from
     * {"error":{"code":5000}}.
     */
    private static int errorCode(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getInt("code");
    }

    @Test
    public void withTheServerDownListenersGetNullOrNothingAndTheAccountStays() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Context context = SdkHost.context();
        String services = setting("ListServices");
        OTPManager.GetFirstOTPNotUsed(OTPManager.getOTPData(context), context);
        // Points the SDK at a local port where these tests expect no server, so every request that
        // follows gets no reply.
        sdk.setUrl("http://127.0.0.1:9", "fr");

        assertNull(call("IsSesameavailable", () -> sdk.account.isSesameAvailable("Bob")));
        assertTrue(got.containsKey("IsSesameavailable"));
        toldNull("Login", () -> sdk.account.login("Alice", "1234"));
        // On failure, ChangeSesame, the services list and the QR code generation do not call their
        // listeners at all. The account's sesame, its saved services and the one used OTP stay as
        // they were.
        call("ChangeSesame", () -> sdk.account.changeSesame("Bob"));
        sdk.services.list();
        call("GenerateQrCode", () -> sdk.otps.generateQRCodeWithUrl("https://example.org/otp"));
        assertFalse(got.containsKey("ChangeSesame") || got.containsKey("List"));
        assertEquals("Alice", setting("user_sesame"));
        assertEquals(services, setting("ListServices"));
        assertEquals(1, OTPManager.getOptArrayUsed(OTPManager.getOTPData(context), context).length());
        // By contrast, these three tasks do call their listener, with null.
        assertNull(call("List", () -> sdk.transactions.list(0, false)));
        assertNull(call("ListOnlineAcceptors", sdk.ansd::listOnlineAcceptors));
        assertNull(call("PushAuth", () -> sdk.ansd.pushAuth("r", "1234", "t", "SPS", true)));
        assertTrue(got.containsKey("List") && got.containsKey("ListOnlineAcceptors") && got.containsKey("PushAuth"));
        // No result is checked here; the pending tasks only have to run through AppHost.idle.
        sdk.getUrlForBeta("tester");
        AppHost.idle();
    }

    /**
     * got.get gives null both when the listener was told null and when it was never called. The
     * containsKey check keeps only the first case, and it names the listener if the check fails.
     */
    private static void toldNull(String listener, SdkHost.Call call) throws Exception {
        assertNull(call(listener, call));
        assertTrue(listener, got.containsKey(listener));
    }

    /** No reply at a step of the account chains, a lost session at the DK step, no key pair: null. */
    @Test
    public void failedStepsOfTheAccountChainsTellTheirListenerNull() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Context context = SdkHost.context();
        String up = setting("adress_request");
        // This runs inside a call, after the SDK call has been issued and before AppHost.idle
        // drains the tasks. So the chain's later steps read the unreachable address.
        SdkHost.Call down = () -> Utils.saveSharedSetting(context, "adress_request", "http://127.0.0.1:9");
        String requestId = AppHost.server.push("Alice", "push_type_token").getString("requestId");
        toldNull("IsReferencedSmartphone", () -> { sdk.account.isReferencedSmartphone(); down.run(); });
        // Restores the address, because down left it unreachable.
        Utils.saveSharedSetting(context, "adress_request", up);
        toldNull("RenewToken", () -> { sdk.account.renewToken(requestId); down.run(); });
        assertEquals("true", setting("auth_finish"));
        toldNull("RenewToken", () -> sdk.account.renewToken(requestId));
        assertEquals("true", setting("auth_finish"));
        toldNull("Restore", () -> sdk.account.restore(requestId));
        toldNull("Signup", () -> sdk.account.signup("bob@example.com", "Bob", "1234"));

        Utils.saveSharedSetting(context, "adress_request", up);
        toldNull("Signup", () -> { sdk.account.signup("bob@example.com", "Bob", "1234"); down.run(); });
        Utils.saveSharedSetting(context, "adress_request", up);
        // Deleting the session cookie partway through the chain makes the DK step lose its
        // session.
        toldNull("Signup", () -> { sdk.account.signup("carl@example.com", "Carl", "1234"); Utils.deleteSharedKey(context, Preferences.USER_COOKIE); });
        File key = new File(context.getFilesDir(), "rsa_private.der");
        // Replacing the key file with a directory of the same name leaves the next signup without
        // a key pair.
        assertTrue(key.delete() && key.mkdir());
        toldNull("Signup", () -> sdk.account.signup("dan@example.com", "Dan", "1234"));
    }

    @Test
    public void errorAnswersReachTheListenerAndChangeNothingLocally() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Context context = SdkHost.context();
        OTPManager.GetFirstOTPNotUsed(OTPManager.getOTPData(context), context);
        // Rewrites the value of the first OTP marked used to "00". The revocation then fails with
        // an error, and the used OTP stays in the list.
        Utils.saveSharedSetting(context, "OTP_Data", OTPManager.getOTPData(context).toString().replaceFirst("\"otp\":\"\\w+\",\"used\":true", "\"otp\":\"00\",\"used\":true"));
        call("GenerateQrCode", () -> sdk.otps.generateQRCodeWithUrl("https://example.org/otp"));
        assertEquals(1, OTPManager.getOptArrayUsed(OTPManager.getOTPData(context), context).length());

        JSONObject push = AppHost.server.push("Alice", "push_type_auth_ansd");
        // A wrong token gives error 5000 and leaves the stored OA token empty.
        assertEquals(5000, errorCode(json("PushAuth", () -> sdk.ansd.pushAuth(push.getString("requestId"), "1234", "wrong", "SPS", true))));
        assertEquals("", sdk.ansd.getTokenOa());

        String serial = setting("user_serial");
        // This signup fails with 5006 and keeps the current account's serial.
        assertEquals(5006, errorCode(json("Signup", () -> sdk.account.signup("a@example.com", "alice", "1111"))));
        assertEquals(serial, setting("user_serial"));

        // a removed account: the device check wipes the data, its listener told null then the error
        json("BlockAccount", () -> sdk.account.blockAccount("1234", "captcha", ""));
        // After the account is blocked, the device check wipes the local data. It marks the
        // smartphone as referenced with the type "account removed", then reports error 5001.
        assertEquals(5001, errorCode(json("IsReferencedSmartphone", sdk.account::isReferencedSmartphone)));
        assertEquals("", setting("user_sesame"));
        assertEquals("SMReferencedTypeAccountRemoved", setting("smartphone_referenced"));
    }

    @Test
    public void sessionLostErrorsAreKeptOnlyWithRetryAndReplayedAfterLogin() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Context context = SdkHost.context();
        Utils.deleteSharedKey(context, Preferences.USER_COOKIE);
        JSONObject infos = new JSONObject("{\"FIRSTNAME\":\"Alice\"}");
        // Without the retry option, the session-lost error 5004 comes back and no request URL is
        // saved for replay.
        assertEquals(5004, errorCode(json("SetCustomerInfo", () -> sdk.account.setCustomerInfo(infos, null))));
        assertEquals("", setting("saved_request_url"));

        // With retry enabled, the lost-session request is saved. After the login it is replayed,
        // which clears saved_request_url and stores the customer info.
        Preferences.EnableRetryRequest(context);
        Utils.deleteSharedKey(context, Preferences.USER_COOKIE);
        json("SetCustomerInfo", () -> sdk.account.setCustomerInfo(infos, null));
        json("Login", () -> sdk.account.login("Alice", "1234"));
        assertEquals("", setting("saved_request_url"));
        assertEquals("Alice", json("CustomerInfos", sdk.account::customerInfos).getJSONObject("infos").getString("FIRSTNAME"));
    }

    /** A phone that cannot advertise takes the central role unless the NS-BIS option is off. */
    @Test
    public void nsBisOptionDecidesTheCentralRole() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Context context = SdkHost.context();
        ShadowBluetoothAdapter adapter = shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        adapter.setEnabled(true);
        adapter.setIsMultipleAdvertisementSupported(false);
        // With the NS-BIS option disabled, a phone that cannot advertise gets no central role, and
        // an alert dialog is shown instead.
        Preferences.DisableNsBisOptions(context);
        sdk.enrolment.start(context);
        assertEquals("", setting("user_central"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Removing the option key brings back the default, under which start sets user_central to
        // "true".
        Utils.deleteSharedKey(context, Preferences.NSBIS_OPTION);
        sdk.enrolment.start(context);
        assertEquals("true", setting("user_central"));
    }
}
