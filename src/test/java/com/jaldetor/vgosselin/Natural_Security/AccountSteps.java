package com.jaldetor.vgosselin.Natural_Security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.jaldetor.vgosselin.Natural_Security.GCM.MyGcmListenerService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.login.LoginActivity;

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
        resetLoginModes();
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

    /** The login screen that the activity started last. */
    static LoginActivity loginStartedBy(Activity starter) {
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(starter).getNextStartedActivity()).setup().get();
    }

    /** The PIN typed on the login screen's keypad, then validated. */
    static void typePin(LoginActivity login, String pin) {
        for (char digit : pin.toCharArray()) {
            login.findViewById(login.getResources().getIdentifier("t9_key_" + digit, "id", login.getPackageName())).performClick();
        }
        login.findViewById(R.id.t9_key_validate).performClick();
        AppHost.idle();
    }

    /** A fresh process as far as the login screen's mode flags go. */
    private static void resetLoginModes() {
        for (String flag : new String[] {"Registering", "FingerPrintDisable", "ForcedLogin", "ServiceAuth", "ServiceAuthAnsd"}) {
            ReflectionHelpers.setStaticField(LoginActivity.class, flag, false);
        }
    }
}
