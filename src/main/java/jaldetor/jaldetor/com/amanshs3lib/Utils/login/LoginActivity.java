/*
 * Shows a PIN keypad and, when enabled, a fingerprint dialog, then sends the PIN to a server and
 * reports each outcome to a saved WebView by running window.naturalSecurity.executeResponse with a
 * JSON object. onCreate picks one mode from the launch extras and keeps it in static flags. The
 * click handlers, the fingerprint listener and the async tasks all read those flags. A plain login
 * takes two requests in sequence: GetAleaAsyncTask fetches a random value, signs it and starts
 * PostLoginAsyncTask. The push modes post a single response through PostPushResultAsyncTask or
 * PostPushResultANSDAsyncTask, and every request goes to the same sendCommand URL built from the
 * stored request address.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.R;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestCallback;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;
import jaldetor.jaldetor.com.amanshs3lib.Utils.fingerPrint.FingerPrintLogin;

public class LoginActivity extends AppCompatActivity {
    /**
     * Mode flags. Each onCreate branch sets one flag and clears the rest. Because the flags are
     * static, a launch whose extras hold none of the expected keys keeps the mode from the
     * previous launch.
     */
    private static Boolean Registering = false;
    private static Boolean FingerPrintDisable = false;
    private static Boolean ForcedLogin = false;
    private static Boolean ServiceAuth = false;
    private static Boolean ServiceAuthAnsd = false;
    /**
     * Request data for the two push modes, taken from the extras and sent back to the server with
     * the user's answer.
     */
    private static String mReason = "";
    private static String mRequestId = "";
    private static String mToken = "";
    private static String mInitatingEntity = "";
    /**
     * Last PIN entered on the keypad. PostLoginAsyncTask hands it to FingerPrintLogin when a
     * fingerprint is being registered after a successful PIN login.
     */
    private static String mPasswordTyped = "";
    /**
     * Application context set in onCreate. The send methods and the tasks use it to read shared
     * settings and build the URL.
     */
    private static Context mContext;
    private AlertDialog fingerprintDialog = null;
    private View fingerprintDialogView = null;
    private FingerPrintLogin mAuthTask;
    /**
     * WebView taken from RequestJs. Every outcome is pushed into this view as a javascript: URL.
     */
    WebView webview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setFinishOnTouchOutside(false);

        // The key checks run in a fixed order, and each block resets the other flags. If several
        // keys are present, the last one checked wins, so service_auth_ansd beats service_auth,
        // which beats forcedLogin, and so on.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                if (bundle.containsKey("fingerPrintDisable")) {
                    FingerPrintDisable = bundle.getBoolean("fingerPrintDisable", false);
                    Registering = false;
                    ForcedLogin = false;
                    ServiceAuth = false;
                    ServiceAuthAnsd = false;
                }

                if (bundle.containsKey("fingerPrintRegister")) {
                    Registering = bundle.getBoolean("fingerPrintRegister", false);
                    FingerPrintDisable = false;
                    ForcedLogin = false;
                    ServiceAuth = false;
                    ServiceAuthAnsd = false;
                }

                if (bundle.containsKey("forcedLogin")) {
                    ForcedLogin = bundle.getBoolean("forcedLogin", false);
                    FingerPrintDisable = false;
                    Registering = false;
                    ServiceAuth = false;
                    ServiceAuthAnsd = false;
                }

                if (bundle.containsKey("service_auth")) {
                    ServiceAuth = true;
                    Registering = false;
                    FingerPrintDisable = false;
                    ForcedLogin = false;
                    ServiceAuthAnsd = false;
                    // Only the two push modes read requestId and reason, and only
                    // service_auth_ansd also reads initiatingEntity and token.
                    mRequestId = bundle.getString("requestId");
                    mReason = bundle.getString("reason");
                    Log.d("reason", mReason);
                }

                if (bundle.containsKey("service_auth_ansd")) {
                    ServiceAuthAnsd = true;
                    ServiceAuth = false;
                    Registering = false;
                    FingerPrintDisable = false;
                    ForcedLogin = false;
                    mRequestId = bundle.getString("requestId");
                    mReason = bundle.getString("reason");
                    mInitatingEntity = bundle.getString("initiatingEntity");
                    mToken = bundle.getString("token");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mContext = getApplicationContext();
        // Boolean.valueOf yields true only for the string "true", ignoring case. A missing setting
        // falls back to "false", which keeps the fingerprint prompt off.
        Boolean FingerPrintEnable = Boolean.valueOf(Utils.readSharedSetting(mContext, "fingerprit_enabled", "false"));
        webview = RequestJs.getSavedWebView();
        // The PIN screen is built first. init_dialog_finger then hides its layout and puts the
        // fingerprint dialog over it, with the secret button on that dialog as the way back.
        initLoginScreen();
        // The fingerprint prompt opens at start only for a login-type launch with fingerprint
        // enabled on API 23 or later. During registration the prompt opens only after the PIN has
        // been accepted.
        if (FingerPrintEnable && !Registering) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                init_dialog_finger();
                mAuthTask = new FingerPrintLogin(getApplicationContext());
                mAuthTask.execute((Void) null);
            }
        }
        // This listener is registered statically on FingerPrintLogin and reads fingerprintDialogView.
        // It relies on init_dialog_finger having inflated that view before any result arrives.
        FingerPrintLogin.setListenerAuthenticateFinger(new FingerPrintLogin.OnAuthenticateFingerListener() {
            @Override
            public void onAuthenticateFinger(String result, String pins) {

                TextView status = (TextView) fingerprintDialogView.findViewById(R.id.fingerprint_sensor_status);
                // On success outside registration, the fingerprint result's pins value stands in
                // for a typed PIN and goes down the same path the validate button would choose for
                // the current mode.
                if (result.equals("success")) {
                    if (fingerprintDialog != null) {
                        fingerprintDialog.dismiss();
                        if (!Registering) {
                            if (pins != null) {
                                if (ServiceAuth) {
                                    sendPushAuth(pins, true);
                                } else if (ServiceAuthAnsd) {
                                    sendPushAuthAnsd(mToken, mRequestId, mInitatingEntity, pins, true);
                                } else
                                    sendGetAlea(pins);
                            }
                        } else {
                            // Registration succeeded: the page is told to move on with command
                            // "next", and fingerprint login is switched on for later launches.
                            JSONObject response = new JSONObject();
                            try {
                                response.put("command", "next");
                                response.put("data", "{}");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                            webview.loadUrl(javascript);
                            Utils.saveSharedSetting(mContext, "fingerprit_enabled", "true");
                            finish();
                        }
                    }
                } else {
                    // A failed scan outside registration only updates the status text and leaves
                    // the dialog open for another try. During registration, a failure switches
                    // fingerprint login off and still sends "next", so the page continues either
                    // way.
                    status.setText(getString(R.string.biometric_fail_reason));
                    if (Registering) {
                        if (fingerprintDialog != null)
                            fingerprintDialog.dismiss();
                        Utils.saveSharedSetting(mContext, "fingerprit_enabled", "false");
                        JSONObject response = new JSONObject();
                        try {
                            response.put("command", "next");
                            response.put("data", "{}");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                        webview.loadUrl(javascript);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Wires the keypad's validate and cancel actions and fills in the sesame and reason labels
     * from the shared settings and the current mode.
     */
    private void initLoginScreen() {
        final keyboardView keyboard = (keyboardView) findViewById(R.id.keyboardView);
        keyboard.$(R.id.t9_key_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) findViewById(R.id.error_login_dialog_view)).setText("");
                // The PIN is stored in the static field, not only passed on, because a later
                // registration step reads it again.
                mPasswordTyped = keyboard.getInputText();
                if (ServiceAuth) {
                    sendPushAuth(mPasswordTyped, true);

                } else if (ServiceAuthAnsd) {
                    sendPushAuthAnsd(mToken, mRequestId, mInitatingEntity, mPasswordTyped, true);

                } else {
                    sendGetAlea(mPasswordTyped);
                }
            }
        });
        TextView sesameLogin = (TextView) findViewById(R.id.sesame_login_dialog_view);
        TextView reasonLogin = (TextView) findViewById(R.id.reason_login_dialog_view);
        keyboard.$(R.id.cancel_login_dialog_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the activity first and then stops any running fingerprint task.
                // The refusal is still sent afterwards, because the requests run on their own
                // tasks.
                finish();
                if (mAuthTask != null) {
                    mAuthTask.onCancel();
                    mAuthTask.cancel(true);
                }
                if (ServiceAuth) {
                    sendPushAuth("", false);
                } else if (ServiceAuthAnsd) {
                    sendPushAuthAnsd(mToken, mRequestId, mInitatingEntity, "", false);
                } else {
                    // For plain login, the cancel reply copies the response while it holds only
                    // the command. The page receives
                    // {"command":"serviceConnectResponse","data":{"command":"serviceConnectResponse"}}.
                    JSONObject response = new JSONObject();
                    try {
                        response.put("command", "serviceConnectResponse");
                        JSONObject data = new JSONObject(response.toString());
                        response.put("data", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                    webview.loadUrl(javascript);
                }
            }
        });
        // The reason line is hidden by default and shown only in the two push modes, where it
        // carries the reason from the launch extras.
        sesameLogin.setText(Utils.readSharedSetting(mContext, "user_sesame", ""));
        reasonLogin.setVisibility(View.INVISIBLE);
        reasonLogin.setText("");

        if (ServiceAuth) {
            reasonLogin.setVisibility(View.VISIBLE);
            reasonLogin.setText(mReason);
        } else if (ServiceAuthAnsd) {
            reasonLogin.setVisibility(View.VISIBLE);
            reasonLogin.setText(mReason);
        }


    }

    /**
     * Builds and shows the non-cancelable fingerprint dialog and hides the PIN layout. It must run
     * before any fingerprint result arrives, because the listener reads fingerprintDialogView.
     */
    private void init_dialog_finger() {
        final RelativeLayout login_layout = (RelativeLayout) findViewById(R.id.login_screen_layout);
        login_layout.setVisibility(View.GONE);
        LayoutInflater factory = LayoutInflater.from(this);
        fingerprintDialogView = factory.inflate(R.layout.fingerprint_dialog, null);
        fingerprintDialog = new AlertDialog.Builder(this).create();
        fingerprintDialog.setCancelable(false);
        fingerprintDialog.setView(fingerprintDialogView);
        final TextView sesameLogin = (TextView) fingerprintDialogView.findViewById(R.id.Biometric_dialog_sesame);
        TextView reasonLogin = (TextView) fingerprintDialogView.findViewById(R.id.Biometric_dialog_reason);
        TextView montantLogin = (TextView) fingerprintDialogView.findViewById(R.id.Biometric_dialog_amount);
        sesameLogin.setText(Utils.readSharedSetting(mContext, "user_sesame", ""));
        // The reason and amount fields in the dialog layout are always hidden here.
        reasonLogin.setVisibility(View.GONE);
        montantLogin.setVisibility(View.GONE);
        fingerprintDialogView.findViewById(R.id.cancel_fingerprint_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog refuses the request in the push modes. For plain login it
                // sends the same serviceConnectResponse reply as the keypad cancel, then closes
                // the activity.
                fingerprintDialog.dismiss();
                if (mAuthTask != null) {
                    mAuthTask.onCancel();
                    mAuthTask.cancel(true);
                }
                if (ServiceAuth) {
                    sendPushAuth("", false);
                } else if (ServiceAuthAnsd) {
                    sendPushAuthAnsd(mToken, mRequestId, mInitatingEntity, "", false);
                } else {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("command", "serviceConnectResponse");
                        JSONObject data = new JSONObject(response.toString());
                        response.put("data", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                    webview.loadUrl(javascript);
                    finish();
                }

            }
        });
        // The secret button drops back to PIN entry: the dialog closes, the keypad layout is shown
        // again and the fingerprint task is stopped.
        fingerprintDialogView.findViewById(R.id.secret_fingerprint_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintDialog.dismiss();
                login_layout.setVisibility(View.VISIBLE);
                if (mAuthTask != null) {
                    mAuthTask.onCancel();
                    mAuthTask.cancel(true);
                }

            }
        });
        fingerprintDialog.show();
    }

    /**
     * First step of a plain login: asks the server for a random value with function
     * AMANSHS3GetAlea. The PIN is held by the task until the reply arrives.
     */
    public void sendGetAlea(final String Pin) {

        // The URL is the stored request address, a slash, the lge string resource and the
        // sendCommand path. With no stored address it starts with "/".
        final String url = Utils.readSharedSetting(mContext, "adress_request", "") + "/" + mContext.getString(R.string.lge) + "/v1/smartphone/sendCommand";
        final JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3GetAlea");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new GetAleaAsyncTask(mContext, webview, Pin).execute(url, Data, mContext);

    }

    /**
     * Answers a push request with the PIN and the user's choice. A refusal passes an empty PIN,
     * and the pins key is then left out.
     */
    private void sendPushAuth(String Pin, Boolean Agreed) {

        final String url = Utils.readSharedSetting(mContext, "adress_request", "") + "/" + mContext.getString(R.string.lge) + "/v1/smartphone/sendCommand";
        Calendar calendar = Calendar.getInstance();
        // The timestamp is the current time in milliseconds since the epoch, written as a decimal
        // string.
        final String Timestamp = Long.toString(calendar.getTime().getTime());
        final JSONObject pushAuth = new JSONObject();

        try {
            pushAuth.put("function", "AMANSHS3PushResponse");
            pushAuth.put("requestId", mRequestId);
            pushAuth.put("userAgreed", Agreed);
            pushAuth.put("timestamp", Timestamp);
            if (!Pin.equals(""))
                pushAuth.put("pins", Pin);
            pushAuth.put("authType", "R-PINS");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new PostPushResultAsyncTask(mContext, webview).execute(url, pushAuth, mContext);
    }

    /**
     * Answers the other push mode. Unlike sendPushAuth, it always includes pins, even when empty,
     * adds the push token and initiating entity, and has no authType.
     */
    public void sendPushAuthAnsd(String Token, String requestId, String initiatinEntity, String pin, Boolean Agreed) {

        final String url = Utils.readSharedSetting(mContext, "adress_request", "") + "/" + mContext.getString(R.string.lge) + "/v1/smartphone/sendCommand";
        Calendar calendar = Calendar.getInstance();
        final String Timestamp = Long.toString(calendar.getTime().getTime());
        final JSONObject pushAuth = new JSONObject();

        try {
            pushAuth.put("function", "AMANSHS3PushResponse");
            pushAuth.put("pushToken", Token);
            pushAuth.put("requestId", requestId);
            pushAuth.put("userAgreed", Agreed);
            pushAuth.put("timestamp", Timestamp);
            pushAuth.put("pins", pin);
            pushAuth.put("initiatingEntity", initiatinEntity);
        } catch (JSONException e) {
            e.printStackTrace();
            // A payload that cannot be built is reported to the page through RequestJs as a
            // finishAuth error instead of being sent.
            RequestJs.CaseException("finishAuth");
            return;

        }
        new LoginActivity.PostPushResultANSDAsyncTask(webview).execute(url, pushAuth, mContext);

    }

    /**
     * Runs the random-value request and, on a reply containing "random", signs it and starts the
     * login request. Any other non-null reply is forwarded to the page as a "login" command.
     */
    public class GetAleaAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        private String pin;
        private WeakReference<Context> contextRef;
        private WeakReference<WebView> webview;

        /**
         * The context and WebView are held through weak references, so the task does not by itself
         * keep them alive while the request runs.
         */
        public GetAleaAsyncTask(Context context, WebView webview, String pin) {
            this.webview = new WeakReference<WebView>(webview);
            this.pin = pin;
            contextRef = new WeakReference<Context>(context);

        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // params comes from the execute() call: params[0] is the url, params[1] is the data.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // A null reply is dropped and the PIN screen is left unchanged.
            if (response != null) {
                if (response.has("random")) {
                    final JSONObject Data = new JSONObject();

                    final String Token = Utils.readSharedSetting(contextRef.get(), "token_push", "");
                    final String sesame = Utils.readSharedSetting(contextRef.get(), "user_sesame", "");
                    try {
                        // The signed text is the lowercased sesame, then the random value, then
                        // the push token. For example, sesame "AbC", random "r1" and token "t9"
                        // give "abcr1t9". The result of Utils.Cypher_Rsa on it is Base64-encoded
                        // without line breaks.
                        String dataToSign = sesame.toLowerCase();
                        dataToSign += response.getString("random");
                        dataToSign += Token;
                        Data.put("function", "AMANSHS3Login");
                        Data.put("sesame", sesame);
                        Data.put("requestId", response.getString("requestId"));
                        Data.put("pin", pin);
                        Data.put("signature", Base64.encodeToString(Utils.Cypher_Rsa(contextRef.get(), dataToSign), Base64.NO_WRAP));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    // The push token used in this signature is saved as previous_token_push before
                    // the login request goes out.
                    Utils.saveSharedSetting(contextRef.get(), "previous_token_push", Token);
                    String url = Utils.readSharedSetting(contextRef.get(), "adress_request", "") + "/" + contextRef.get().getString(R.string.lge) + "/v1/smartphone/sendCommand";

                    new LoginActivity.PostLoginAsyncTask(contextRef.get(), webview.get()).execute(url, Data, contextRef.get());
                } else {
                    // A reply without "random" is passed to the page as is, tagged with command
                    // "login", so the page can show the server's answer.
                    try {
                        response.put("command", "login");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                    webview.get().loadUrl(javascript);
                }
            }
        }
    }

    /**
     * Handles the login reply. Its success path depends on the mode: it starts fingerprint
     * registration, turns fingerprint login off, or marks the user as authenticated.
     */
    private class PostLoginAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        private WeakReference<WebView> webview;
        private WeakReference<Context> contextRef;

        public PostLoginAsyncTask(Context context, WebView webview) {
            this.webview = new WeakReference<WebView>(webview);
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // params comes from the execute() call: params[0] is the url, params[1] is the data.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // As with the random value, a null reply is dropped and the PIN screen stays as it is.
            if (response == null)
                return;
            try {
                if (!response.has("error")) {
                    // Registration continues into the fingerprint dialog, with the typed PIN
                    // passed to FingerPrintLogin. The activity stays open for this, because the
                    // finish below is skipped while Registering is set.
                    if (Registering && !FingerPrintDisable) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            init_dialog_finger();
                            mAuthTask = new FingerPrintLogin(mContext, mPasswordTyped);
                            mAuthTask.execute((Void) null);
                        }
                    } else if (FingerPrintDisable) {
                        Utils.saveSharedSetting(mContext, "fingerprit_enabled", "false");
                    } else {
                        // A normal login stores User_Auth as true. Saved payloads are replayed to
                        // the WebView only when RequestCallback does not flag the reply as an
                        // authentication failure.
                        Utils.saveSharedSetting(contextRef.get(), "User_Auth", "true");
                        if (!RequestCallback.isAuthenticateFail(response, mContext))
                            RequestCallback.checkSavedPayload(contextRef.get(), webview.get());
                    }
                    // Plain login and registration send "login". Forced login and fingerprint
                    // disabling send "next", with a copy of the whole reply nested under data. For
                    // example, {"ok":1} becomes
                    // {"ok":1,"command":"next","data":{"ok":1,"command":"next"}}.
                    if (!ForcedLogin && !FingerPrintDisable) {
                        response.put("command", "login");
                    } else {
                        response.put("command", "next");
                        try {
                            JSONObject data = new JSONObject(response.toString());
                            response.put("data", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                    webview.get().loadUrl(javascript);
                    if (!Registering)
                        finish();
                } else {

                    // An error reply keeps the activity open and shows error.message under the
                    // keypad. An error without a message leaves that text empty, because validate
                    // cleared it.
                    final TextView errorLogin = (TextView) findViewById(R.id.error_login_dialog_view);
                    try {
                        JSONObject error = response.getJSONObject("error");
                        if (error.has("message")) {
                            errorLogin.setText(error.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the answer for the service_auth mode and forwards the server reply to the page as
     * finishAuth, then closes the activity.
     */
    private class PostPushResultAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        private WeakReference<WebView> webview;
        private WeakReference<Context> contextRef;

        public PostPushResultAsyncTask(Context context, WebView webview) {
            this.webview = new WeakReference<WebView>(webview);
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // params comes from the execute() call: params[0] is the url, params[1] is the data.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // No reply gets the "finishAuth" error, as a reply that cannot be forwarded does.
            if (response == null) {
                // The activity stays open when there is no reply, and only the RequestJs error is
                // raised.
                RequestJs.CaseException("finishAuth");
                return;
            }
            try {
                response.put("command", "finishAuth");
                final String javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                webview.get().loadUrl(javascript);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                RequestJs.CaseException("finishAuth");
            }

        }
    }

    /**
     * Sends the answer for the service_auth_ansd mode. It remembers from the outgoing payload
     * whether the user agreed and which entity started the request, so the reply handling can
     * depend on them.
     */
    private class PostPushResultANSDAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        private WeakReference<WebView> webview;
        private Boolean userAgreed = false;
        private String initiatingEntity;

        public PostPushResultANSDAsyncTask(WebView webview) {
            this.webview = new WeakReference<WebView>(webview);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // The fields are read on the background thread before sending. userAgreed is read only
            // when the payload has initiatingEntity, and otherwise stays false.
            JSONObject dataSend = (JSONObject) params[1];
            try {
                if (dataSend.has("initiatingEntity")) {
                    initiatingEntity = dataSend.getString("initiatingEntity");
                    if (dataSend.has("userAgreed"))
                        userAgreed = dataSend.getBoolean("userAgreed");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable payload raises the unpair error and returns null. onPostExecute
                // then treats the null as no reply and also raises finishAuth.
                RequestJs.CaseException("unpair");
                return null;
            }
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                JSONObject data = new JSONObject();
                if (response != null) {
                    String javascript;
                    // An error reply is forwarded whole as finishAuth. A success sends only a
                    // small object: {"command":"finishAuth"} when the user refused or the entity
                    // is "SPS", and an empty {} when the user agreed to any other entity.
                    if (response.has("error")) {
                        response.put("command", "finishAuth");
                        javascript = "javascript: window.naturalSecurity.executeResponse(" + response.toString() + ")";
                    } else {
                        if (!userAgreed)
                            data.put("command", "finishAuth");
                        else if (initiatingEntity.equals("SPS"))
                            data.put("command", "finishAuth");
                        javascript = "javascript: window.naturalSecurity.executeResponse(" + data.toString() + ")";
                    }

                    // In every branch that has a reply, the activity closes after the page is
                    // notified.
                    webview.get().loadUrl(javascript);
                    finish();
                } else
                    RequestJs.CaseException("finishAuth");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
