package com.jaldetor.vgosselin.Natural_Security;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jaldetor.vgosselin.Natural_Security.GCM.MyGcmListenerService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** The page's steps that the tests of jobs 4 to 6 start from, followed as the page takes them. */
final class AccountSteps {

    private AccountSteps() {
    }

    /** The page navigates to base + route, as the WebView reports it to the app. */
    static boolean route(MainActivity activity, String route) {
        WebView web = AppHost.webView(activity);
        String base = Utils.readSharedSetting(AppHost.context(), "adress_server", "");
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + route);
        AppHost.idle();
        return handled;
    }

    /**
     * A running MainActivity whose account was signed up through the page (OTPs stored, DK
     * generated) and found active by the device check (account_activated "true").
     */
    static MainActivity signedUp(String sesame, String pin) throws Exception {
        AppHost.startWithServer();
        MainActivity activity = AppHost.launch();
        AppHost.finishPage(activity);
        route(activity, "/account/signup?email=a%40b.example&sesame=" + sesame + "&pin=" + pin);
        route(activity, "/account/isReferenced");
        return activity;
    }

    /** A push with these fields, handed to the app's GCM service as the GCM receiver hands it. */
    static void push(JSONObject fields) throws Exception {
        Intent intent = new Intent();
        for (String key : fields.keySet()) {
            intent.putExtra(key, fields.getString(key));
        }
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        AppHost.idle();
    }
}
