/*
 * Runs the Account API end to end against the backend server that SdkHost starts. Each test begins
 * from SdkHost.signedUp, an account that then logs in with PIN 1234. Calls go through SdkHost.json
 * or call, which run an API method and return the answer recorded under the named key. Each
 * assertion therefore reads the server's reply, an error code, or a shared setting the call wrote.
 * Some tests also read SdkHost.got, the answers already collected, or query the crypto library
 * through Command to confirm that key material follows the account.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.call;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.json;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.vgosselin.Natural_Security.AppHost;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** Account's jobs, from MatchOnWad, against the stand-in; each starts from a signed-up "Alice". */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static boolean keysInLibrary() throws Exception {
        // True when the native crypto library reports an enrolment for the stored sesame, meaning
        // the keys reached it.
        return Command.getInstance(SdkHost.context(), setting("user_sesame")).Library.LibCryptoWpd_isEnrolled();
    }

    private static int errorCode(JSONObject answer) throws Exception {
        // Failures come back as an error object, and the tests compare its numeric code.
        return answer.getJSONObject("error").getInt("code");
    }

    @Test
    public void signupStoresTheAccountAndPutsTheKeysIntoTheCryptoLibrary() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        // The signup answer recorded during signedUp carries the serial id that the account must
        // store locally.
        JSONObject signup = (JSONObject) SdkHost.got.get("Signup");
        assertEquals(signup.getString("serialId"), setting("user_serial"));
        assertEquals("Alice", setting("user_sesame"));
        assertEquals("false", setting("user_first_time"));
        // Signing up also loads ten OTPs into the store.
        assertEquals(10, sdk.otps.count());
        assertTrue(keysInLibrary());
    }

    @Test
    public void loginDeviceCheckAndSesameAvailability() throws Exception {
        Account account = SdkHost.signedUp().account;
        // A wrong PIN gives error 5003. The lowercase login with the right PIN returns the serial,
        // so the sesame is matched regardless of case.
        assertEquals(5003, errorCode(json("Login", () -> account.login("Alice", "9999"))));
        assertEquals(setting("user_serial"), json("Login", () -> account.login("alice", "1234")).getString("serialId"));
        // The device check stores the trusted reference type and marks the account as activated.
        assertEquals("true", json("IsReferencedSmartphone", account::isReferencedSmartphone).getString("referenced"));
        assertEquals("SMReferencedTypeTrusted", setting("smartphone_referenced"));
        assertEquals("true", setting("account_activated"));
        // The taken sesame in lowercase is reported unavailable, so the availability check ignores
        // case.
        assertFalse(json("IsSesameavailable", () -> account.isSesameAvailable("alice")).getBoolean("available"));
        assertTrue(json("IsSesameavailable", () -> account.isSesameAvailable("Bob")).getBoolean("available"));
    }

    @Test
    public void signupRetryThenCancelWipesTheAccountButKeepsTheServer() throws Exception {
        Account account = SdkHost.signedUp().account;
        // A retry returns the same serial; cancelling then clears the sesame and sets first-time
        // back to true.
        assertEquals(setting("user_serial"), json("SignupRetry", account::signupRetry).getString("serialId"));
        assertEquals("REMOVED", json("SignupCancel", () -> account.signupCancel("Alice")).getString("status"));
        assertEquals("", setting("user_sesame"));
        assertEquals("true", setting("user_first_time"));
        // The request address still points at the running server's send-command path, so the
        // choice of server survives the wipe.
        assertEquals(AppHost.server.baseUrl() + "/fr/v1/smartphone/sendCommand", setting("adress_request"));
    }

    /** changePin(newPin, pin), then changePin() and the push questions it starts, to a new PIN. */
    @Test
    public void pinChangesDirectAndThroughThePushQuestions() throws Exception {
        Account account = SdkHost.signedUp().account;
        // The direct change takes the new PIN first and the current PIN second.
        assertTrue(json("ChangePin", () -> account.changePin("5678", "1234")).getBoolean("changed"));
        // One secret answer is stored so that the push flow has a question to ask.
        assertEquals(1, json("SetSecretQuestions", () -> account.setSecretAnswers(new JSONObject("{\"1\":\"Rex\"}"))).getInt("answered"));

        // Without arguments, changePin starts a push whose requestId ties the following calls
        // together. optString passes an empty string when the reply has no token.
        JSONObject push = json("ChangePin", account::changePin);
        String requestId = push.getString("requestId");
        JSONArray questions = json("GetQuestionsFromPush", () -> account.getQuestionsFromPush(push.optString("token"), requestId))
                .getJSONArray("questions");
        assertEquals("1", questions.getJSONObject(0).getString("id"));
        // The answer is accepted in lower case.
        assertFalse(json("SetAnswersFromPush", () -> account.setAnswersFromPush(new JSONObject("{\"1\":\"rex\"}"), requestId)).has("error"));
        assertTrue(json("SetNewPinFromPush", () -> account.setNewPinFromPush("4321", requestId)).getBoolean("changed"));
        // Logging in with the new PIN shows the change reached the server.
        assertTrue(json("Login", () -> account.login("Alice", "4321")).has("serialId"));
    }

    @Test
    public void sesameChangeThenBlockedAccount() throws Exception {
        Account account = SdkHost.signedUp().account;
        assertEquals("Bob", json("ChangeSesame", () -> account.changeSesame("Bob")).getString("sesame"));
        assertEquals("Bob", setting("user_sesame"));
        // Blocking removes the account, and a later login fails with 5001.
        assertEquals("REMOVED", json("BlockAccount", () -> account.blockAccount("1234", "captcha", "")).getString("status"));
        assertEquals(5001, errorCode(json("Login", () -> account.login("Bob", "1234"))));
    }

    /** The push's renewal: new OTPs, the smart token updated in the crypto library, confirmed. */
    @Test
    public void renewTokenUpdatesOtpsAndSmartTokenThenConfirms() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        Utils.saveSharedSetting(SdkHost.context(), "User_Enrolled", "true");
        // One OTP is consumed here, so the renewal has to bring the count back to ten.
        sdk.otps.firstOTPValid();
        // The server pushes a token-renewal request to this user, and its requestId drives
        // renewToken.
        String requestId = AppHost.server.push("Alice", "push_type_token").getString("requestId");
        assertTrue(json("RenewToken", () -> sdk.account.renewToken(requestId)).getBoolean("confirmed"));
        assertEquals(Boolean.TRUE, SdkHost.got.get("RenewOtp"));
        assertEquals(10, sdk.otps.count());
        // After the renewal the smart-token file in the files dir is 16 bytes long, auth_finish is
        // true and alea_proof is cleared.
        assertEquals(16, new File(SdkHost.context().getFilesDir(), "StoreData.txt").length());
        assertEquals("true", setting("auth_finish"));
        assertEquals("", setting("alea_proof"));
    }

    @Test
    public void customerInfosAndSecretQuestions() throws Exception {
        Account account = SdkHost.signedUp().account;
        JSONObject set = json("SetCustomerInfo", () -> account.setCustomerInfo(new JSONObject("{\"FIRSTNAME\":\"Alice\",\"PHONE\":\" 33 6\"}"), null));
        // Spaces in the phone value come back as plus signs, so the space-padded input is returned
        // as +33+6.
        assertEquals("+33+6", set.getJSONObject("infos").getString("PHONE"));
        assertEquals("Alice", json("CustomerInfos", account::customerInfos).getJSONObject("infos").getString("FIRSTNAME"));
        // The config marks the field just set as filled, and three secret questions are offered.
        assertTrue(json("CustomerInfoConfig", account::customerInfoConfig).getJSONArray("fields").getJSONObject(0).getBoolean("filled"));
        assertEquals(3, ((JSONArray) call("GetSecretQuestions", account::getSecretQuestions)).length());
    }

    /** Recovery on a new phone: recover, the secret answers, then restore with a new key pair. */
    @Test
    public void recoverSendSecretAndRestore() throws Exception {
        Account account = SdkHost.signedUp().account;
        // An answer to question 2 is set before recovery so that sendSecret can be checked with
        // both a wrong and a right answer.
        json("SetSecretQuestions", () -> account.setSecretAnswers(new JSONObject("{\"2\":\"Lyon\"}")));
        String oldSerial = setting("user_serial");
        JSONObject recover = json("Recover", () -> account.recover("Alice", "1234"));
        String requestId = recover.getString("requestId");
        // A wrong answer gives 5007; the right one passes even in lower case.
        assertEquals(5007, errorCode(json("SendSecret", () -> account.sendSecret(requestId, new JSONObject("{\"2\":\"Paris\"}")))));
        assertFalse(json("SendSecret", () -> account.sendSecret(requestId, new JSONObject("{\"2\":\"lyon\"}"))).has("error"));
        // Restore issues a new serial, stores it as trusted and puts keys back in the crypto
        // library; the same PIN still logs in afterwards.
        String serial = json("Restore", () -> account.restore(requestId)).getString("serialId");
        assertNotEquals(oldSerial, serial);
        assertEquals(serial, setting("user_serial"));
        assertEquals("SMReferencedTypeTrusted", setting("smartphone_referenced"));
        assertTrue(keysInLibrary());
        assertTrue(json("Login", () -> account.login("Alice", "1234")).has("serialId"));
    }

    @Test
    public void resetKeepsPushTokenGroupsAndServerOnly() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        // The push token, default group and server are set before the reset to show which settings
        // it keeps.
        sdk.handleDeviceTokenUpdate("token-1");
        sdk.account.setdefaultGroups("Belgique");
        String server = setting("adress_request");
        sdk.account.reset();
        assertEquals("", setting("user_sesame"));
        assertEquals("", setting("user_serial"));
        // Reset drops the sesame, serial and OTPs and marks the phone as not trusted.
        assertEquals(0, sdk.otps.count());
        assertEquals("token-1", setting("token_push"));
        assertEquals("Belgique", setting("user_Groups"));
        assertEquals(server, setting("adress_request"));
        assertEquals("SMReferencedTypeNotTrusted", setting("smartphone_referenced"));
    }
}
