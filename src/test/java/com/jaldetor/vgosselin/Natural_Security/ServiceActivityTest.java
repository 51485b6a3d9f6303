package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.jaldetor.vgosselin.Natural_Security.GCM.MyGcmListenerService;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.handlerPush.pushManager;

/** The service screen (job 7), opened as the main page's routes open it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {

    /** The service screens opened here are left up: their payment listener goes with them. */
    @After
    public void forgetServiceScreens() {
        pushManager.setPaymentListener(null);
    }

    /** The page navigates to path (with its query); the app's WebView client handles it. */
    static void follow(WebView web, String path) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9" + path);
        AppHost.idle();
    }

    /** Signs up through the page's route; the server's session is then logged in. */
    static void signUp(MainActivity main, String sesame) {
        follow(AppHost.webView(main), "/account/signup?email=" + sesame + "%40mail.example&sesame=" + sesame + "&pin=1234");
    }

    /** ServiceActivity, built from the intent that the app last started, as Android starts it. */
    static ActivityController<ServiceActivity> started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ServiceActivity.class, intent).setup();
    }

    /** The main page asks for the service popup (MainActivity's LoadPopUpView). */
    static ServiceActivity open(MainActivity main, String url, String idSPS) {
        AppHost.finishPage(main);
        follow(AppHost.webView(main), "/service/popup?url=" + Uri.encode(url) + "&idSPS=" + idSPS);
        return started().get();
    }

    static WebView page(Activity service) {
        return service.findViewById(R.id.webViewPopUp);
    }

    /** Fails unless the app gave a WebView this message. */
    static void sent(String message) {
        assertTrue(String.join("\n", AppHost.pageMessages()), AppHost.pageMessages().contains(message));
    }

    /** Pairing from the main page opens the service page, or the pairing screen the service has. */
    @Test
    public void pairingOpensServicePageOrPairingScreen() throws Exception {
        String base = AppHost.startWithServer().baseUrl();
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);
        signUp(main, "service1");
        follow(AppHost.webView(main), "/services/list");

        follow(AppHost.webView(main), "/service/pairing?url=" + Uri.encode(base + "/fr?idSPS=2") + "&idSPS=2&name=Boutique");
        assertEquals(base + "/fr?idSPS=2", shadowOf(page(started().get())).getLastLoadedUrl());
        assertFalse(AppHost.PageRecorder.debugging);  // the page can be inspected in debug builds only

        follow(AppHost.webView(main), "/service/pairing?url=" + Uri.encode(base + "/fr?idSPS=1") + "&idSPS=1&name=Banque");
        String screen = Utils.readSharedSetting(main, "OnlinePairingScreen", "");
        assertTrue(screen, screen.startsWith("<html>"));
        ServiceActivity service = started().get();
        assertEquals(screen, shadowOf(page(service)).getLastLoadDataWithBaseURL().data);
        assertEquals("", Utils.readSharedSetting(main, "OnlinePairingScreen", ""));
    }

    /** The pairing-finish result and unpair reach both the main page and the service page. */
    @Test
    public void pairingResultThenUnpair() throws Exception {
        AppHost.startWithServer();
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);
        signUp(main, "service2");
        ServiceActivity service = open(main, AppHost.server.baseUrl() + "/fr?idSPS=1", "1");

        follow(page(service), "/service/pairingResult?idSPS=1&token=" + Uri.encode("{\"dataSPSP\":\"d1\"}"));
        sent("javascript: window.naturalSecurity.executeResponse({\"command\":\"pairing\"})");
        sent("javascript: window.naturalSecurity.next ({\"isPaired\":true,\"message\":\"Service Banque Exemple appairé\"})");

        follow(page(service), "/service/unpair");
        sent("javascript: window.naturalSecurity.executeResponse({\"idSPS\":\"1\",\"paired\":false,"
                + "\"message\":\"Service Banque Exemple désappairé\",\"command\":\"unpair\"})");
        sent("javascript: window.naturalSecurity.next ({\"isPaired\":false,\"message\":\"\"})");
    }

    /** A pairing result that the server never answers is a failure on the service page. */
    @Test
    public void pairingWithoutReplyIsReportedAsFailed() {
        AppHost.start("http://127.0.0.1:9");
        ServiceActivity service = open(AppHost.launch(), "http://127.0.0.1:9/fr/service", "1");
        follow(page(service), "/service/pairingResult?idSPS=1&token=" + Uri.encode("{\"dataSPSP\":\"d1\"}"));
        sent("javascript: window.naturalSecurity.next ({\"isPaired\":false,\"message\":\"error\"})");
    }

    @Test
    public void barcodeScannerShowsAndHidesAndPassesTheScan() {
        AppHost.start("http://127.0.0.1:9");
        ServiceActivity service = open(AppHost.launch(), "http://127.0.0.1:9/fr/service", "1");
        DecoratedBarcodeView scanner = service.findViewById(R.id.barcode_scanner);

        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
        follow(page(service), "/service/barcode/start");
        assertEquals(View.GONE, scanner.getVisibility());  // until the camera is allowed
        AppHost.grantAsked(service);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        BarcodeCallback decoder = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        decoder.barcodeResult(new BarcodeResult(new Result("PAY-42", null, null, BarcodeFormat.QR_CODE), null));
        sent("javascript:window.naturalSecurity.next(\"PAY-42\")");

        follow(page(service), "/service/barcode/stop");
        assertEquals(View.GONE, scanner.getVisibility());
    }

    /** The card scanner is started for a result; the scanned card, or nothing when cancelled, goes to the page. */
    @Test
    public void cardScanResultReachesServicePage() {
        AppHost.start("http://127.0.0.1:9");
        ServiceActivity service = open(AppHost.launch(), "http://127.0.0.1:9/fr/service", "1");

        follow(page(service), "/service/card/add");
        ShadowActivity.IntentForResult scan = shadowOf(service).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2027, null, null, null));
        shadowOf(service).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, result);
        sent("javascript:window.naturalSecurity.next({\"number\":\"4111 1111 1111 1111\",\"expiry\":\"12\\/27\"})");

        follow(page(service), "/service/card/add");
        scan = shadowOf(service).getNextStartedActivityForResult();
        shadowOf(service).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        sent("javascript:window.naturalSecurity.next({})");
    }

    /**
     * A service-display push opens the payment popup on the service screen while it is up; once
     * /close has closed it, the push opens the popup from the main screen.
     */
    @Test
    public void paymentPushOpensPopupOnServiceScreenUntilClosed() {
        AppHost.start("http://127.0.0.1:9");
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);
        follow(AppHost.webView(main), "/service/popup?url=" + Uri.encode("http://127.0.0.1:9/fr/service") + "&idSPS=1");
        ActivityController<ServiceActivity> controller = started();
        ServiceActivity service = controller.get();

        Dialog popup = push("http://127.0.0.1:9/fr/pay");
        assertSame(service, ((ContextWrapper) popup.getContext()).getBaseContext());
        WebView popupPage = popup.findViewById(R.id.webViewPopUp);
        assertEquals("http://127.0.0.1:9/fr/pay", shadowOf(popupPage).getLastLoadedUrl());
        follow(popupPage, "/close");
        assertFalse(popup.isShowing());

        follow(page(service), "/close");
        assertTrue(service.isFinishing());
        controller.pause().stop().destroy();
        popup = push("http://127.0.0.1:9/fr/pay2");
        assertNotSame(service, ((ContextWrapper) popup.getContext()).getBaseContext());
        assertEquals("http://127.0.0.1:9/fr/pay2", shadowOf((WebView) popup.findViewById(R.id.webViewPopUp)).getLastLoadedUrl());
    }

    /** A push_type_show_service message, delivered to the app's push service as GCM delivers it. */
    private static Dialog push(String url) {
        Intent message = new Intent(AppHost.context(), MyGcmListenerService.class)
                .putExtra("type", "push_type_show_service").putExtra("url", url);
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }
}
