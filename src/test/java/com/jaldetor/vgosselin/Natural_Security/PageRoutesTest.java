/*
 * Drives MainActivity's WebView client with route URLs, as if the page followed them. Each test
 * checks that a route reaches its SDK request, listener or screen, and that the answer is posted
 * back to the page. Before each test the app is relaunched against the test server and the static
 * pairing-finish listener is cleared. follow returns the client's handled flag after idling the
 * main looper. answer takes the newest executeResponse for a command and fails if it carries an
 * error. Tests that need an account sign up first.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * The page's routes, followed as the WebView hands them to MainActivity's client: each reaches
 * its listener or SDK job, and its answer reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRoutesTest {

    /**
     * The test server's base URL, used to build every route of this test.
     */
    private String base;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        base = AppHost.startWithServer().baseUrl();
        // The listener is static on MainActivity; clearing it keeps one set in an earlier test
        // from being called.
        MainActivity.setPairingFinishListener(null);
        activity = AppHost.launch();
        AppHost.finishPage(activity);
    }

    /** Follows a link of the page; returns what the client answers (true: handled by the app). */
    private boolean follow(String link) {
        WebView web = AppHost.webView(activity);
        // true means the app takes the link and the WebView will not load it. Idling runs the
        // posted work, so answers are recorded before follow returns.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        AppHost.idle();
        return handled;
    }

    private boolean route(String pathAndQuery) {
        return follow(base + pathAndQuery);
    }

    private static String enc(String value) {
        // Percent-encodes a value for a query parameter, for example a URL or a JSON request.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The page's answer carrying the command, asserted free of errors. */
    private static JSONObject answer(String command) throws Exception {
        List<String> messages = AppHost.pageMessages();
        String prefix = "javascript: window.naturalSecurity.executeResponse(";
        // Scans from the newest message so that a repeated command yields its latest answer.
        for (int i = messages.size() - 1; i >= 0; i--) {
            String m = messages.get(i);
            if (m.startsWith(prefix) && m.contains("\"command\":\"" + command + "\"")) {
                // The JSON sits between the prefix and the closing parenthesis. For example,
                // prefix + "{\"a\":1})" gives "{\"a\":1}".
                JSONObject answer = new JSONObject(m.substring(prefix.length(), m.length() - 1));
                assertFalse(m, answer.has("error"));
                return answer;
            }
        }
        // Reached only when no message matches; the error lists every message sent.
        throw new AssertionError("no " + command + " in " + messages);
    }

    private void signup() throws Exception {
        // The @ in the email is sent as %40. The signup answer must echo the sesame as given.
        assertTrue(route("/account/signup?email=a%40b.example&sesame=Alice&pin=123456"));
        assertEquals("Alice", answer("signup").getString("sesame"));
    }

    /** Sign-up, login, services and transactions through the SDK routes, each answer on the page. */
    @Test
    public void sdkRoutesAnswerThePage() throws Exception {
        signup();
        // The login uses the sesame in lower case and must return the serial saved at sign-up.
        assertTrue(route("/account/login?sesame=alice&pin=123456"));
        assertEquals(Utils.readSharedSetting(activity, "user_serial", "?"), answer("login").getString("serialId"));
        assertTrue(route("/services/list"));
        // The test server lists two services for a new account.
        assertEquals(2, answer("listServices").getJSONArray("services").length());
        assertTrue(route("/services/pair?idSPS=2&dataSPSP=d2"));
        assertTrue(answer("pair").getBoolean("paired"));
        assertTrue(route("/transactions/list?offset=0&beforeOffset=false"));
        // The newest transaction is fetched back by its id; it is the pairing just made.
        String id = answer("transactions").getJSONArray("transactions").getJSONObject(0).getString("id");
        assertTrue(route("/transactions/get?id=" + id));
        assertEquals("pairing", answer("transaction").getJSONObject("transaction").getString("type"));
    }

    /** The RequestPointer routes: the request in "data" goes to the server, its answer to the page. */
    @Test
    public void requestPointerRoutesAnswerThePage() throws Exception {
        signup();
        // Each /request route carries a JSON request in its data parameter, and the answer's
        // command name may differ from the route name. For example, getSecretAnswers answers as
        // getSecretQuestions, and registerCustomerInfos answers as setCustomerInfo.
        assertTrue(route("/request/setSecretAnswers?data="
                + enc("{\"function\":\"AMANSHS3SetSecretAnswers\",\"answers\":{\"1\":\"Rex\"}}")));
        assertEquals(1, answer("setSecretAnswers").getInt("answered"));
        assertTrue(route("/request/getSecretAnswers?data=" + enc("{\"function\":\"AMANSHS3GetSecretQuestions\"}")));
        assertTrue(answer("getSecretQuestions").getJSONArray("data").getJSONObject(0).getBoolean("answered"));
        assertTrue(route("/request/registerCustomerInfos?data="
                + enc("{\"function\":\"AMANSHS3RegisterCustomerInfos\",\"result\":{\"FIRSTNAME\":\"Alice\"}}")));
        assertEquals("Alice", answer("setCustomerInfo").getJSONObject("infos").getString("FIRSTNAME"));
        assertTrue(route("/request/customerInfos?data=" + enc("{\"function\":\"AMANSHS3CustomerInfos\"}")));
        assertEquals("Alice", answer("customerInfos").getJSONObject("infos").getString("FIRSTNAME"));
        assertTrue(route("/request/notificationSettings?data="
                + enc("{\"function\":\"AMANSHS3NotificationSettings\",\"type\":\"news\",\"enabled\":true}")));
        assertTrue(answer("settingsNotificationChanged").getBoolean("enabled"));
        assertTrue(route("/request/transactions?data=" + enc("{\"function\":\"AMANSHS3GetTransactions\"}")));
        assertEquals(0, answer("transactions").getInt("count"));
        assertTrue(route("/request/oauthenticate?data=" + enc("{\"function\":\"AMANSHS3OAuthenticate\","
                + "\"response_type\":\"code\",\"client_id\":\"shop\",\"redirect_uri\":\"https://shop.example/cb\",\"state\":\"s1\"}")));
        assertTrue(answer("oauthenticate").getString("url").startsWith("https://shop.example/cb"));
    }

    /**
     * A service's pairing opens ServiceActivity on its pairing screen; a later connect to a paired
     * service opens it on the service's URL.
     */
    @Test
    public void pairingAndConnectOpenTheService() throws Exception {
        signup();
        assertTrue(route("/services/list"));
        // Service 1 is not yet paired, so the pairing route opens ServiceActivity with an HTML
        // document as its Route extra and hasPairingScreen set.
        assertTrue(route("/service/pairing?url=" + enc(base + "/fr?idSPS=1") + "&idSPS=1&name=Banque"));
        assertEquals("pair", answer("serviceConnectResponse").getString("action"));
        // getNextStartedActivity removes the intent it returns, so the next call sees the connect
        // screen's intent.
        Intent pairing = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(pairing.getStringExtra("Route").startsWith("<html>"));
        assertTrue(pairing.getBooleanExtra("hasPairingScreen", false));

        // Service 2 is paired first, so connect passes its plain URL as Route, with no pairing
        // screen and with its idSPS.
        assertTrue(route("/services/pair?idSPS=2&dataSPSP=d2"));
        assertTrue(route("/service/connect?url=" + enc(base + "/fr?idSPS=2") + "&idSPS=2&name=Boutique"));
        assertEquals("connect", answer("serviceConnectResponse").getString("action"));
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(base + "/fr?idSPS=2", connect.getStringExtra("Route"));
        assertFalse(connect.getBooleanExtra("hasPairingScreen", true));
        assertEquals("2", connect.getStringExtra("idSPS"));
    }

    /** The pairing result from a service's page: AMANSHS3Pairing, then "pairingResult" to the page. */
    @Test
    public void pairingResultPairsTheService() throws Exception {
        signup();
        // The token parameter is encoded JSON carrying dataSPSP. The route sends the pairing
        // request, and only then the pairingResult answer.
        assertTrue(route("/service/pairingResult?idSPS=1&token=" + enc("{\"dataSPSP\":\"d1\"}")));
        answer("pairing");
        JSONObject result = answer("pairingResult");
        assertEquals("1", result.getString("idSPS"));
        assertTrue(result.getBoolean("paired"));
    }

    /**
     * The routes that start screens, the scan service, the barcode reader and the BLE role's
     * report; mailto and cnil links; a route that is not the app's is left to the WebView.
     */
    @Test
    public void listenerRoutesAndLinks() throws Exception {
        assertTrue(route("/qrcode"));
        assertEquals(QrCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each word becomes part of the scan service's action; for example, "stop" gives the
        // stopForegroundScan action.
        for (String action : new String[] {"start", "stop"}) {
            assertTrue(route("/scan/" + action));
            Intent scan = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(com.jaldetor.vgosselin.Natural_Security.Utils.OreoScan.class.getName(), scan.getComponent().getClassName());
            assertEquals("com.naturalSecurity.com.action." + action + "ForegroundScan", scan.getAction());
        }

        assertTrue(route("/service/popup?url=" + enc(base + "/fr?idSPS=2") + "&idSPS=2"));
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(base + "/fr?idSPS=2", popup.getStringExtra("Route"));

        // The communication route reports the chosen BLE role back to the page as its mode.
        assertTrue(route("/communication/central"));
        assertEquals("central", answer("communication").getString("mode"));

        View scanner = activity.findViewById(R.id.barcode_scanner_main);
        assertTrue(route("/barcode/start"));
        assertEquals(View.GONE, scanner.getVisibility());  // until the camera is allowed
        // grantAsked answers the camera permission request, and only then is the scanner view
        // shown.
        AppHost.grantAsked(activity);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        assertTrue(route("/barcode/stop"));
        assertEquals(View.GONE, scanner.getVisibility());

        // The mailto recipient and subject become ACTION_SEND extras.
        assertTrue(follow("mailto:help@example.com?subject=Aide"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Aide", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Registers an activity for the VIEW intent of the target URL, so that the package manager
        // resolves it. The cnil: prefix is then removed and the URL opened with ACTION_VIEW.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cnil.example/droits"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(follow("cnil:https://cnil.example/droits"));
        Intent cnil = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cnil.getAction());
        assertEquals(Uri.parse("https://cnil.example/droits"), cnil.getData());

        // A path the app does not handle returns false and is left for the WebView to load; the
        // init setting then reads "false".
        assertFalse(route("/fr/help"));
        assertEquals("false", Utils.readSharedSetting(activity, "init", ""));
    }
}
