/*
 * Checks that the page's location routes are answered with the phone's last known GPS location.
 * That location is set before each test through Robolectric's LocationManager shadow. From the
 * main page the answer goes to window.services.next. From a service screen it goes to
 * window.naturalSecurity.next, and only after the location permission that screen asked for is
 * granted. After each test the static payment listener is cleared.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.handlerPush.pushManager;

/** The page's location routes, answered from the phone's last known location. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The JSON the page must receive, carrying latitude and longitude as strings that match the
     * fix set in fix().
     */
    private static final String COORDINATES = "{\"latitude\":\"48.8566\",\"longitude\":\"2.3522\"}";

    @Before
    public void fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE);
        // Registers the fix as the GPS provider's last known location in the shadow, which is
        // where the routes read it from.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The service screens opened here are left up: their payment listener goes with them. */
    @After
    public void forgetServiceScreens() {
        pushManager.setPaymentListener(null);
    }

    @Test
    public void mainPageLocationGoesToServicesNext() {
        // The same unreachable base as the no-network launch in MainActivityTest; the location
        // answer needs no server.
        AppHost.start("http://127.0.0.1:9");
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);
        WebView web = AppHost.webView(main);
        // The route goes straight to the WebView client, as a link followed by the page would.
        // idle() then runs the work posted to the main looper, which records the answer.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/location");
        AppHost.idle();
        assertTrue(AppHost.pageMessages().contains("javascript:window.services.next(" + COORDINATES + ")"));
    }

    @Test
    public void servicePageLocationGoesToNaturalSecurityNext() {
        AppHost.start("http://127.0.0.1:9");
        ServiceActivity service = ServiceActivityTest.open(AppHost.launch(), "http://127.0.0.1:9/fr/service", "1");
        WebView web = service.findViewById(R.id.webViewPopUp);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/service/location");
        AppHost.idle();
        assertFalse(String.join("", AppHost.pageMessages()).contains("next("));  // until location is allowed
        // grantAsked answers the permission request the service screen made; the naturalSecurity
        // answer must appear only after it.
        AppHost.grantAsked(service);
        assertTrue(AppHost.pageMessages().contains("javascript:window.naturalSecurity.next(" + COORDINATES + ")"));
    }
}
