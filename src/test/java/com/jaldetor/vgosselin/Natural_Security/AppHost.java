package com.jaldetor.vgosselin.Natural_Security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.jaldetor.blelibrary.BleCentral;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.blelibrary.BleUtils.Command;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;
import standin.KeyStoreStandIn;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Account;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Ansd;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Enrolment;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.LogManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.MatchOnWad;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Otps;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Parameters;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Services;
import jaldetor.jaldetor.com.amanshs3lib.Utils.api.Transactions;

/**
 * The host's part for the launcher and the tests: the app's settings pointed at the back-end
 * stand-in, MainActivity launched as Android launches it, the page load reported as the WebView
 * reports it, and what the app sent to its WebViews recorded.
 */
public final class AppHost {

    /** Records every URL that the app gives a WebView (registered in robolectric.properties). */
    @Implements(WebView.class)
    public static class PageRecorder extends ShadowWebView {
        static final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

        @Override
        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }

        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /** The back-end stand-in of the running test, if it started one. */
    public static BackendServer server;

    private AppHost() {
    }

    /** A fresh back-end stand-in, and the app pointed at it. */
    public static BackendServer startWithServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = BackendServer.start();
        start(server.baseUrl());
        return server;
    }

    /**
     * Also serves the hosts that the code names (the log server and the beta alias), which the
     * JVM maps to this machine (surefire's argLine: jdk.net.hosts.file and the trust store).
     */
    public static void serveFixedHosts() throws Exception {
        server.startFixedHosts("target/standin-tls.p12", "standin");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process as far as the app's singletons go, background tasks run at once, and the
     * server settings pointed at base.
     */
    public static void start(String base) {
        PageRecorder.loaded.clear();
        if (Security.getProvider(KeyStoreStandIn.NAME) == null) Security.addProvider(new KeyStoreStandIn());
        for (Class<?> api : new Class<?>[] {Account.class, Ansd.class, Enrolment.class, LogManager.class,
                MatchOnWad.class, Otps.class, Parameters.class, Services.class, Transactions.class}) {
            ReflectionHelpers.setStaticField(api, "instance", null);
        }
        Command.deleteInstance();
        BlePeripheral.deleteInstance();
        BleCentral.deleteCentralInstance();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Utils.saveSharedSetting(context(), "adress_request", base);
        Utils.saveSharedSetting(context(), "adress_server", base);
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Reports the start page as loaded, as the WebView does once the page has finished. */
    public static void finishPage(MainActivity activity) {
        WebView web = webView(activity);
        String page = Utils.readSharedSetting(context(), "adress_server", "") + "/" + activity.getString(R.string.lge);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        idle();
    }

    /** Runs what the UI thread has pending, delayed work included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * The user closes the app's explanation, then allows what the activity asks for; the system
     * reports the grant back.
     */
    public static void grantAsked(Activity activity) {
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);  // all PERMISSION_GRANTED (0)
        idle();
    }

    /** What the app sent to the page, in order. */
    public static List<String> pageMessages() {
        List<String> messages = new ArrayList<>();
        synchronized (PageRecorder.loaded) {
            for (String url : PageRecorder.loaded) {
                if (url.startsWith("javascript:")) {
                    messages.add(url);
                }
            }
        }
        return messages;
    }
}
