package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * The device check (GetAlea, then the signed VerifyCutsomerSign) as MainActivity runs it on
 * resume and on a connectivity change, for an account that the app signed up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {

    private String base;
    private ActivityController<MainActivity> controller;

    @Before
    public void signUp() throws Exception {
        base = AppHost.startWithServer().baseUrl();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.finishPage(controller.get());
        WebView web = AppHost.webView(controller.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                base + "/account/signup?email=a%40b.example&sesame=Alice&pin=123456");
        AppHost.idle();
        assertEquals("false", setting("user_first_time"));
    }

    private static String setting(String key) {
        return Utils.readSharedSetting(AppHost.context(), key, "");
    }

    /** The referenced type last sent to the page. */
    private static String lastReferencedType() throws Exception {
        List<String> messages = AppHost.pageMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            String m = messages.get(i);
            int at = m.indexOf("{\"command\":\"referencedTypeUpdate\"");
            if (at >= 0) {
                return new JSONObject(m.substring(at, m.indexOf('}', at) + 1)).getString("referencedType");
            }
        }
        return null;
    }

    private void connectivityChange() {
        AppHost.context().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHost.idle();
    }

    private static JSONObject post(String base, JSONObject body) {
        return RequestHandler.Send_to_server(base, body, null);
    }

    /**
     * On resume the signed check makes the device trusted; once the account is restored on
     * another phone, the check on a connectivity change finds this one not referenced and wipes it.
     */
    @Test
    public void resumeTrustsTheDeviceAndConnectivityChangeWipesAMovedAccount() throws Exception {
        controller.pause().resume();
        AppHost.idle();
        assertEquals("SMReferencedTypeTrusted", lastReferencedType());
        assertEquals("true", setting("account_activated"));

        JSONObject recover = post(base, new JSONObject().put("function", "AMANSHS3RecoverAccount")
                .put("sesame", "Alice").put("pins", "123456"));
        String requestId = recover.getString("requestId");
        post(base, new JSONObject().put("function", "AMANSHS3Next").put("requestId", requestId)
                .put("answers", new JSONObject()));
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        JSONObject restored = post(base, new JSONObject().put("function", "AMANSHS3Next").put("requestId", requestId)
                .put("publicKey", Utils.formatPublicRsa(keys.generateKeyPair().getPublic())));
        assertTrue(restored.toString(), restored.has("serialId"));

        connectivityChange();
        assertEquals("SMReferencedTypeNotTrusted", lastReferencedType());
        assertEquals("", setting("user_serial"));
        assertFalse(new File(AppHost.context().getFilesDir(), "rsa_private.der").exists());
    }

    /** An account blocked before any check answers 5001 to the next check: the data is wiped. */
    @Test
    public void removedAccountIsWipedOnResume() throws Exception {
        WebView web = AppHost.webView(controller.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                base + "/account/blockAccount?pin=123456&captcha=x&email=a%40b.example");
        AppHost.idle();
        controller.pause().resume();
        AppHost.idle();
        assertEquals("SMReferencedTypeAccountRemoved", lastReferencedType());
        assertEquals("true", setting("user_first_time"));
        assertEquals("", setting("user_serial"));
    }

    /** A signed check that gets no reply keeps the stored state and the proof, and tells the page. */
    @Test
    public void verifyWithoutReplyKeepsTheStoredState() throws Exception {
        controller.pause().resume();
        AppHost.idle();
        Utils.saveSharedSetting(AppHost.context(), "alea_proof", "p");
        controller.get().new VerifyCustomerAsyncTask().execute("http://127.0.0.1:9", new JSONObject(), AppHost.context());
        AppHost.idle();
        assertEquals("SMReferencedTypeTrusted", lastReferencedType());
        assertEquals("p", setting("alea_proof"));
    }

    /** Without the server the check tells the page that the device is not connected. */
    @Test
    public void checkWithoutServerReportsNotConnected() throws Exception {
        AppHost.server.stop();
        AppHost.server = null;
        controller.pause().resume();
        AppHost.idle();
        assertEquals("SMReferencedTypeNotConnected", lastReferencedType());
    }
}
