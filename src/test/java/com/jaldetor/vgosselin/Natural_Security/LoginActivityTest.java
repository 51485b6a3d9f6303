/*
 * Exercises LoginActivity after a sign-up with PIN "1234". A request sent without the session
 * cookie makes the server demand a login, so MainActivity starts LoginActivity, and what the page
 * receives depends on how that screen is answered. A good PIN sends the login result and replays
 * the blocked request. A wrong PIN shows the server's error, and Cancel then answers the page. A
 * lost reply keeps the screen open. The fingerprint test registers the PIN behind a fingerprint,
 * signs in with the fingerprint alone, and checks that a cancelled re-registration still leaves
 * sign-in working.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Preferences;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.login.LoginActivity;

/** Job 6: the login screen, opened when the server asks for a login, and fingerprint sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The activity left by the sign-up; every helper and test works against it.
     */
    private MainActivity main;

    @Before
    public void signUp() throws Exception {
        main = AccountSteps.signedUp("alice", "1234");
        // Clears the sign-up's page messages so that page() holds only what each test triggers.
        AppHost.PageRecorder.loaded.clear();
    }

    /**
     * Joins all page messages with newlines. The result serves both as the text searched and as
     * the assertion message, so a failure prints everything sent.
     */
    private static String page() {
        return String.join("\n", AppHost.pageMessages());
    }

    /** A new session (no cookie yet) asks for the transactions: the server wants a login first. */
    private LoginActivity loginRequired() {
        // Without the stored cookie the server treats the session as new. The route's data
        // parameter is a percent-encoded JSON request naming AMANSHS3GetTransactions.
        Utils.deleteSharedKey(main, Preferences.USER_COOKIE);
        AccountSteps.route(main, "/request/transactions?data=%7B%22function%22%3A%22AMANSHS3GetTransactions%22%7D");
        // peek, unlike get, leaves the recorded intent in Robolectric's queue for loginStartedBy.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        return AccountSteps.loginStartedBy(main);
    }

    @Test
    public void loginRequiredOpensLoginAndTheGoodPinReplaysTheRequest() throws Exception {
        // With retry enabled, the request that hit the login wall is sent again after the good
        // PIN; its answer is the retryRequest with an empty transaction list.
        Preferences.EnableRetryRequest(main);
        LoginActivity login = loginRequired();
        AccountSteps.typePin(login, "1234");
        // The login answer must carry the serial stored at sign-up, read back from settings.
        assertTrue(page(), page().contains("\"sesame\":\"alice\",\"serialId\":\"" + Utils.readSharedSetting(main, "user_serial", "")
                + "\",\"status\":\"ACTIVE\",\"command\":\"login\"}"));
        assertTrue(page(), page().contains("{\"transactions\":[],\"count\":0,\"command\":\"retryRequest\"}"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPinShowsTheServerMessageAndCancelAnswersThePage() {
        LoginActivity login = loginRequired();
        AccountSteps.typePin(login, "9999");
        assertEquals("Code PIN incorrect", ((TextView) login.findViewById(R.id.error_login_dialog_view)).getText().toString());
        assertFalse(page(), page().contains("\"command\":\"login\""));

        login.findViewById(R.id.cancel_login_dialog_view).performClick();
        // Cancel answers the page with a nested serviceConnectResponse, and it must be the last
        // message sent.
        assertTrue(page(), page().endsWith("({\"command\":\"serviceConnectResponse\",\"data\":{\"command\":\"serviceConnectResponse\"}})"));
    }

    /** The login request lost on the network (the server gone after the random value): the PIN screen stays. */
    @Test
    public void loginWithoutReplyKeepsThePinScreen() {
        LoginActivity login = loginRequired();
        // Each AsyncTask runs synchronously, then the server is stopped once, so any request made
        // after the first task finds no server. Setting the field to null keeps later tasks from
        // stopping it again.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            if (AppHost.server != null) {
                AppHost.server.stop();
                AppHost.server = null;
            }
        });
        AccountSteps.typePin(login, "1234");
        assertFalse(login.isFinishing());
        assertFalse(page(), page().contains("\"command\":\"login\""));
    }

    /** A fingerprint registration, its PIN typed: the fingerprint dialog is up. */
    private void registerWithPin() {
        // The fingerPrintRegister extra opens the login screen for registration instead of a login
        // demand.
        AccountSteps.typePin(Robolectric.buildActivity(LoginActivity.class,
                new Intent(main, LoginActivity.class).putExtra("fingerPrintRegister", true)).setup().get(), "1234");
    }

    @Test
    public void fingerprintRegisteredAfterPinThenSignsIn() {
        // Robolectric's fingerprint shadow, set with hardware present and fingerprints enrolled.
        // authenticationSucceeds then reports success to the pending authentication.
        ShadowFingerprintManager sensor = Shadow.extract(main.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);

        registerWithPin();
        sensor.authenticationSucceeds();
        AppHost.idle();
        assertTrue(page(), page().endsWith("({\"command\":\"next\",\"data\":\"{}\"})"));
        assertEquals("true", Utils.readSharedSetting(main, "fingerprit_enabled", ""));
        // The key stored for the fingerprint must not contain the PIN as plain text.
        assertFalse(Utils.readSharedSetting(main, "encryptedKey_trust", "").contains("1234"));

        AppHost.PageRecorder.loaded.clear();
        // A fresh login demand, now answered by the fingerprint alone with no PIN typed.
        LoginActivity signIn = loginRequired();
        sensor.authenticationSucceeds();
        AppHost.idle();
        assertTrue(page(), page().contains("\"status\":\"ACTIVE\",\"command\":\"login\"}"));
        assertTrue(signIn.isFinishing());

        // a new registration cancelled at the fingerprint keeps the stored PIN readable
        registerWithPin();
        // The newest dialog is the fingerprint one opened by registerWithPin; its cancel button is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_fingerprint_dialog).performClick();
        AppHost.PageRecorder.loaded.clear();
        loginRequired();
        sensor.authenticationSucceeds();
        AppHost.idle();
        assertTrue(page(), page().contains("\"status\":\"ACTIVE\",\"command\":\"login\"}"));
    }
}
