/*
 * Exercises the SDK object's own calls against the backend server. It covers moving to another
 * server, device-token updates, the phone UUID config, answering a push, the transaction service
 * listener with the communication method, and the beta alias with log upload. Each test starts
 * from SdkHost.start or SdkHost.signedUp and runs one SDK method. Where the call posts work it
 * idles the main looper, then reads the reply through SdkHost.json or call, or reads the settings
 * the call wrote.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.call;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.json;
import static jaldetor.jaldetor.com.amanshs3lib.Utils.api.SdkHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldetor.vgosselin.Natural_Security.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import standin.BackendServer;

/** MatchOnWad's own jobs, as a caller of the SDK runs them against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchOnWadTest {

    @Test
    public void setUrlMovesEveryCallToTheNewServerAndResetWipesTheAccount() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        // The second server has no accounts, so the taken sesame being available there proves
        // calls moved to the new base URL. The finally block stops the server even when the
        // assertion fails.
        BackendServer other = BackendServer.start();
        try {
            sdk.setUrl(other.baseUrl(), "fr");
            assertTrue(json("IsSesameavailable", () -> sdk.account.isSesameAvailable("Alice")).getBoolean("available"));
        } finally {
            other.stop();
        }
        // Reset clears the stored sesame and marks the phone as not trusted.
        sdk.reset();
        assertEquals("", setting("user_sesame"));
        assertEquals("SMReferencedTypeNotTrusted", setting("smartphone_referenced"));
    }

    @Test
    public void aNewDeviceTokenGoesToTheServerWithTheDeviceCheck() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        // A new token triggers a device check and clears the renewal flag.
        assertEquals("true", json("IsReferencedSmartphone", () -> sdk.handleDeviceTokenUpdate("token-2")).getString("referenced"));
        assertEquals("false", setting("token_reNew"));
        // the login is signed with the new token: the server took it
        assertTrue(json("Login", () -> sdk.account.login("Alice", "1234")).has("serialId"));
        // Sending the same token again makes no device check, so nothing is recorded under that
        // name and call returns null.
        assertEquals(null, call("IsReferencedSmartphone", () -> sdk.handleDeviceTokenUpdate("token-2")));
    }

    @Test
    public void smartphoneConfigSavesThePhoneUuids() throws Exception {
        MatchOnWad sdk = SdkHost.start();
        // The config is fetched and stored through posted work; idling lets it finish before the
        // settings are read.
        sdk.updateSmartphoneConfig();
        AppHost.idle();
        // The three stored UUIDs match, in order, the list that getPhoneUuid builds. The distinct
        // prefixes checked next would fail if the order were swapped.
        assertEquals(Arrays.asList(setting("PHONE_SERVICE_UUID"), setting("WRITE_CHAR_UUID"), setting("NOTIFY_CHAR_UUID")),
                Arrays.asList(Utils.getPhoneUuid(SdkHost.context()).stream().map(Object::toString).toArray()));
        assertTrue(setting("PHONE_SERVICE_UUID").startsWith("54447376-"));
        assertTrue(setting("WRITE_CHAR_UUID").startsWith("54447772-"));
        assertTrue(setting("NOTIFY_CHAR_UUID").startsWith("54447264-"));
        assertFalse(setting("BEACON_UUID").isEmpty());
    }

    @Test
    public void pushResponseAnswersThePush() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        JSONObject push = AppHost.server.push("Alice", "push_type_auth");
        // The reply is posted, so the looper is idled before the transaction list is read.
        sdk.sendPushResponse(push.getString("requestId"), "1234", null, "SPS", true);
        AppHost.idle();
        JSONObject list = json("List", () -> sdk.transactions.list(0, false));
        // The newest transaction carries the accepted label.
        assertEquals("Demande acceptée", list.getJSONArray("transactions").getJSONObject(0).getString("label"));
    }

    @Test
    public void transactionServiceReachesTheAppListenerAndCommunicationMethodIsKept() throws Exception {
        MatchOnWad sdk = SdkHost.start();
        List<Boolean> states = new ArrayList<>();
        // The listener records each state the service reports: starting and then stopping yields
        // true followed by false.
        RequestJs.setStateServiceListener(states::add);
        sdk.StartTansactionService();
        sdk.StopTransactionService();
        assertEquals(Arrays.asList(true, false), states);
        // The default communication method is central, and a value that is set is read back.
        assertEquals("central", sdk.getCommunicationMethod());
        sdk.SetCommunicationMethod("peripheral");
        assertEquals("peripheral", sdk.getCommunicationMethod());
    }

    /** The two hosts that the code names, both over TLS: the beta alias and the log server. */
    @Test
    public void betaAliasTurnsDemoOnAndLogsReachTheLogServer() throws Exception {
        MatchOnWad sdk = SdkHost.signedUp();
        // The fixed hosts are served so that the beta alias and the log upload can reach them.
        AppHost.serveFixedHosts();
        sdk.getUrlForBeta("tester");
        AppHost.idle();
        // An ordinary alias leaves demo empty, while the demo alias sets it to true.
        assertEquals("", setting("demo"));
        sdk.getUrlForBeta("demo");
        AppHost.idle();
        assertEquals("true", setting("demo"));

        sdk.logManager.addLog("#test", "hello");
        // The expected path follows Logger's naming: the serial and the day's date under Logs in
        // the files dir.
        File log = new File(SdkHost.context().getFilesDir(), "Logs/" + setting("user_serial") + "_"
                + new java.text.SimpleDateFormat("yyyy_MM_dd").format(new java.util.Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("#test hello\n"));
        // Sending the logs returns the account's serial.
        JSONObject sent = json("SendLogsForAccounts", () -> sdk.logManager.sendLogsForAccounts("hello"));
        assertEquals(setting("user_serial"), sent.getString("serialId"));
    }
}
