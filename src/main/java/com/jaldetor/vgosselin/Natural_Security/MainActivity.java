/*
 * Hosts the app's web interface in a WebView and connects it to native features: the Bluetooth
 * scan service, QR scanning, location, push notifications, enrollment, pairing and account checks.
 * onCreate builds three static URLs from shared settings, sets up the WebView and its client, then
 * registers callbacks with RequestJs, appNews, CryptoLib, the receivers and other static listener
 * hubs. Those callbacks answer the page by loading "javascript:" URLs that call its
 * executeResponse function or window.services.next. State passes between callbacks, tasks and
 * later launches through Utils shared-setting keys such as "init", "user_first_time",
 * "User_Enrolled" and "smartphone_referenced". Server calls run in AsyncTasks: GetAleaAsyncTask
 * fetches a random value, signs it and hands off to VerifyCustomerAsyncTask, which updates the
 * stored referenced state. PostPairingAsyncTask reports pairing outcomes to the page and to a
 * static listener.
 */
package com.jaldetor.vgosselin.Natural_Security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.blelibrary.Libs.CryptoLib;
import com.jaldetor.vgosselin.Natural_Security.GCM.MyGcmListenerService;
import com.jaldetor.vgosselin.Natural_Security.Utils.BTStateChangedBroadcastReceiver;
import com.jaldetor.vgosselin.Natural_Security.Utils.ConnectivityBroadcastReceiver;
import com.jaldetor.vgosselin.Natural_Security.Utils.Constants;
import com.jaldetor.vgosselin.Natural_Security.Utils.OreoScan;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.appNews;
import jaldetor.jaldetor.com.amanshs3lib.Utils.handlerPush.pushManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.login.LoginActivity;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it holds only the most recently registered listener and outlives any one activity
     * instance. PostPairingAsyncTask calls it once per pairing reply, and only when it is
     * non-null.
     */
    private static OnPairingFinishListener mPairingFinish;
    private static OnPaymentListener mPayment;
    /**
     * Recomputed in every onCreate as adress_request + "/" + the lge string + "/help/qr/". It is
     * static so other classes can read it, and it stays null until the first onCreate runs.
     */
    public static String QrAdress;
    /**
     * The sendCommand endpoint that getAlea, GetAleaAsyncTask and the pairing-result listener post
     * to. It is fixed at onCreate time, so a later change to adress_request is not seen until the
     * activity is created again.
     */
    public static String ReqAdress;
    public static final String TAG = "App";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BroadcastReceiver BluetoothBroadcastReceiver;
    private boolean isUserEnrolled;
    private boolean isServiceEnable;
    /**
     * Back-key state for onKeyDown. It becomes true after a back press that finds no WebView
     * history and shows the toast. It is reset to false whenever a back press finds history.
     */
    private static Boolean exit = false;
    private WebView myWebView;
    /**
     * Base context captured in onCreate and shared by the listeners and tasks below. It is null
     * before onCreate.
     */
    private Context context;
    /**
     * Time in milliseconds of the last accepted barcode, where 0 means none yet. The barcode
     * callback uses it to accept at most one result every 2000 ms.
     */
    private Long TimestampBarcode = 0L;
    /**
     * adress_server + "/" + the lge string, with no trailing slash. It is both the first URL
     * loaded and the value onPageFinished compares against with equals to detect the start page,
     * so a URL that differs only by a trailing slash does not count as the start page.
     */
    private static String WebAdress;
    /**
     * One code is shared by the location and camera permission requests.
     * onRequestPermissionsResult tells them apart by the first permission name in the result.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private ImageView splashscreen;
    /**
     * Extras of a launching intent that carried a "type" key, meaning the app was opened from a
     * notification. It is static and is handed to handlePush the next time the start page finishes
     * loading while getPushDisplay is "true".
     */
    private static Bundle mBundle;
    /**
     * Request code that onActivityResult matches to recognise the result of a Bluetooth-enable
     * request.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 0;

    private DecoratedBarcodeView barcodeView;

    private Button QrCode;
    private BeepManager beepManager;
    private FusedLocationProviderClient mFusedLocationClient;


    /**
     * Replaces any previously set listener. Passing null stops the callbacks, because
     * PostPairingAsyncTask checks for null before calling it.
     */
    public static void setPairingFinishListener(OnPairingFinishListener eventListener) {
        mPairingFinish = eventListener;
    }

    public static void setPaymentListener(OnPaymentListener eventListener) {
        mPayment = eventListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle Data = getIntent().getExtras();
        // Only a launch with extras that contain a "type" key counts as a notification launch.
        // Setting getPushDisplay to "true" makes onPageFinished handle the stored bundle once, on
        // the start page.
        if(getIntent().getExtras() != null && Data.get("type") != null){
            //user click on notification
            Utils.saveSharedSetting(getBaseContext(), "getPushDisplay", "true");
            mBundle = Data;
        }

        String strSrv = Utils.readSharedSetting(getBaseContext(), "adress_request","");
        if(strSrv.contains("/v1/smartphone/sendCommand"))
        {
            strSrv = "";
        }
        // Both keys are reset only when adress_request is empty. adress_server is not checked on
        // its own, so it keeps any stored value while adress_request is set.
        if("".equals(strSrv))
        {
            //store default url server
            Utils.saveSharedSetting(getBaseContext(), "adress_request", "https://tao.naturalsecurity.com");
            Utils.saveSharedSetting(getBaseContext(), "adress_server", "https://tao.naturalsecurity.com");
        }
        /*
        computing QrAdress from the adress_request
         */
        QrAdress =  Utils.readSharedSetting(getBaseContext(), "adress_request","");
        QrAdress = QrAdress + "/" + getString(R.string.lge) + "/help/qr/";
        /*
        computing ReqAdress from the adress_request
         */
        ReqAdress =  Utils.readSharedSetting(getBaseContext(), "adress_request","");
        ReqAdress = ReqAdress + "/" + getString(R.string.lge) + "/v1/smartphone/sendCommand";
        /*
        computing WebAdress from the adress_server
         */
        WebAdress =  Utils.readSharedSetting(getBaseContext(), "adress_server","");
        WebAdress = WebAdress + "/" + getString(R.string.lge);
        /*
        //for tests
         */
        Log.d("aa",ReqAdress);
        Log.d("aa",WebAdress);

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //force portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_main);


        context = getBaseContext();


        //init barcode button
        QrCode = (Button) findViewById(R.id.buttonRefresh);
        //init splashscreen
        splashscreen = (ImageView) findViewById(R.id.splashscreen);

        //enable web view
        myWebView = (WebView) findViewById(R.id.webView);
        //create webView with Javascript
        WebView.setWebContentsDebuggingEnabled(false);
        // JavaScript must be on because the native side drives the page entirely through
        // "javascript:" URLs. The app cache is stored under the app's cache directory so that
        // pages can load from cache when offline.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAppCacheEnabled(true);
        myWebView.getSettings().setAppCachePath(context.getCacheDir().getPath());
        //enable cookies between server and Webview
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are allowed for this WebView, and cookies are accepted globally, so
        // the server session survives page navigations.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true);
        cookieManager.setAcceptCookie(true);
        /*
        display button only if account is activated on server using saved shared key 'account_activated'
         */
        Boolean accountActivated = Boolean.valueOf(Utils.readSharedSetting(getApplicationContext(), "account_activated", "false"));
        // Boolean.valueOf is true only for the text "true" in any letter case, so an absent key
        // hides the button. Note that onPageFinished hides the button again after every page load.
        if(!accountActivated) {
            QrCode.setVisibility(View.INVISIBLE);
        }

        // Opens QrCodeActivity, the same target as the page-driven OnQrcodeClicked listener below.
        QrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start camera
                Intent intent = new Intent(MainActivity.this, QrCodeActivity.class);
                startActivity(intent);

            }
        });


        ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        // The cache mode is chosen once from the network state at creation time: LOAD_DEFAULT when
        // a connection is active, otherwise cache first. onReceivedError can later switch it to
        // cache first, and nothing in this class switches it back.
        if(cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
        {
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else
        {
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after each page in the main WebView finishes loading. The splash image and
                // the QR button are hidden from then on.
                QrCode.setVisibility(View.INVISIBLE);
                splashscreen.setVisibility(View.INVISIBLE);
                Boolean bInit = Boolean.valueOf(Utils.readSharedSetting(context, "init", "false"));
                // "init" equal to "false" triggers a one-time refresh: the Bluetooth state is
                // stored and RequestJs.init runs, then "init" is set to "true". It runs again only
                // after something sets "init" back to "false", such as onPause, the mailto/cnil
                // links or a route that Checkroute refuses.
                if(!bInit)
                {
                    checkConnectivity(context);
                    RequestJs.init(context, myWebView);
                    Utils.saveSharedSetting(context, "init", "true");
                    Utils.saveSharedSetting(context, "user_first_tat", "false");
                }
                //load apps news only after start page
                if(url.equals(MainActivity.WebAdress)) {
                    // Once user_first_time is no longer "true", the news request also carries the
                    // stored user_serial as serialId. For serial "S1", the URL is WebAdress +
                    // "/smartphone/news?serialId=S1".
                    if (!Boolean.valueOf(Utils.readSharedSetting(MainActivity.this, "user_first_time", "true"))) {
                        appNews.getAppNew(MainActivity.WebAdress + "/smartphone/news" + "?serialId=" + Utils.readSharedSetting(MainActivity.this, "user_serial", ""), context);
                    } else {
                        appNews.getAppNew(MainActivity.WebAdress + "/smartphone/news", context);
                    }
                    // The default "true" means an absent key also triggers the push display. The
                    // key is cleared to "false" before handlePush, so a later load of the start
                    // page does not repeat it. mBundle is null unless a notification launch has
                    // set it.
                    if(Boolean.valueOf(Utils.readSharedSetting(getBaseContext(), "getPushDisplay", "true"))) {
                        //allow to display pop up only when user clicked on the notification on start App
                        Utils.saveSharedSetting(getBaseContext(), "getPushDisplay", "false");
                        handlePush(mBundle);
                        // mBundle holds the launching intent's push: it is not handled again below.
                        getIntent().putExtra("used", true);
                    }
                }

                Bundle extras = getIntent().getExtras();
                // Any launching intent that has extras and is not yet marked "used" is passed to
                // handlePush once. The "used" extra is stored on the activity's own intent, so
                // later page loads skip it.
                if (extras != null) {
                    if (!getIntent().getBooleanExtra("used", false)) {
                        // handle the push carried by the launching intent
                        handlePush(extras);
                        // Mark this intent as 'used'
                        getIntent().putExtra("used", true);
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true claims the URL, so the WebView does not load it. mailto and cnil
                // URLs always return true; other URLs return whatever RequestJs.Checkroute
                // decides.
                Boolean ret = true;
                //check bluetooth state
                checkConnectivity(context);
                // The mail app is opened with the address, subject, body and cc parsed from the
                // mailto URL. The page is reloaded, and "init" is cleared so that the next
                // onPageFinished repeats the refresh.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    //force reinit headers by fetch token server
                    Utils.saveSharedSetting(context, "init", "false");
                    Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                } else if (url.startsWith("cnil:")) {
                    Uri webpage = Uri.parse(url.substring(5, url.length()));

                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    //force reinit headers by fetch token server
                    Utils.saveSharedSetting(context, "init", "false");
                    // resolveActivity returns null when no installed app can view the URL.
                    // Checking it avoids the exception that startActivity would throw in that
                    // case.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    view.reload();
                } else {
                    // Only the encoded path is used for routing; the full URL is passed along for
                    // Checkroute to use. A false result lets the WebView load the URL itself.
                    Uri uri = Uri.parse(url);
                    String Route = uri.getEncodedPath();
                    ret = RequestJs.Checkroute(Route, url, myWebView, MainActivity.this);
                    if(!ret) {
                        //force reinit headers by fetch token server
                        Utils.saveSharedSetting(context, "init", "false");
                    }

                }
                return ret;
            }
            // Any resource error switches the main WebView to cache first, so the following loads
            // come from the local cache when it has them.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //when device is without network api return data from local cache
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

        });

        // The page load and the UUID request to ReqAdress start at the same time. Neither one
        // waits for the other.
        myWebView.loadUrl(WebAdress);
        RequestJs.getUUIDFromServer(ReqAdress, getApplicationContext());
        appNews.setAppNewsListener(new appNews.OnAppNewsListener() {
            @Override
            public void onAppGetResult(JSONArray data) {
                // Any row with an "error" key turns the reply into an error message, and the last
                // such row wins. For example, [{"a":1},{"error":"x"}] sends
                // {"command":"updateNews","error":"x"}, while an array with no error rows is sent
                // whole under "news".
                if(data != null) {
                    String error = null;
                    try {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject row = data.getJSONObject(i);
                            if (row.has("error")) {
                                error = row.getString("error");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject news = new JSONObject();
                    try {
                        news.put("command", "updateNews");
                        if(error == null) {
                            news.put("news", data);
                        } else {
                            news.put("error", error);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The JSON text is placed directly in the script as an object literal, so the
                    // page receives a ready-made object rather than a string.
                    String javascript = "javascript: window.naturalSecurity.executeResponse(" + news.toString() + ")";
                    myWebView.loadUrl(javascript);
                } else {
                    JSONObject news = new JSONObject();
                    try {
                        news.put("command", "updateNews");
                        news.put("error", "no internet Connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String javascript = "javascript: window.naturalSecurity.executeResponse(" + news.toString() + ")";
                    myWebView.loadUrl(javascript);
                }
            }
        });

        // From Android M on, when coarse location is not granted, an explanation dialog is shown
        // first. The permission request is made in onDismiss, so it follows both the OK button and
        // any other way of dismissing the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Should we show an explanation?
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.builder_title_localisation);
                builder.setMessage(R.string.builder_title_message_localisation);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_CODE);
                    }
                });
                builder.show();
            }
        }

        //check notification permission state
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Stored as "true" or "false" under user_notif. onResume stores it again, because the user
        // can change it in system settings while the app is away.
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        Utils.saveSharedSetting(context, "user_notif", String.valueOf(areNotificationsEnabled));

        // Kept so that onActivityResult can check whether multiple advertisement is supported once
        // Bluetooth is turned on.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //define listener for StartStopService event
        RequestJs.setStateServiceListener(new RequestJs.StateServiceListener() {
            @Override
            public void OnServiceStateChanged(Boolean status) {
                // The page's start/stop toggle controls OreoScan through startService in both
                // cases. Only the action differs, and the service decides what to do from that
                // action.
                if (status) {
                    //start bluetooth discovery in foreground service
                    Intent scanIntent = new Intent(getApplicationContext(), OreoScan.class);
                    scanIntent.setAction(Constants.ACTION.STARTFOREGROUND_SCAN_ACTION);
                    startService(scanIntent);
                }
                else
                {
                    //stop service
                    Intent scanIntent = new Intent(getApplicationContext(), OreoScan.class);
                    scanIntent.setAction(Constants.ACTION.STOPFOREGROUND_SCAN_ACTION);
                    startService(scanIntent);
                }
            }
        });

        // One receiver instance listens for Bluetooth on/off changes. onPause unregisters it and
        // onResume registers it again.
        BluetoothBroadcastReceiver = new BTStateChangedBroadcastReceiver();
        registerReceiver(BluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // A push that arrives while the activity exists is handled immediately, with no start-page
        // check.
        MyGcmListenerService.setNotificationStatusListener(new MyGcmListenerService.OnNotificationStatusListener() {
            @Override
            public void onNotificationReceived(Bundle Data) {
                handlePush(Data);
            }
        });
        //local boolean
        isUserEnrolled  = Boolean.valueOf(Utils.readSharedSetting(MainActivity.this, "User_Enrolled", "false"));
        isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(this, "Bluetooth_Enable", "true"));
        // The scan service is restarted at creation only when both flags are "true".
        // Bluetooth_Enable counts as enabled when the key is absent; User_Enrolled counts as not
        // enrolled when absent.
        if(isServiceEnable && isUserEnrolled) {
            //assume user opened app on foreground after system shutdwon, service needs to be reloaded by app
            Logger amanshs3Logger = new Logger(getApplicationContext());
            // The restart is written to the library's log under the "#service" tag.
            amanshs3Logger.append("#service", "start service in MainActivity");

            Intent scanIntent = new Intent(getApplicationContext(), OreoScan.class);
            scanIntent.setAction(Constants.ACTION.STARTFOREGROUND_SCAN_ACTION);
            startService(scanIntent);
        }
        // On each Bluetooth state change, the state is stored as "true" or "false" and the page's
        // info is refreshed.
        BTStateChangedBroadcastReceiver.setListenerBluetoothState(new BTStateChangedBroadcastReceiver.OnStatusBluetoothListener() {
            @Override
            public void onBluetoothState(Boolean state) {
                //save state into shared key
                Utils.saveSharedSetting(context, "user_bluetooth", state.toString());
                //refresh session
                Utils.UpdateInfo(myWebView, context);
            }
        });

        // Both the Bluetooth receiver and RequestJs report communication events. Both paths tell
        // the page "central".
        BTStateChangedBroadcastReceiver.setListenerCommunicationState(new BTStateChangedBroadcastReceiver.OnStatusCommunicationListener() {
            @Override
            public void onBluetoothCommunication() {
                Utils.UpdateCommunication(myWebView, context, "central");
            }
        });

        RequestJs.setmListenerCommunication(new RequestJs.OnCommunicationListener() {
            @Override
            public void OnCommunicationCentral() {
                Utils.UpdateCommunication(myWebView, context, "central");
            }
        });

        // When connectivity changes after first use, the alea/verify chain runs again to refresh
        // the referenced state. The page info is refreshed in every case.
        ConnectivityBroadcastReceiver.setConnectionStatusListener(new ConnectivityBroadcastReceiver.OnConnectionStatusListener() {
            @Override
            public void onConnectionStateChanged() {
                if(!Boolean.valueOf(Utils.readSharedSetting(MainActivity.this, "user_first_time", "true"))) {
                    getAlea();
                }
                Utils.UpdateInfo(myWebView, context);
            }
        });
        RequestJs.setPairingStatusListener(new RequestJs.OnPairingStatusListener() {
            @Override
            public void onPairingClicked(String Url) {
                // For example, a Url with "?url=U&idSPS=7&name=N" stores URL_Connect=U and
                // spsNameBar=N. It then decides has_apairingScreen for service "7" from the stored
                // service list.
                Uri QueryData = Uri.parse(Url);
                String idSPS;
                String SPreUrl;
                JSONObject Data = new JSONObject();

                Utils.saveSharedSetting(context, "URL_Connect", QueryData.getQueryParameter("url"));
                idSPS = QueryData.getQueryParameter("idSPS");
                Utils.saveSharedSetting(context, "spsNameBar", QueryData.getQueryParameter("name"));
                Utils.saveSharedSetting(context, "has_apairingScreen", HasPairingScreen(idSPS).toString());
                Calendar calendar =  Calendar.getInstance();
                // Milliseconds since the epoch, as a decimal string.
                String Timestamp = Long.toString( calendar.getTime().getTime() );

                try {
                    // Same AMANSHS3Authenticate request as the connect listener below, except that
                    // action is "pair".
                    Data.put("function", "AMANSHS3Authenticate");
                    Data.put("idSPS", idSPS);
                    Data.put("timestamp", Timestamp);
                    Data.put("action", "pair");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The address is read from the settings at click time, not taken from ReqAdress,
                // so it reflects any address change made since onCreate.
                SPreUrl = Utils.readSharedSetting(getBaseContext(), "adress_request", "");
                SPreUrl = SPreUrl + "/" + getString(R.string.lge) + "/v1/smartphone/sendCommand";
                new RequestJs.ServiceConnectAuthenticateAsyncTask(context, myWebView).execute(SPreUrl, Data, context);
            }
        });
        RequestJs.setmListenerServiceConnect(new RequestJs.OnServiceConnectListener() {
            @Override
            public void OnServiceConnect(String Url) {

                // Same flow as the pairing click, but has_apairingScreen is forced to "false" and
                // the request action is "connect".
                Uri QueryData = Uri.parse(Url);
                String idSPS = "";
                String SPreUrl;

                Utils.saveSharedSetting(context, "URL_Connect", QueryData.getQueryParameter("url"));
                Utils.saveSharedSetting(context, "spsNameBar", QueryData.getQueryParameter("name"));
                // A connect opens the service's URL, whatever an earlier pairing click stored.
                Utils.saveSharedSetting(context, "has_apairingScreen", "false");
                idSPS = QueryData.getQueryParameter("idSPS");
                
                Calendar calendar =  Calendar.getInstance();
                String Timestamp = Long.toString( calendar.getTime().getTime() );
                JSONObject Data = new JSONObject();
                try {
                    Data.put("function", "AMANSHS3Authenticate");
                    Data.put("idSPS", idSPS);
                    Data.put("timestamp", Timestamp);
                    Data.put("action", "connect");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SPreUrl = Utils.readSharedSetting(getBaseContext(), "adress_request", "");
                SPreUrl = SPreUrl + "/" + getString(R.string.lge) + "/v1/smartphone/sendCommand";
               
                new RequestJs.ServiceConnectAuthenticateAsyncTask(context, myWebView).execute(SPreUrl, Data, context);
            }
        });

        RequestJs.setmListenerPopUpView(new RequestJs.OnLoadPopUpViewListener(){
            @Override
            public void onLoadPopUpView(Context context, String Url, String idSPS) {
                // The listener's own context is passed on, which is why LoadPopUpView starts the
                // activity with FLAG_ACTIVITY_NEW_TASK.
                LoadPopUpView(context, Url, idSPS, ServiceActivity.class);
            }
        });

        RequestJs.setmListenerQrCode(new RequestJs.OnQrCodeListener(){
            @Override
            public void OnQrcodeClicked()
            {
                //start camera
                Intent intent = new Intent(MainActivity.this, QrCodeActivity.class);
                startActivity(intent);
            }
        });

        CryptoLib.setEnrollementStatusListener(new CryptoLib.OnEnrollmentStatusListener() {
            @Override
            public void onStatusChanged(int Status) {
                // Status 1 means success, and any other value is treated as failure. Both branches
                // run on the UI thread because they touch the WebView and show dialogs.
                if(Status == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //is user allowed geolocation permission?
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Should we show an explanation?
                                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                        PackageManager.PERMISSION_GRANTED) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(R.string.builder_title_localisation);
                                    builder.setMessage(R.string.builder_title_message_localisation);
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                    PERMISSION_REQUEST_CODE);
                                        }
                                    });
                                    builder.show();
                                }
                            }

                            // Saving User_Enrolled as "true" lets the next onCreate restart the
                            // scan service when Bluetooth_Enable is also "true".
                            Utils.saveSharedSetting(getApplicationContext(), "User_Enrolled", "true");
                            Logger amanshs3Logger = new Logger(getApplicationContext());
                            amanshs3Logger.append("#Enrolment", "success");
                            JSONObject Enrol = new JSONObject();
                            try {
                                Enrol.put("command", "enrollment");
                                //0 => without errors
                                Enrol.put("success", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //init new sequence check for this user
                            String sesame = Utils.readSharedSetting(getApplicationContext(), "user_sesame", "");
                            // The user_sesame value starts a new command sequence. A failure is
                            // only printed, so the page still receives the success reply.
                            try {
                                Command.getInstance(getApplicationContext(), sesame);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String javascript = "javascript: window.naturalSecurity.executeResponse(" + Enrol.toString() + ")";
                            myWebView.loadUrl(javascript);
                            /*
                            start foreground scan service with delay of 2 seconds after enrollment
                             */
                            new Handler().postDelayed(new Runnable() {
                                // This Handler is bound to the UI thread's looper, because it is
                                // created inside runOnUiThread. The scan service therefore starts
                                // 2000 ms after the page has been told about the enrollment.
                                @Override
                                public void run() {
                                    //start bluetooth discovery in foreground service
                                    Intent scanIntent = new Intent(getApplicationContext(), OreoScan.class);
                                    scanIntent.setAction(Constants.ACTION.STARTFOREGROUND_SCAN_ACTION);
                                    startService(scanIntent);
                                }
                            }, 2000   );
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure, User_Enrolled is set to "false" and the page receives
                            // success 1, then its info is refreshed.
                            Utils.saveSharedSetting(getApplicationContext(), "User_Enrolled", "false");
                            Logger amanshs3Logger = new Logger(getApplicationContext());
                            amanshs3Logger.append("#Enrolment", "Failed");
                            JSONObject Enrol = new JSONObject();
                            try {
                                Enrol.put("command", "enrollment");
                                Enrol.put("success", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String javascript = "javascript: window.naturalSecurity.executeResponse(" + Enrol.toString() + ")";
                            myWebView.loadUrl(javascript);
                            //refresh session
                            Utils.UpdateInfo(myWebView, context);
                        }
                    });
                }
            }
        });
        RequestJs.setPairingResultStatusListener(new RequestJs.OnPairingResultStatusListener() {
            @Override
            public void onPairingResult(String Url, String FdsId) {
                // The token query parameter is parsed as JSON in order to read dataSPSP. If
                // parsing fails, DataSPSP stays "" and is still sent.
                Uri QueryData = Uri.parse(Url);
                String DataSPSP = "";
                String Token = QueryData.getQueryParameter("token");
                JSONObject TokenObject =null;

                try {
                    TokenObject = new JSONObject(Token);
                    DataSPSP = TokenObject.getString("dataSPSP");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Calendar calendar =  Calendar.getInstance();
                String Timestamp = Long.toString( calendar.getTime().getTime() );

                JSONObject Pairing = new JSONObject();
                try {
                    Pairing.put("command", "pairing");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //if asked pairing refresh app state
                String javascript = "javascript: window.naturalSecurity.executeResponse(" + Pairing.toString() + ")";
                // The page is told that pairing is under way before the server request starts, so
                // this message always comes before pairingResult.
                myWebView.loadUrl(javascript);

                JSONObject Data = new JSONObject();
                try {
                    Data.put("function", "AMANSHS3Pairing");
                    Data.put("idSPS", FdsId);
                    Data.put("dataSPSP", DataSPSP);
                    Data.put("timestamp", Timestamp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Posts an AMANSHS3Pairing request to ReqAdress. FdsId is sent as idSPS, and
                // PostPairingAsyncTask echoes it back in its result.
                new PostPairingAsyncTask().execute(ReqAdress, Data, context);
            }
        });

        RequestJs.setmListenerServiceStartBarcode(new RequestJs.OnServiceStartBarcodeListener() {
            @Override
            public void OnStartBarcode() {
                //is user allow using camera to read QrCode ?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the camera permission, the dialog asks for it on dismiss and the
                    // listener returns without scanning. onRequestPermissionsResult then starts
                    // the scan if permission is granted.
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.builder_title_photo);
                        builder.setMessage(R.string.builder_title_message_photo);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA},
                                        PERMISSION_REQUEST_CODE);
                            }
                        });
                        builder.show();
                        // Scanning starts once the camera permission is granted.
                        return;
                    }
                }
                startBarcode();
            }
        });

        RequestJs.setmListenerServiceStopBarcode(new RequestJs.OnServiceStopBarcodeListener() {
            @Override
            public void OnStopBarcode() {
                stopBarcode();
            }
        });

        RequestJs.setmListenerServiceLocation(new RequestJs.OnServiceLocationListener() {
            @Override
            public void OnLocation() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The dialog appears only when neither fine nor coarse location is granted,
                    // and it asks only for coarse. The last-location lookup below runs either way.
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.builder_title_localisation);
                        builder.setMessage(R.string.builder_title_message_localisation);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        PERMISSION_REQUEST_CODE);
                            }
                        });
                        builder.show();
                    }
                }

                // The success listener is tied to this activity, so it is not called once the
                // activity has stopped.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // A null last location sends nothing, so the page receives no
                                // reply in that case. Coordinates are sent as strings, for example
                                // {"latitude":"48.1","longitude":"2.3"}.
                                if (location != null) {
                                    JSONObject Obj = new JSONObject();
                                    try {
                                        Obj.put("latitude", Double.toString(location.getLatitude()));
                                        Obj.put("longitude", Double.toString(location.getLongitude()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    myWebView.loadUrl("javascript:window.services.next(" + Obj.toString() + ")");
                                }
                            }
                        });
            }
        });

        ServiceActivity.setUnpairListener(new ServiceActivity.OnUnpairListener() {
            @Override
            public void onUnpairListener(String request) {
                // The unpair request string is loaded into the main WebView as it is given.
                myWebView.loadUrl(request);
            }
        });

        RequestHandler.setmListenerLoginFail(new RequestHandler.OnLoginFailListener() {
            @Override
            public void onLoginFail() {
                // loginFailed set to "true" makes onPause leave "init" and "background" unchanged
                // while LoginActivity covers this screen. onResume clears the flag.
                Utils.saveSharedSetting(MainActivity.this, "loginFailed", "true");
                Intent serverIntent = new Intent(MainActivity.this, LoginActivity.class);
                Bundle loginExtras = new Bundle();
                // A plain login with fingerprint allowed: LoginActivity reads "fingerPrintDisable",
                // which also clears the modes left by an earlier launch.
                loginExtras.putBoolean("fingerPrintDisable", false);
                serverIntent.putExtras(loginExtras);
                startActivity(serverIntent);
            }
        });
    }

    /**
     * Unless a login failure caused the pause, "init" is cleared so the next page finish refreshes
     * RequestJs state, and "background" marks the app as not in the foreground.
     */
    @Override
    public void onPause() {
        //application is on background?
        if(!Boolean.valueOf(Utils.readSharedSetting(context, "loginFailed", "false")) ) {
            //force control check
            Utils.saveSharedSetting(context, "init", "false");
            Utils.saveSharedSetting(context, "background", "true");
        }
        // Unregister Bluetooth status receiver
        unregisterReceiver(BluetoothBroadcastReceiver);
        //stop advertising when user is not enrolled and not in central mode
        if(!Boolean.valueOf(Utils.readSharedSetting(context, "User_Enrolled", "false")) && !Boolean.valueOf(Utils.readSharedSetting(context, "user_central", "true")))
        {
            // Advertising is stopped only when the user is not enrolled and user_central is
            // explicitly "false". An absent user_central counts as central and keeps advertising.
            BlePeripheral advertising = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
            advertising.StopAdvertise();
        }
        Logger amanshs3Logger = new Logger(getApplicationContext());
        // Written to the library's log under the "#app" tag.
        amanshs3Logger.append("#app", "Exit foreground");
        super.onPause();
    }

    /**
     * Marks the app as in the foreground, clears loginFailed, re-registers the Bluetooth receiver,
     * and refreshes the stored notification and location states before informing the page.
     */
    @Override
    public void onResume() {
        //save application state on foreground
        Utils.saveSharedSetting(context, "background", "false");
        // Clearing the flag here means a login failure affects only the onPause that directly
        // follows it.
        Utils.saveSharedSetting(context, "loginFailed", "false");
        // Register Bluetooth status receiver
        registerReceiver(BluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        //get alea if application comes back from background
        if(!Boolean.valueOf(Utils.readSharedSetting(this, "user_first_time", "true")) ){
            // After first use, every return to the foreground re-checks the account with the
            // server.
            getAlea();
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        Utils.saveSharedSetting(this, "user_notif", String.valueOf(notificationManagerCompat.areNotificationsEnabled()));

        // Reads the system location mode directly, so the stored value reflects the device switch
        // even when permission has been granted.
        Utils.saveSharedSetting(this, "user_geolocation", String.valueOf(isLocationEnabled(context)));

        // After first use, the page gets fresh info, an enterForeground command and news for the
        // stored serial. On first use, it gets only the general news.
        if(!Boolean.valueOf(Utils.readSharedSetting(this, "user_first_time", "true"))) {
            try {
                Utils.UpdateInfo(myWebView, MainActivity.this);
                JSONObject data = new JSONObject();
                data.put("command", "enterForeground");
                String javascript = "javascript: window.naturalSecurity.executeResponse(" + data.toString() + ")";
                myWebView.loadUrl(javascript);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            appNews.getAppNew(MainActivity.WebAdress + "/smartphone/news" + "?serialId=" + Utils.readSharedSetting(MainActivity.this, "user_serial", ""), context);
        }
        else
        {
            appNews.getAppNew(MainActivity.WebAdress + "/smartphone/news", context);
        }

        Logger amanshs3Logger = new Logger(getApplicationContext());
        amanshs3Logger.append("#app", "enter MainActivity Foreground");

        super.onResume();
    }


    /**
     * Returns whether the system location mode is anything other than off. If the setting cannot
     * be read, locationMode stays 0, which equals LOCATION_MODE_OFF, so the result is false.
     */
    private static boolean isLocationEnabled(Context  context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }


    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Calendar calendar =  Calendar.getInstance();
            // The first scan is always accepted, and later ones only when at least 2000 ms have
            // passed. For example, with the last scan at 10000, a scan at 11500 is dropped and one
            // at 12000 is accepted.
            if(TimestampBarcode == 0 || ((TimestampBarcode+2000) <= calendar.getTime().getTime()))
            {
                TimestampBarcode = calendar.getTime().getTime();
                beepManager.playBeepSoundAndVibrate();
                barcodeView.setStatusText(result.getText());
                //push value on web view as a quoted string literal
                myWebView.requestFocus();
                // JSONObject.quote escapes the barcode text and wraps it in quotes, so quotes or
                // backslashes in the text cannot break the script.
                myWebView.loadUrl("javascript:window.services.next(" + JSONObject.quote(result.getText()) + ")");
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * The view is looked up on each call. It is brought in front of the WebView and decodes
     * continuously into callback until stopBarcode pauses it. A new BeepManager is created on each
     * call.
     */
    private void startBarcode(){
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcode_scanner_main);
        if(barcodeView != null)
        {
            barcodeView.bringToFront();
            barcodeView.setVisibility(View.VISIBLE);
            // decodeContinuous keeps calling the callback for every decoded frame; resume opens
            // the camera preview.
            barcodeView.decodeContinuous(callback);
            barcodeView.resume();
        }
        beepManager = new BeepManager(this);
        beepManager.setBeepEnabled(true);
    }

    /**
     * Pauses the camera, clears the status text and hides the scanner, then returns the WebView to
     * the front with focus. It is also called on every key press except the volume keys.
     */
    private void stopBarcode(){
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcode_scanner_main);
        if(barcodeView != null) {
            barcodeView.pause();
            barcodeView.setStatusText("");
            barcodeView.setVisibility(View.GONE);
        }
        myWebView.bringToFront();
        myWebView.requestFocus();

        // beepManager is null until startBarcode has run at least once.
        if(beepManager != null) {
            beepManager.setBeepEnabled(false);
        }
    }

    /**
     * All push handling, from launch, start page or a live push, goes through this single
     * delegate, with the main WebView as the display target.
     */
    private void handlePush(Bundle Data){
       pushManager.handlePush(Data, myWebView, this, context);
    }


    /**
     * First step of the account check: asks the server for a random value. GetAleaAsyncTask then
     * signs it and starts the verify request.
     */
    private void getAlea(){
        JSONObject Data = new JSONObject();
        try {
            Data.put("function","AMANSHS3GetAlea");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new GetAleaAsyncTask().execute(ReqAdress, Data, context);
    }


    /**
     * Looks up idSPS in the stored ListServices JSON, shaped
     * {"services":[{"idSPS":...,"onlinePairingScreen":...}]}. The first match decides the result.
     * An empty setting, no match or a parse error gives false.
     */
    private Boolean HasPairingScreen(String idSPS)
    {
        String Jsonstr;

        Jsonstr = Utils.readSharedSetting(context, "ListServices", "");
        if( Jsonstr == null || Jsonstr.equals("")) {
            return false;
        }

        try {
            JSONArray Services;
            JSONObject Jsonobject;
            String OnlinePairingScreen;
            JSONObject listServices = new JSONObject(Jsonstr);
            Services = listServices.getJSONArray("services");

            for (int i = 0; i < Services.length(); i++) {
                Jsonobject = Services.getJSONObject(i);
                // getString throws when a key is absent, and that ends the lookup with false
                // through the catch below.
                if (Jsonobject.getString("idSPS").equals(idSPS)){

                    OnlinePairingScreen = Jsonobject.getString("onlinePairingScreen");
                    if(!OnlinePairingScreen.equals("") && !OnlinePairingScreen.equals("null")) {
                        Utils.saveSharedSetting(context, "OnlinePairingScreen", OnlinePairingScreen);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }

            Log.d("pairing", "passed");

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * Starts cls with the route, the service id and the stored pairing-screen flag. It can be
     * called with any context.
     */
    public void LoadPopUpView(Context context, String Route, String idSPSService, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("Route", Route);
        // Boolean.valueOf("") is false, so an absent has_apairingScreen key means no pairing
        // screen.
        intent.putExtra("hasPairingScreen", Boolean.valueOf(Utils.readSharedSetting(context, "has_apairingScreen", "")));
        intent.putExtra("idSPS", idSPSService);
        // NEW_TASK is required when the context passed in is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void CaseException(String Command)
    {
        String response = "{ 'command':"+ Command + ",'error':'un problème est survenue, veuillez réessayer' }'";
        String javascript = "javascript: window.naturalSecurity.executeResponse("+ response + ")";
        myWebView.loadUrl(javascript);
    }

    /**
     * Sends the same generic error reply as CaseException, but posts the load to the UI thread, so
     * it can be called from a background thread.
     */
    private void CaseOnThreadException(String Command) {
        String response = "{ 'command':" + Command + ",'error':'un problème est survenue, veuillez réessayer' }'";
        final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response + ")";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myWebView.loadUrl(javascript);
            }
        });
    }

    /**
     * Handles the back key in two steps: while the page has history, back is handed to the page;
     * at the root, the first back shows a toast and the second one reaches the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Any key except volume up and down closes the scanner first, so the back key always hides
        // it.
        if(keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
        {
            stopBarcode();
        }

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            // The page receives a "back" command instead of the WebView navigating itself, so the
            // page decides where to go. The key is consumed.
            backCommand();
            exit = false;
            return true;
        }
        else if((keyCode == KeyEvent.KEYCODE_BACK) && !myWebView.canGoBack() && exit == false)
        {
            // First back at the root: the page is told, a toast is shown and exit is armed. The
            // next back with no history falls through to super, which lets the activity finish.
            backCommand();
            Toast.makeText(context, R.string.back_state, Toast.LENGTH_LONG).show();
            exit = true;
            return true;
        }

        if(exit == true)
            return super.onKeyDown(keyCode, event);

        // Non-back keys, and a back press with exit already true, get the default handling.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Sends {"command":"back"} to the page's executeResponse function.
     */
    private void backCommand() {
        JSONObject backing = new JSONObject();
        try {
            backing.put("command", "back");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String javascript = "javascript: window.naturalSecurity.executeResponse(" + backing.toString() + ")";
        myWebView.loadUrl(javascript);
    }

    /**
     * Both the camera and the location requests come back here under the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // The camera request shares this code: its grant starts the scan it was asked for.
                if (permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
                    // Camera result: a grant starts the scan that was asked for, and a denial does
                    // nothing.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startBarcode();
                    return;
                }
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Every other result is treated as location. A grant is stored as "true" and
                    // the page info is refreshed.
                    Utils.saveSharedSetting(context, "user_geolocation", "true");
                    Utils.UpdateInfo(myWebView, context);
                } else {

                    // A denial or a cancelled request shows an explanation dialog first. The
                    // "false" state is stored and sent to the page when that dialog is dismissed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.builder_title_geoloc);
                    builder.setMessage(R.string.builder_title_message_geoloc);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Utils.saveSharedSetting(MainActivity.this.context, "user_geolocation", "false");
                            Utils.UpdateInfo(myWebView, MainActivity.this.context);
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are left to the super call.
        if(requestCode == REQUEST_CODE_ENABLE_BLUETOOTH)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                // After Bluetooth is turned on, the state is stored and pushed to the page. On
                // first use, a device without multiple advertisement support is switched to
                // central mode, and the page is told "central".
                Utils.saveSharedSetting(context, "user_bluetooth", "true");
                Utils.UpdateInfo(myWebView, context);
                //no support for advertise but permit user discover customer?
                if ( Boolean.valueOf(Utils.readSharedSetting(context, "user_first_time", "true"))) {
                    /*
                    //bluetooth_LE advertise extension not supported by device
                     */
                    if(!mBluetoothAdapter.isMultipleAdvertisementSupported())
                    {
                        //fall back to central mode
                        Utils.saveSharedSetting(context, "user_central", "true");
                        /*
                        display only central state true
                         */
                        Utils.UpdateCommunication(myWebView, context, "central");
                    }
                }
            }

        }

    }
    /**
     * Task sign request for proof
     */

    public class GetAleaAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        /**
         * Params are [0] the URL, [1] the JSON body and [2] a Context. doInBackground runs on a
         * worker thread and onPostExecute on the UI thread; this field carries the context between
         * them.
         */
        Context contextAlea;
        @Override
        protected JSONObject doInBackground(Object... params) {
            contextAlea = (Context) params[2];
            // The reply is null when the request fails for lack of a network.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }
        @Override
        protected void onPostExecute(JSONObject response){
            super.onPostExecute(response);
            //if no internet connection ,Data is set to null
                if(response != null && response.has("random")){


                    // Reached only when the reply has a "random" field. Build model and release
                    // are read here to be sent with the signature.
                    String model = "";
                    String versionRelease="";
                    try {
                        model = Build.MODEL;
                        versionRelease = String.valueOf(android.os.Build.VERSION.RELEASE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    String versionName="";
                    String versionCode="";
                    try {
                        // versionCode is sent with versionName as "name (code)". For example, name
                        // 2.1 and code 40 give "2.1 (40)".
                        PackageInfo pinfo = contextAlea.getPackageManager().getPackageInfo(contextAlea.getPackageName(), 0);
                        versionName = pinfo.versionName;
                        versionCode = Integer.toString(pinfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    JSONObject Data = new JSONObject();
                    String Token = Utils.readSharedSetting(contextAlea, "token_push", "");
                    String previous_Token = Utils.readSharedSetting(contextAlea, "previous_token_push", "");
                    try {
                        String Sesame = Utils.readSharedSetting(contextAlea, "user_sesame", "");
                        // The signed text is the lowercased user_sesame + random +
                        // previous_token_push, plus token_push when token_reNew is "true". For
                        // example, sesame "AB", random "r1", previous "p" and no renewal give
                        // "abr1p".
                        String dataToSign = Sesame.toLowerCase();

                        dataToSign = dataToSign + response.getString("random");
                        dataToSign = dataToSign + previous_Token;

                        Boolean renewToken = Boolean.valueOf(Utils.readSharedSetting(contextAlea, "token_reNew", "false"));
                        // With renewal, the new token is both signed and sent as newToken.
                        // VerifyCustomerAsyncTask copies token_push to previous_token_push once
                        // the server confirms the account is referenced.
                        if(renewToken) {
                            dataToSign = dataToSign + Token;
                            Data.put("newToken", Token);
                        }

                        Data.put("function", "AMANSHS3VerifyCutsomerSign");
                        Data.put("requestId", response.getString("requestId"));
                        Data.put("model", model);
                        // A stored alea_proof is sent only when it is non-empty.
                        // VerifyCustomerAsyncTask deletes it after an error-free reply.
                        if(!Utils.readSharedSetting(MainActivity.this.context, "alea_proof", "").equals(""))
                         Data.put("proof", Utils.readSharedSetting(MainActivity.this.context, "alea_proof", ""));
                        Data.put("debug", "false");
                        Data.put("version", versionRelease);
                        // Reports how many stored one-time passwords are still valid.
                        JSONArray OTPs = OTPManager.getOTPData(contextAlea);
                        Data.put("otpCount", OTPManager.numberOtpStillValid(OTPs, contextAlea));
                        Data.put("serialId", Utils.readSharedSetting(contextAlea, "user_serial", ""));
                        Data.put("appVersion", versionName + " (" + versionCode + ")");
                        // NO_WRAP keeps the Base64 signature on one line inside the JSON.
                        byte[] cryptedData = Utils.Cypher_Rsa(contextAlea, dataToSign);
                        Data.put("signature", Base64.encodeToString(cryptedData, Base64.NO_WRAP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any exception while building is only printed, and the request is still sent
                    // with whatever fields were set before it.
                    new VerifyCustomerAsyncTask().execute(ReqAdress, Data, contextAlea);
                }
                else
                {
                    //report the not connected state to the web view after a delay
                    Handler handler = new Handler();
                    // Without a random value, the page is told it is not connected after 2000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("command", "referencedTypeUpdate");
                                data.put("referencedType", "SMReferencedTypeNotConnected");

                                // The script polls every 1000 ms until the page's executeResponse
                                // exists, so the message still arrives if the page has not
                                // finished loading.
                                String checkFinish = "javascript: function checkFinish() { \nif(window.naturalSecurity.executeResponse){\nwindow.naturalSecurity.executeResponse(" + data.toString() + ")\n}else {\nconsole.log('timeout');\nwindow.setTimeout(checkFinish, 1000); }\n}\ncheckFinish();\n";
                                myWebView.loadUrl(checkFinish);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                }
        }
    }
    /**
     * Task Verify customer sign
     */

    public class VerifyCustomerAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        /**
         * Same parameter layout as GetAleaAsyncTask. It turns the server's verdict into the stored
         * smartphone_referenced value and always ends by sending that value to the page.
         */
        Context contextVerify;
        @Override
        protected JSONObject doInBackground(Object... params) {
            // Stored here so that onPostExecute can read and write settings with the same context.
            contextVerify = (Context) params[2];
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }
        @Override
        protected void onPostExecute(JSONObject response){
            super.onPostExecute(response);
            // Throwing on a null reply skips all the state changes below and goes straight to the
            // final report.
            try {
                // No reply (network failure): nothing changes, and the page gets the stored state.
                if (response == null) throw new JSONException("no reply from the server");
                //server return error code ,ie: user has been deleted on server side, then we wipe all datas stored locally
                if(response.has("error")){
                    //if any code is set to 5001, user has been removed
                    Integer Code = response.getJSONObject("error").getInt("code");
                    //set the user as removed to force reinit connection into WebView
                    if(Code == 5001 && !Boolean.valueOf(Utils.readSharedSetting(contextVerify, "account_activated", "false"))) {
                        //wipe all datas
                        Utils.deleteAllData(contextVerify);
                        // Error 5001 wipes local data only while account_activated is not "true";
                        // an activated account keeps its data. After the wipe, the app is back in
                        // first-use state, and RequestJs and the page are refreshed immediately.
                        Utils.saveSharedSetting(contextVerify, "smartphone_referenced", "SMReferencedTypeAccountRemoved");
                        Utils.saveSharedSetting(contextVerify, "user_first_time", "true");
                        Utils.saveSharedSetting(contextVerify, "user_first_tat", "false");
                        //force check of buttons state
                        RequestJs.init(contextVerify, myWebView);
                        // This writes "init" as "true" right after RequestJs.init, so the next
                        // page finish does not run the same refresh again.
                        Utils.saveSharedSetting(context, "init", "true");
                        //update javascript state
                        Utils.UpdateInfo(myWebView, contextVerify);
                    }
                }

                // Any reply without an "error" key uses up the stored proof.
                if(!response.has("error")) {
                    Utils.deleteSharedKey(context, "alea_proof");
                }
                //response is set to false user deleted by server
                if(response.has("referenced")){
                    // Only the text "true" counts as referenced. ACTIVE becomes Trusted and sets
                    // account_activated; CREATING becomes NotActivated; any other status leaves
                    // smartphone_referenced unchanged.
                    Boolean Referenced = Boolean.valueOf(response.getString("referenced"));
                    if(Referenced == true){
                        String Status = response.getString("status");
                        // The current push token becomes the previous one, so the next signature
                        // is built on the token the server has just accepted.
                        Utils.saveSharedSetting(contextVerify, "previous_token_push", Utils.readSharedSetting(contextVerify, "token_push", ""));

                        if(Status.equals("ACTIVE")) {
                            Utils.saveSharedSetting(contextVerify, "smartphone_referenced", "SMReferencedTypeTrusted");
                            Utils.saveSharedSetting(contextVerify, "account_activated", "true");
                        }else{
                            if(Status.equals("CREATING")) {
                                Utils.saveSharedSetting(contextVerify, "smartphone_referenced", "SMReferencedTypeNotActivated");
                            }
                        }
                    } else {
                        //user as been removed from web server ask for reset all user's datas
                        Utils.deleteAllData(contextVerify);
                        // A referenced value of false wipes the local data and marks the phone as
                        // NotTrusted.
                        Utils.saveSharedSetting(contextVerify, "smartphone_referenced", "SMReferencedTypeNotTrusted");
                        Utils.saveSharedSetting(contextVerify, "user_first_tat", "false");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whatever happened above: the page receives the stored state, using the same
            // polling script as in GetAleaAsyncTask.
            JSONObject data = new JSONObject();
            try {
                data.put("command", "referencedTypeUpdate");
                // The page always receives the stored state, including after a wipe, a parse
                // error or no reply. It defaults to SMReferencedTypeNotConnected when the key is absent.
                data.put("referencedType", Utils.readSharedSetting(contextVerify, "smartphone_referenced", "SMReferencedTypeNotConnected"));

                String checkFinish = "javascript: function checkFinish() { \nif(window.naturalSecurity.executeResponse){\nwindow.naturalSecurity.executeResponse(" + data.toString() + ")\n}else {\nconsole.log('timeout');\nwindow.setTimeout(checkFinish, 1000); }\n}\ncheckFinish();\n";
                myWebView.loadUrl(checkFinish);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the pairing request and reports the result both to the page, as pairingResult, and to
     * the static pairing listener.
     */
    public class PostPairingAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        /**
         * The idSPS is read from the request body in doInBackground and kept for onPostExecute,
         * which adds it to the reply.
         */
        private String idSPSAsync;
        @Override
        protected JSONObject doInBackground(Object... params) {
            JSONObject obj = (JSONObject)params[1];
            try {
                idSPSAsync = obj.getString("idSPS");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Params are [0] the URL, [1] the JSON body and [2] a Context, as in the other tasks.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response){
            super.onPostExecute(response);

            try {
                // No reply (network failure) is reported as an error without details.
                if (response == null) response = new JSONObject().put("error", "");
                // The server reply itself is extended with command and idSPS and forwarded. For
                // example, {"message":"ok"} becomes
                // {"message":"ok","command":"pairingResult","idSPS":"7"}.
                response.put("command", "pairingResult");
                response.put("idSPS", idSPSAsync);

                //if asked pairing refresh app state
                String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                // The listener gets (false, "error", error text) when the reply has "error",
                // otherwise (true, message, ""). The page is told afterwards.
                if (mPairingFinish != null) {
                    if (response.has("error")) {
                        mPairingFinish.onPairingFinishResult(false, "error", response.getString("error"));
                    } else {
                        mPairingFinish.onPairingFinishResult(true, response.getString("message"), "");
                    }
                }
                myWebView.loadUrl(javascript);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds a send intent for mail clients. The address is wrapped in a one-element array because
     * EXTRA_EMAIL expects an array.
     */
    private static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        // The message/rfc822 type narrows the choice of apps to ones that handle email.
        intent.setType("message/rfc822");
        return intent;
    }

    //store the current bluetooth state in the shared settings
    private void checkConnectivity(Context context) {
        // "true" is written first and then overwritten with "false" if the adapter is off, so the
        // key always ends up matching the current adapter state.
        Utils.saveSharedSetting(context, "user_bluetooth", "true");
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(!bluetoothAdapter.isEnabled())
        {
            Utils.saveSharedSetting(context, "user_bluetooth", "false");

        }
    }

    /**
     * Shows route in a dialog that cannot be cancelled, holding its own WebView. It can be called
     * from any thread because all of the work is posted to the UI thread.
     */
    public void showModal(String route)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(MainActivity.this);
                try
                {
                    dialog.setContentView(R.layout.popup_layout);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // The dialog ignores back presses and outside touches. It closes only when the
                    // page navigates to the /close path.
                    dialog.setCancelable(false);
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                final ProgressBar spinner;
                spinner = (ProgressBar)dialog.findViewById(R.id.progressBar1);
                spinner.setVisibility(View.VISIBLE);
                final WebView PopUpView = (WebView) dialog.findViewById(R.id.webViewPopUp);
                PopUpView.loadUrl(route);
                PopUpView.requestFocus();
                PopUpView.getSettings().setJavaScriptEnabled(true);
                PopUpView.getSettings().setLoadWithOverviewMode(true);
                PopUpView.getSettings().setUseWideViewPort(true);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();

                display.getSize(size);
                int height = size.y;
                // The popup WebView is given 70% of the display height. For example, a
                // 1920-pixel-high display gives 1344 pixels.
                PopUpView.getLayoutParams().height = (int) (height * 0.7);
                PopUpView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        spinner.setVisibility(View.INVISIBLE);
                        // Once each popup page has loaded, the spinner is hidden and the
                        // jsFunctions.js asset is injected into that page.
                        injectScriptFile(view, getBaseContext(),"jsFunctions.js", "");
                        super.onPageFinished(view, url);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        String Route = uri.getEncodedPath();
                        // Navigating to the /close path dismisses the dialog.
                        if(Route.equals("/close")) {
                            dialog.dismiss();
                        }
                        // Returning false lets the popup WebView load every URL itself, including
                        // /close.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Loads an asset script, inserts initData into it with String.format and runs it in the given
     * WebView. Read errors are only printed, and nothing is run in that case.
     */
    private static void injectScriptFile(WebView view, Context context, String scriptFile, String initData) {
        InputStream input;
        try {
            input = context.getAssets().open(scriptFile);
            // The buffer is sized from available(), and a single read fills it with the asset's
            // bytes.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();

            // decode the script as UTF-8 text and fill in the init data
            String format = new String(buffer, "UTF-8");
            // The script is used as a format string: "%s" receives initData, and any literal
            // percent sign must be written as "%%". For example, "init(%s)" with "" gives
            // "init()".
            String script = String.format(format, initData);
            view.loadUrl("javascript:" + script);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface OnPairingFinishListener {
        /**
         * As called by PostPairingAsyncTask: (false, "error", server error text) on failure, and
         * (true, server message, "") on success.
         */
        void onPairingFinishResult(Boolean success, String message, String details);
    }

    /**
     * Single-string callback registered through setPaymentListener.
     */
    public interface OnPaymentListener {
        void onPaymentListener(String data);
    }
}
