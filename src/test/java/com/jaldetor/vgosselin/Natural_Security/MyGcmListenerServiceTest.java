/*
 * Feeds push messages to a signed-up user through AccountSteps.push while MainActivity runs. Each
 * test then checks the result: posted notifications, page messages, started screens, and stored
 * settings or files. Pushes are either built by the test server for the user or written by hand as
 * JSON. The cases cover notification taps, token renewal, service pop-ups, authentication consents
 * answered with a PIN, a reset, and server replies that never arrive.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.handlerPush.pushManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.login.LoginActivity;

/** Job 5: push messages given to MyGcmListenerService while MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private MainActivity main;

    @Before
    public void signUp() throws Exception {
        // The payment listener is set through a static call, so it outlives a test. Dialogs
        // recorded by Robolectric also persist. Both are cleared so that getLatestDialog and the
        // listener reflect only this test.
        pushManager.setPaymentListener(null);
        ShadowDialog.reset();
        main = AccountSteps.signedUp("alice", "1234");
    }

    private static String page() {
        return String.join("\n", AppHost.pageMessages());
    }

    @Test
    public void messageWithBodyNotifiesAndOtherTypeReachesPage() throws Exception {
        JSONObject push = AppHost.server.push("alice", "push_type_service_request");
        AccountSteps.push(push);
        // The notification manager shadow lists every posted notification. The service-request
        // push must post exactly one, carrying the server's body text.
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Demande de confirmation", shadowOf(shown.get(0)).getContentText());
        // Besides the notification, the push reaches the page as a non-silent pushResponse
        // carrying its data and requestId.
        assertTrue(page(), page().contains("{\"command\":\"pushResponse\",\"type\":\"push_type_service_request\",\"silent\":false,\"data\":{"));
        assertTrue(page(), page().contains("\"requestId\":\"" + push.getString("requestId") + "\""));
    }

    /** Tapping the newer of two notifications opens the app on its own push, handled once. */
    @Test
    public void tappedNotificationOpensItsOwnPushOnce() throws Exception {
        AccountSteps.push(AppHost.server.push("alice", "push_type_service_request"));
        JSONObject second = AppHost.server.push("alice", "push_type_service_request");
        AccountSteps.push(second);
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last posted notification belongs to the second push. Its PendingIntent's saved
        // intent is what a tap would launch.
        Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        AppHost.PageRecorder.loaded.clear();
        AppHost.finishPage(Robolectric.buildActivity(MainActivity.class, tap).setup().get());
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts
        // occurrences. For example, "x pushResponse y" splits into 2 pieces, giving 1.
        assertEquals(page(), 1, page().split("pushResponse", -1).length - 1);
        assertTrue(page(), page().contains("\"requestId\":\"" + second.getString("requestId") + "\""));
    }

    /** A message without a type, or with no extras, is no crash. */
    @Test
    public void messageWithoutTypeOrExtrasIsHandled() throws Exception {
        // A body alone, with no type, must still post one notification.
        AccountSteps.push(new JSONObject().put("gcm.notification.body", "Bonjour"));
        assertEquals(1, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        // An empty object gives no type and no extras; the test passes if this returns without
        // throwing.
        AccountSteps.push(new JSONObject());
    }

    @Test
    public void tokenRenewalUpdatesTheSmartTokenOfAnEnrolledUser() throws Exception {
        // The renewal only touches the smart token of an enrolled user, so the flag is set by hand
        // first.
        Utils.saveSharedSetting(main, "User_Enrolled", "true");  // as the enrolment (job 8) leaves it
        AccountSteps.push(AppHost.server.push("alice", "push_type_token"));
        // The renewed token is written as 16 raw bytes to StoreData.txt. It must differ from the
        // hex-decoded value still held in the smartToken setting.
        File stored = new File(main.getFilesDir(), "StoreData.txt");
        assertTrue(stored.exists());
        byte[] token = Files.readAllBytes(stored.toPath());
        assertEquals(16, token.length);
        assertFalse(java.util.Arrays.equals(Utils.hexStringToByteArray(Utils.readSharedSetting(main, "smartToken", "")), token));
        // the proof goes once the server has confirmed the renewal (second step)
        assertEquals("", Utils.readSharedSetting(main, "alea_proof", ""));
        assertTrue(page(), page().contains("{\"command\":\"pushResponse\",\"type\":\"push_type_token\",\"silent\":false}"));
        // The OTP stored by OTPManager must not appear in any logged message.
        String otp = OTPManager.getOTPData(main).getJSONObject(0).getString("otp");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(otp)));
    }

    /** A renewal without the server tells the page and lets the next renewal push run. */
    @Test
    public void tokenRenewalWithoutReplyTellsThePage() throws Exception {
        JSONObject push = AppHost.server.push("alice", "push_type_token");
        // Stopping and nulling the server before the push means the renewal request gets no reply.
        // The page then gets the error, and auth_finish is left as "true".
        AppHost.server.stop();
        AppHost.server = null;
        AccountSteps.push(push);
        assertTrue(page(), page().contains("executeResponse({ 'command':'pushResponse','error':'un probleme est survenue lors de la creation de la requete' })"));
        assertEquals("true", Utils.readSharedSetting(main, "auth_finish", ""));
    }

    @Test
    public void showServiceOpensThePopupAtTheServiceUrl() throws Exception {
        String url = AppHost.server.baseUrl() + "/fr?idSPS=1";
        AccountSteps.push(new JSONObject().put("type", "push_type_show_service").put("url", url));
        // The latest dialog is the service pop-up; its WebView must have loaded exactly the URL
        // from the push.
        WebView popup = ShadowDialog.getLatestDialog().findViewById(R.id.webViewPopUp);
        assertEquals(url, shadowOf(popup).getLastLoadedUrl());
    }

    @Test
    public void authPushesOpenLoginAndThePinAnswersTheServer() throws Exception {
        JSONObject auth = AppHost.server.push("alice", "push_type_auth");
        AccountSteps.push(auth);
        // Typing the right PIN on the started login screen accepts the consent. The page then gets
        // finishAuth with the push's requestId and the ACCEPTED status.
        AccountSteps.typePin(AccountSteps.loginStartedBy(main), "1234");
        assertTrue(page(), page().contains("{\"requestId\":\"" + auth.getString("requestId")
                + "\",\"userAgreed\":true,\"status\":\"ACCEPTED\",\"command\":\"finishAuth\"}"));

        // Cleared so that the exact comparison at the end covers only the ansd push's flow.
        AppHost.PageRecorder.loaded.clear();
        JSONObject ansd = AppHost.server.push("alice", "push_type_auth_ansd");
        AccountSteps.push(ansd);
        // The ansd push starts the login screen with the push's token, and its label passed as the
        // "reason" extra.
        Bundle extras = shadowOf(main).peekNextStartedActivity().getExtras();
        assertEquals(ansd.getString("token"), extras.getString("token"));
        assertEquals(ansd.getString("label"), extras.getString("reason"));
        AccountSteps.typePin(AccountSteps.loginStartedBy(main), "1234");
        // After the ansd PIN, the only page message is a bare finishAuth with no data.
        assertEquals("javascript: window.naturalSecurity.executeResponse({\"command\":\"finishAuth\"})", page());
    }

    /** A consent whose answer gets no reply: the page gets the finishAuth error. */
    @Test
    public void authPushAnswerWithoutReplyTellsThePage() throws Exception {
        AccountSteps.push(AppHost.server.push("alice", "push_type_auth"));
        LoginActivity login = AccountSteps.loginStartedBy(main);
        // Stopped after the login screen opens, so only the answer to the consent loses its reply.
        AppHost.server.stop();
        AppHost.server = null;
        AccountSteps.typePin(login, "1234");
        assertTrue(page(), page().contains("{\"command\":\"finishAuth\",\"error\":"));
    }

    @Test
    public void ansdAuthPushWithBodyOpensLoginWithoutNotification() throws Exception {
        // Even with a body, this push type starts the login screen and posts no notification.
        AccountSteps.push(AppHost.server.push("alice", "push_type_auth_ansd").put("gcm.notification.body", "Paiement"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    /** A PIN-confirmed consent validated with no PIN typed is refused by the server. */
    @Test
    public void authPushValidatedWithoutPinIsRefused() throws Exception {
        AccountSteps.push(AppHost.server.push("alice", "push_type_auth"));
        // An empty PIN is sent. The server's "Code PIN incorrect" must reach the page with
        // finishAuth, and ACCEPTED must not appear.
        AccountSteps.typePin(AccountSteps.loginStartedBy(main), "");
        assertTrue(page(), page().contains("Code PIN incorrect") && page().contains("\"command\":\"finishAuth\""));
        assertFalse(page(), page().contains("ACCEPTED"));
    }

    @Test
    public void resetWipesTheAccountAndPointsThePageAtTheCommand() throws Exception {
        // The reset clears the stored serial and deletes the RSA private key file. The main
        // WebView then loads the base with urlView and urlCmd as query parameters.
        AccountSteps.push(new JSONObject().put("type", "push_type_reset").put("urlView", "v").put("urlCmd", "c"));
        assertEquals("", Utils.readSharedSetting(main, "user_serial", ""));
        assertFalse(new File(main.getFilesDir(), "rsa_private.der").exists());
        assertEquals(AppHost.server.baseUrl() + "/fr/?urlView=v&urlCmd=c", shadowOf(AppHost.webView(main)).getLastLoadedUrl());
    }
}
