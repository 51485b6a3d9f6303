/*
 * Hosts a full-height WebView page and acts as its native bridge: the page navigates to special
 * paths such as /service/barcode/start or /service/location, the WebViewClient intercepts them,
 * and the activity answers by calling window.naturalSecurity.next(...) with a JSON object or
 * string. onCreate reads Route, hasPairingScreen and idSPS from the intent extras before loading
 * the page. It also registers callbacks with RequestJs, MainActivity and pushManager that feed
 * card scans, pairing results and payment popups back into the same WebView. Camera and location
 * access go through a rationale dialog and a permission request whose grant restarts the requested
 * action, and unpairing posts a command in a background task.
 */
package com.jaldetor.vgosselin.Natural_Security;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.handlerPush.pushManager;

public class ServiceActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; assigned through setUnpairListener and read in
     * PostUnpairAsyncTask.onPostExecute, where it may still be null.
     */
    private static OnUnpairListener mUnpair;

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Last decoded barcode text, used to drop consecutive repeats; StopScan does not clear it, so
     * the same code scanned again after a restart is ignored until a different code is read.
     */
    private String lastText;

    /**
     * Defaults used when the launching intent carries no matching extra.
     */
    private Boolean hasPairingScreen = false;
    private String idSPS = "";
    private String Route ="";
    private WebView  webView=null;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * The camera and location requests both use this code, so onRequestPermissionsResult tells
     * them apart by permission name.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        // permet de rester sur le portrait mode dans toute l'activicité page
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //On récupére la Route envoie pour la Webview
        Bundle bundle = getIntent().getExtras();
        // Used by checkLocation to read the last known position.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //Permet d'initialiser le flag "background" en sharedsetting à false
        Utils.saveSharedSetting(this,"background","false");

        setAppBarName();

        // Each extra is read only when present, so a missing one leaves the default above.
        if (getIntent().getExtras() != null) {
            if (bundle.getString("Route") != null) {
                Route = bundle.getString("Route");
            }
            if (bundle.get("hasPairingScreen") != null) {
                hasPairingScreen = bundle.getBoolean("hasPairingScreen");
            }
            if (bundle.get("idSPS") != null) {
                idSPS = bundle.getString("idSPS");
            }
        }

        // The page asks for a card scan through RequestJs; the result comes back in
        // onActivityResult under request code 10.
        RequestJs.setmListenerServiceScanCard(new RequestJs.OnServiceScanCardListener() {
            @Override
            public void OnScanCard() {
                // Expiry is required and scanned, while CVV and postal code are not requested.
                Intent scanIntent = new Intent(getBaseContext(), CardIOActivity.class);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                startActivityForResult(scanIntent, 10);

            }
        });

        // When pairing ends, the outcome is passed to the page as {isPaired, message} plus error
        // when one is given.
        MainActivity.setPairingFinishListener(new MainActivity.OnPairingFinishListener() {
            @Override
            public void onPairingFinishResult (Boolean Paired, String message, String Error) {

                JSONObject Obj = new JSONObject();
                try {
                    Obj.put("isPaired", Paired);
                    Obj.put("message", message);
                    // The error key is added only for a non-empty Error, so a successful pairing
                    // sends just two keys.
                    if (!Error.equals("")) {
                        Obj.put("error", Error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String javascript = "javascript: window.naturalSecurity.next ("+Obj.toString()+")";
                webView.loadUrl(javascript);
            }

        });

        pushManager.setPaymentListener(new pushManager.OnPaymentListener() {
            @Override
            public void onPaymentListener(final String Route) {
                // The Dialog and its WebView are built on the UI thread, where Android requires
                // view work to run.
                runOnUiThread (new Runnable(){
                    public void run() {
                        final Dialog  dialog = new Dialog(ServiceActivity.this);
                                try {
                                    dialog.setContentView(R.layout.popup_layout);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    // Not cancelable, so the popup can only be closed by its page
                                    // navigating to /close.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    if (dialog.getWindow() != null) {
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                          final ProgressBar spinner = (ProgressBar) dialog.findViewById(R.id.progressBar1);
                                spinner.setVisibility(View.VISIBLE);
                                // find the WebView by name in the XML
                       final   WebView PopUpView = (WebView) dialog.findViewById(R.id.webViewPopUp);
                                PopUpView.loadUrl(Route);
                                //déplace le focus sur la webView
                                PopUpView.requestFocus();
                                PopUpView.getSettings().setJavaScriptEnabled(true);
                                PopUpView.getSettings().setLoadWithOverviewMode(true);
                                PopUpView.getSettings().setUseWideViewPort(true);
                                Display display = getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                // la popup occupe 70 % de la hauteur de l'écran
                                int height = size.y;
                                // The popup WebView gets 70 % of the screen height, e.g. a 1920 px
                                // tall display gives (int)(1920 * 0.7) = 1344 px.
                                PopUpView.getLayoutParams().height= (int) (height*0.7);
                                PopUpView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        spinner.setVisibility(View.INVISIBLE);
                                        super.onPageFinished(view, url);
                                    }

                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        Uri uri = Uri.parse(url);
                                        String Route = uri.getEncodedPath();
                                        // Returning false afterwards still lets the popup WebView
                                        // load the URL itself.
                                        if("/close".equals(Route)){
                                           dialog.dismiss();
                                         }

                                        return false;
                                    }

                                });
                    }
                });
                }

            });

        // find the WebView by name in the XML
        ProgressBar spinner = (ProgressBar) this.findViewById(R.id.progressBar1);
        spinner.setVisibility(View.VISIBLE );

        webView = (WebView) this.findViewById(R.id.webViewPopUp);
        // With a pairing screen, Route holds HTML markup rather than a URL, so it is loaded as
        // data; the flag and the OnlinePairingScreen key are then cleared.
        if (hasPairingScreen) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, Route,"text/html", "UTF-8", null);
            hasPairingScreen = false;
            Utils.deleteSharedKey(getBaseContext(),"OnlinePairingScreen");
        }
        else {
            webView.loadUrl(Route);
        }
        //déplace le focus sur la webView
        webView.requestFocus();
        webView.setFocusable(true);
        //Mode debug de la webView, pour les builds de debug seulement.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A scale of 0 leaves the initial zoom to the WebView defaults, combined with overview
        // mode and wide viewport above.
        webView.setInitialScale(0);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // la webView occupe toute la hauteur de l'écran
        int height = size.y;
        // The main WebView is sized to the full display height in pixels.
        webView.getLayoutParams().height= height;

         webView.setWebViewClient(new WebViewClient() {
             @Override
             public void onPageFinished(WebView view, String url) {
                 // The helper script is injected after every finished page, because each new page
                 // starts without it.
                 spinner.setVisibility(View.GONE );
                 injectScriptFile(view,getBaseContext(), "jsFunctions.js", "");
                 super.onPageFinished(view, url);
             }

             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 Uri uri = Uri.parse(url);
                 String Route = uri.getEncodedPath();

                 Log.d("service", "Path requested is : " +Route);

                 // The path can be null for URLs without one, in which case no route matches and
                 // the URL falls through to the default handling below.
                 if(Route!= null) {
                     if (Route.equals("/close")) {
                         // finish() does not return here, so the method goes on to inject the
                         // script and return false.
                         finish();
                     }

                     if (Route.equals("/service/pairingResult")){
                         // Pairing results and card requests are handled by RequestJs, whose
                         // return value decides whether the WebView still loads the URL.
                         return RequestJs.Checkroute(Route,url,view,getBaseContext());
                     }

                     else if (Route.equals("/service/card/add")) {
                         return RequestJs.Checkroute(Route,url,view,getBaseContext());
                     }

                     else if (Route.equals("/service/unpair")){
                         // Routes handled natively return true so the WebView does not navigate to
                         // them.
                         Unpair(idSPS,getBaseContext());
                         return true;
                     }

                     else if (Route.equals("/service/barcode/start")){
                         StartScan();
                         return true;
                     }
                     else if (Route.equals("/service/barcode/stop")){
                         StopScan();
                         return true;
                     }

                     else if (Route.equals("/service/location")){
                         checkLocation();
                         return true;
                     }
                 }

                 // Any other URL gets the script injected and is loaded normally by returning
                 // false.
                 injectScriptFile(view,getBaseContext(), "jsFunctions.js", "");

                 return false;
             }
         });
    }

    @Override
    public void onPause() {
        // The payment listener is dropped so pushManager stops reaching this activity while
        // paused; the scanner is only paused if StartScan has created it.
        Utils.saveSharedSetting(getBaseContext(),"init","true");
        pushManager.setPaymentListener(null);
        if (barcodeView != null) {
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Utils.saveSharedSetting(this,"loginFailed","false");
        super.onResume();
    }

    /**
     * Stores the listener in the static field, so it outlives the activity instance that set it.
     */
    public static void setUnpairListener(OnUnpairListener eventListener) {
        mUnpair = eventListener;
    }

    public interface OnUnpairListener {
        public void onUnpairListener(String response);
    }

   private void setAppBarName() {
       ActionBar actionBar = getSupportActionBar();
       // The title is read once and its key deleted, so a later launch without a fresh value shows
       // the default "Service".
       String title = Utils.readSharedSetting(getBaseContext(), "spsNameBar", "Service");
       Utils.deleteSharedKey(getBaseContext(), "spsNameBar");

       // A custom centered TextView replaces the standard action bar title via
       // DISPLAY_SHOW_CUSTOM.
       final AppCompatTextView mTitleTextView = new AppCompatTextView(this.getApplicationContext());
       mTitleTextView.setSingleLine();
       ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
       layoutParams.gravity = Gravity.CENTER;
       actionBar.setCustomView(mTitleTextView, layoutParams);
       actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

       mTitleTextView.setText(Html.fromHtml("<font color='#9ccc65'>" + title + "</font>"));
       mTitleTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
       mTitleTextView.setTextAppearance(this.getApplicationContext(), android.R.style.TextAppearance_Material_Large);
   }

   private void StartScan() {

       // Without the camera permission, scanning starts once it is granted.
       if (!CameraAutor()) return;

       // The scanner view is raised above the WebView, set to decode continuously into callback,
       // and resumed; a new BeepManager is made on each start.
       barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
       barcodeView.bringToFront();
       barcodeView.setVisibility (View.VISIBLE);
       barcodeView.decodeContinuous(callback);
       barcodeView.resume();
       beepManager = new BeepManager(this);
       beepManager.setBeepEnabled(true);
   }

   private void StopScan() {
       // The view is looked up again, so stopping works even when StartScan never ran.
       barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
       barcodeView.pause();
       barcodeView.setStatusText ("");
       barcodeView.setVisibility (View.GONE);
       // Bringing the WebView back to the front restores it over the hidden scanner.
       webView.bringToFront();
       webView.requestFocus();
       if (beepManager != null) beepManager.setBeepEnabled(false);
   }

   /**
    * Returns true when the camera may be used; otherwise explains, asks for it and returns false.
    */
   private boolean CameraAutor() {
      // Below Android M permissions are granted at install time, so the method returns true
      // directly.
      if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
           {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(R.string.builder_title_photo);
               builder.setMessage(R.string.builder_title_message_photo);
               builder.setPositiveButton(android.R.string.ok, null);
               builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                   @Override
                   @TargetApi(Build.VERSION_CODES.M)
                   public void onDismiss(DialogInterface dialog) {
                       // The request is made only when the explanation dialog is dismissed, so the
                       // user reads it first.
                       requestPermissions(new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);
                   }

               });
               builder.show();
               return false;
           }
       }
       return true;
   }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Null results and a repeat of the previous text are ignored, so holding a code in
            // view sends it only once.
            if(result.getText() == null || result.getText().equals(lastText)) {
                // Prevent duplicate scans
                return;
            }

            beepManager.playBeepSoundAndVibrate();
            lastText = result.getText();
            barcodeView.setStatusText(result.getText());
            //déplace le focus sur la webView
            webView.requestFocus();

            // JSONObject.quote turns the text into a quoted, escaped string literal, e.g. ab"c
            // becomes "ab\"c".
            webView.loadUrl("javascript:window.naturalSecurity.next(" +  JSONObject.quote(result.getText()) + ")");
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera and location requests share one code: a grant starts what was asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant whose first permission is CAMERA restarts StartScan; any other granted
            // request is treated as location and reruns checkLocation. Denials do nothing.
            if (Manifest.permission.CAMERA.equals(permissions[0])) StartScan();
            else checkLocation();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 matches the card scan started from the RequestJs listener.
        if (requestCode == 10) {
            JSONObject json = new JSONObject();
            // On cancel or missing data the object stays empty, so the page still receives
            // next({}).
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                try {
                    json.put("number",scanResult.getFormattedCardNumber());
                    if(scanResult.isExpiryValid()) {
                        Integer Year = scanResult.expiryYear;
                        String fullYear = Year.toString();
                        // The year is cut to its last two digits; expiryYear 2027 and expiryMonth
                        // 5 give "5/27", with no zero padding on the month.
                        String expiracyYear = fullYear.substring(2, fullYear.length());
                        json.put("expiry", scanResult.expiryMonth + "/" + expiracyYear);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.d("card", "Scan was canceled.");
            }
            webView.loadUrl("javascript:window.naturalSecurity.next("+ json.toString() +")");
        }
    }

    private static void injectScriptFile(WebView view, Context context, String scriptFile, String initData) {
        InputStream input;
        try {
            input = context.getAssets().open(scriptFile);
            // The buffer is sized from available() and filled with a single read.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            String dataAsString = new String(buffer, "UTF-8");

            // The script text is used as a format string with initData as its argument, then run
            // in the page as a javascript: URL.
            String finalScriptFileAsString = String.format(dataAsString, initData);
            view.loadUrl("javascript:" + finalScriptFileAsString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters are passed in the order URL, request JSON, Context, as built in Unpair.
     */
    private class PostUnpairAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        private String idSPSAsync;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // The idSPS is read back from the request body so onPostExecute can echo it in the
            // response.
            JSONObject object = (JSONObject) params[1];
            try {
                idSPSAsync = object.getString("idSPS");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The network call runs here, off the UI thread, and its JSON reply goes to
            // onPostExecute.
            return  RequestHandler.Send_to_server(params[0],params[1],params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                // The server reply is tagged with command "unpair" and the idSPS before being
                // wrapped in an executeResponse call for the listener.
                response.put("command", "unpair");
                response.put("idSPS", idSPSAsync);
                String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString()+")";
                if (mUnpair != null) {
                    mUnpair.onUnpairListener(javascript);
                }
                JSONObject Obj = new JSONObject();
                try {
                    Obj.put("isPaired", false);
                    Obj.put("message", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The page is also told the device is no longer paired, with an empty message.
                final String next = "javascript: window.naturalSecurity.next ("+Obj.toString()+")";
                webView.loadUrl(next);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void Unpair (String idSPS, Context context) {
        String url = Utils.readSharedSetting(context,"adress_request","");
        // The endpoint is built from the stored base address and a string resource, e.g. base B
        // and resource L give B/L/v1/smartphone/sendCommand; an empty stored address leaves it
        // starting with "/".
        url = url+"/"+context.getString(R.string.lge)+"/v1/smartphone/sendCommand";

        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3Unpair");
            Data.put("idSPS", idSPS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs asynchronously, so Unpair returns before any response arrives.
        new PostUnpairAsyncTask().execute(url,Data,context);
    }


    private  void checkLocation() {
        // The dialog appears only on Android M or later when both fine and coarse location are
        // ungranted; a grant of either skips it.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.builder_title_localisation);
            builder.setMessage(R.string.builder_title_message_localisation);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only coarse location is requested, after the dialog is dismissed.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_CODE);
                }

            });
            builder.show();
            // The location is fetched once the permission is granted.
            return;
        }
        // Reads the cached last position; nothing is sent to the page when it is null.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            JSONObject Obj = new JSONObject();
                            try {
                                // Coordinates are sent as strings, e.g.
                                // {"latitude":"48.5","longitude":"2.25"}.
                                Obj.put("latitude",Double.toString(location.getLatitude()));
                                Obj.put("longitude",Double.toString(location.getLongitude()));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            webView.loadUrl("javascript:window.naturalSecurity.next(" + Obj.toString() + ")");
                        }
                    }
                });
    }
}
