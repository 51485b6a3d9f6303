/*
 * Routes an incoming push message, given as a Bundle of extras, to a handler chosen by its "type"
 * extra. Depending on the type, the handler renews a token, shows a route in a popup or passes it
 * to a registered listener, opens LoginActivity with auth details, resets the account and reloads
 * the main WebView, or forwards every extra as JSON to the page's JavaScript. Handlers copy the
 * extras into a JSONObject first and post any UI work with runOnUiThread, so the caller's thread
 * does not matter. Shared state is the static payment listener plus shared settings read and
 * written through Utils. Failures while building payloads are reported to the page through
 * CaseOnThreadException.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.handlerPush;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.R;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestNewToken;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.login.LoginActivity;

public class pushManager {

    /**
     * Static, so one listener serves the whole process; while it is non-null it receives every
     * show-service URL instead of the popup.
     */
    private static OnPaymentListener mListenerPayment;



    public interface OnPaymentListener {
        void onPaymentListener(String url);
    }
    /**
     * Replaces any earlier listener; passing null makes show-service pushes open showModal again.
     */
    public static void setPaymentListener(OnPaymentListener eventListener) {
        mListenerPayment = eventListener;
    }


    /**
     * Matches "type" exactly and case-sensitively; null extras or a missing type do nothing, and
     * any type other than the five named ones falls through to push_to_hs2.
     */
    public static void handlePush(final Bundle extras, WebView webview, Activity activity, Context context) {
        if (extras != null) {

            final String type = extras.getString("type");
            if (type != null) {
                if (type.equals("push_type_token")) {
                    push_type_token(extras, context, activity, webview);
                } else if (type.equals("push_type_show_service")) {
                    push_type_show_service(extras, context, activity, webview);
                } else if (type.equals("push_type_auth")) {
                    push_type_auth(extras, context, activity, webview);
                } else if (type.equals("push_type_auth_ansd")) {
                    push_type_auth_ansd(extras, context, activity, webview);
                } else if (type.equals("push_type_reset")) {
                    push_type_reset(extras, context, activity, webview);
                }else{
                    push_to_hs2(extras, context, activity, webview);
                }

            }
        }
    }

    /**
     * Renews only when both "acceptUpdateToken" and "auth_finish" read as true; both default to
     * "true", so a device with neither setting saved still renews. requestId may be null and is
     * passed through unchanged.
     */
    private static void push_type_token(Bundle extras, Context context, Activity activity, WebView webview) {

        Logger logger = new Logger(context);
        logger.append("#renew","receive push renew token");
        String requestId = extras.getString("requestId");
        // Boolean.valueOf is true only for "true" ignoring case, so any other stored text blocks
        // renewal.
        Boolean acceptUpdate = Boolean.valueOf(Utils.readSharedSetting(context, "acceptUpdateToken","true"));
        if(acceptUpdate){
            Boolean mfaFinish = Boolean.valueOf(Utils.readSharedSetting(activity, "auth_finish","true"));
            if(mfaFinish){
                logger.append("#renew","renew token in progress");
                RequestNewToken requestToken = new RequestNewToken(requestId,context,webview);
                requestToken.getNewToken();
            }
        }

    }

    private static void push_type_show_service(final Bundle extras, final Context context, final Activity activity, final WebView webview) {
        // The "url" extra is passed on as is, including null when it is absent.
        String Route = extras.getString("url");

        if(mListenerPayment != null){
            mListenerPayment.onPaymentListener(Route);
        }else{
            showModal(activity, context, Route);
        }

    }

    /**
     * Copies the extras to JSON, then reads requestId and the notification body, marks
     * "loginFailed" and opens LoginActivity flagged with service_auth.
     */
    private static void push_type_auth(final Bundle extras, final Context context, final Activity activity, WebView webview) {


        JSONObject Data = new JSONObject();
        Set<String> keys = extras.keySet();
        for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext(); ) {
            String key = (String) keysIterator.next();
            try {
                // Any exception while copying a value sends an error response to the page and
                // stops the handler before any login screen opens.
                Data.put(key, extras.get(key));
            } catch (Exception e) {
                CaseOnThreadException(activity, webview, "pushResponse");
                return;
            }
        }


        final Intent loginIntent = new Intent(activity, LoginActivity.class);

        String requestId = null;
        String reason = null;

        try {
            requestId = Data.optString("requestId", null);
            // requestId is read first, so if this key is missing getString throws but requestId is
            // kept and only reason stays null.
            reason = Data.getString("gcm.notification.body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved whether or not requestId or reason were found.
        Utils.saveSharedSetting(context, "loginFailed", "true");

        final Bundle mBundle = new Bundle();
        final String mrequestId = requestId;
        final String mreason = reason;
        // Optional values are put only when non-null, so LoginActivity sees absent keys rather
        // than null entries.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mBundle.putBoolean("service_auth", true);
                if(mreason != null){
                    mBundle.putString("reason", mreason);
                }
                if(mrequestId != null){
                    mBundle.putString("requestId", mrequestId);
                }
                loginIntent.putExtras(mBundle);
                activity.startActivity(loginIntent);
            }
        });


    }

    /**
     * Same flow as push_type_auth, but it flags service_auth_ansd and passes label (as reason),
     * token and initiatingEntity as well.
     */
    private static void push_type_auth_ansd(final Bundle extras, final Context context, final Activity activity, WebView webview) {

        JSONObject Data = new JSONObject();

        Set<String> keys = extras.keySet();
        for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext(); ) {
            String key = (String) keysIterator.next();
            try {
                Data.put(key, extras.get(key));
            } catch (Exception e) {
                CaseOnThreadException(activity, webview, "pushResponseAuthANsd");
                return;
            }
        }
        final Intent loginIntent = new Intent(activity, LoginActivity.class);
        String requestId = null;
        String reason = null;
        String token = null;
        String initiatingEntity = null;

        try {
            requestId = Data.optString("requestId", null);
            reason = Data.optString("label", null);
            token = Data.optString("token", null);
            // The only required read, placed last, so a missing initiatingEntity still leaves the
            // three optional values set.
            initiatingEntity = Data.getString("initiatingEntity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.saveSharedSetting(context, "loginFailed", "true");

        final String mrequestId = requestId;
        final String mreason = reason;
        final String mtoken = token;
        final String minitiatingEntity = initiatingEntity;
        final Bundle mBundle = new Bundle();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mBundle.putBoolean("service_auth_ansd", true);
                if(mreason != null){
                    mBundle.putString("reason", mreason);
                }
                if(mtoken != null){
                    mBundle.putString("token", mtoken);
                }
                if(minitiatingEntity != null){
                    mBundle.putString("initiatingEntity", minitiatingEntity);
                }
                if(mrequestId != null){
                    mBundle.putString("requestId", mrequestId);
                }
                loginIntent.putExtras(mBundle);
                activity.startActivity(loginIntent);
            }
        });
    }

    /**
     * Builds the reset URL from the saved server address and a string resource. For example,
     * address "srv", resource "x", urlView "a" and urlCmd "b" give "srv/x/?urlView=a&urlCmd=b".
     * The values are joined without URL encoding.
     */
    private static void push_type_reset(final Bundle extras, final Context context, final Activity activity, final WebView webview) {

        JSONObject Data = new JSONObject();
        Set<String> keys = extras.keySet();
        for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext(); ) {
            String key = (String) keysIterator.next();
            try {
                Data.put(key, extras.get(key));
            } catch (Exception e) {
                CaseOnThreadException(activity, webview, "pushResponse");
                return;
            }
        }
        // With no saved address the default "" yields "/" followed by the resource.
        String WebAdress = Utils.readSharedSetting(context, "adress_server", "") + "/" + context.getString(R.string.lge);
        String Url = "";
        try{
            String urlView = Data.getString("urlView");
            String urlCmd = Data.getString("urlCmd");
            // If either key is missing, the page gets an error response and Url stays "", and the
            // code still goes on to the reset call and reload below.
            Url = WebAdress + "/?urlView="+ urlView +"&urlCmd="+urlCmd;
        }catch (Exception e){
            CaseOnThreadException(activity, webview, "pushResponse");
        }


        RequestJs.AccountReset(Url,context);
        // Reloads the main WebView at the base address. RequestJs.init runs only while the
        // persisted "init" setting is not true, so later resets skip it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl(WebAdress);

                if(!Boolean.valueOf(Utils.readSharedSetting(context, "init","false"))){
                    RequestJs.init(context, webview);
                    Utils.saveSharedSetting(context, "init","true");
                }
            }
        });
    }

    /**
     * On the UI thread, opens a non-cancelable dialog that shows a spinner until the page finishes
     * loading, loads the route in its WebView sized to the display height, injects jsFunctions.js
     * after each page loads, and closes on a "/close" navigation.
     */
    public static void showModal(final Activity activity, final Context context, final String route) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                try {
                    // Setup exceptions are only printed; the view lookups below run regardless.
                    dialog.setContentView(R.layout.popup_layout);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ProgressBar spinner = dialog.findViewById(R.id.progressBar1);
                spinner.setVisibility(View.VISIBLE);


                final WebView PopUpView = dialog.findViewById(R.id.webViewPopUp);
                PopUpView.loadUrl(route);
                PopUpView.requestFocus();
                PopUpView.getSettings().setJavaScriptEnabled(true);
                PopUpView.getSettings().setLoadWithOverviewMode(true);
                PopUpView.getSettings().setUseWideViewPort(true);
                // For example, a display 2000 px tall gives a popup 1400 px high.
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height =size.y;
                // Popup takes 70% of the screen height
                PopUpView.getLayoutParams().height = (int)(height * 0.7);

                PopUpView.setWebViewClient(new WebViewClient() {

                    // Runs for every page that finishes in the popup, so the script is injected
                    // again on each navigation.
                    public void onPageFinished(WebView view, String url) {
                        spinner.setVisibility(View.INVISIBLE);
                        injectScriptFile(view,context, "jsFunctions.js","");
                        super.onPageFinished(view, url);
                    }
                    // Only the path is compared, so "host/close?x=1" also dismisses, whatever the
                    // host or query. Returning false still lets the URL load after dismissal.
                    public boolean shouldOverrideUrlLoading (WebView view, String url){
                        Uri uri =  Uri.parse(url);
                        String action = uri.getEncodedPath();
                        if("/close".equals(action)){
                            dialog.dismiss();
                        }
                        return false; // let the WebView load the URL itself
                    }
                });
            }
        });
    }

    /**
     * Reads the whole asset, decodes it as UTF-8 and uses it as a format string with initData as
     * its only argument, so a literal percent sign in the script must be written as %%. The text
     * then runs in the page through a javascript: URL, and IOException is only printed.
     */
    private static void injectScriptFile(WebView view, Context context, String scriptFile, String initData) {
        InputStream input;
        try {
            input = context.getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();

            String encoded = new String(buffer, "UTF-8");
            String text = String.format(encoded,initData);
            // Perform injection
            view.loadUrl("javascript:" + text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single-quoted object literal holding the command name and a fixed error message,
     * then calls executeResponse on the page from the UI thread. Command is inserted as is, so it
     * must not contain a quote.
     */
    public static void CaseOnThreadException(Activity activity, final WebView webview, String Command) {
        String error = "{ 'command':'" + Command + "','error':'un problème est survenue, veuillez réessayer' }";
        final String javascript = "javascript: window.naturalSecurity.executeResponse(" + error + ")";
        activity.runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl(javascript);
            }
        });
    }

    /**
     * Fallback for unrecognized types. It copies all extras into Data, parsing "neededUserInfos"
     * and "services" from their text form into JSONArrays, and wraps Data in a pushResponse
     * payload for the page.
     */
    private static void push_to_hs2(final Bundle extras, final Context context, final Activity activity, WebView webview) {

        final String type = extras.getString("type");
        JSONObject Payload = new JSONObject();
        JSONObject Data = new JSONObject();

        Bundle dataNotif = extras.getBundle("notification");

        Set<String> keys = extras.keySet();
        for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext(); ) {
            String key = (String) keysIterator.next();
            try {
                if(key.equals("neededUserInfos")){
                    // A null value or text that is not a JSON array throws here; the catch reports
                    // an error and returns without sending any payload.
                    String Infos = extras.get(key).toString();

                    JSONArray userPermission = new JSONArray(Infos);
                    Data.put(key, userPermission);
                }else if(key.equals("services")){
                    String Infos = extras.get(key).toString();
                    JSONArray Services = new JSONArray(Infos);
                    Data.put(key, Services);
                }else{
                    Data.put(key, extras.get(key));
                }

            } catch (Exception e) {
                CaseOnThreadException(activity, webview, "pushResponse");
                return;
            }
        }
        // A "notification" bundle marks the payload silent and labels it with its body.
        // JSONObject.put with a null body leaves label out.
        if(dataNotif != null) {
            String Message = dataNotif.getString("body");
            try {
                Payload.put("command", "pushResponse");
                Payload.put("type", type);
                Payload.put("silent", true);
                Payload.put("label", Message);
                Payload.put("data", Data);
            } catch (Exception e) {
                CaseOnThreadException(activity, webview, "pushResponse");
            }
        }else{
            try {
                Payload.put("command", "pushResponse");
                Payload.put("type", type);
                Payload.put("silent", false);
                Payload.put("data", Data);
            } catch (Exception e) {
                CaseOnThreadException(activity, webview, "pushResponse");
            }
        }
        // Payload.toString() is JSON, which is also a valid JavaScript object literal. If a put
        // above failed, the partial payload is still sent after the error response.
        final String javascript = "javascript: window.naturalSecurity.executeResponse(" + Payload.toString() + ")";
        activity.runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl(javascript);
            }
        });

    }



}
