/*
 * Dispatches page navigations to app actions and carries their results back to the page.
 * Checkroute splits the route on "/" and chooses a path. Three-part /request routes go to
 * pointerRoute and RequestPointer. Other three-part routes outside /service go to sdkRoute.
 * Everything else is matched against a fixed list of routes that call registered listeners.
 * Results come back either at once, through SDK listeners wired up by init, or through the
 * PageAsyncTask subclasses. All of them pass through forward, answer and send, which post JSON to
 * the static savedWebView on the main thread, so a WebView must have been stored before any answer
 * can appear.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.Request;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.R;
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
 * The bridge between the web page and the app. The page navigates to a route (Checkroute), the
 * app does the work, and the answer reaches the page through
 * window.naturalSecurity.executeResponse({...}) with its "command".
 */
public class RequestJs {

    /**
     * Holds the last WebView stored by a route, by init or by a
     * ServiceConnectAuthenticateAsyncTask. send and AccountReset use it, so every answer goes to
     * whichever WebView set it most recently.
     */
    private static WebView savedWebView;

    /**
     * Each field holds one registration, and setting it again replaces the old one. While a field
     * is null its route does nothing but is still reported as handled.
     */
    private static StateServiceListener mListenerStateService;
    private static OnCommunicationListener mListenerCommunication;
    private static OnPairingStatusListener mListenerPairingStatus;
    private static OnServiceConnectListener mListenerServiceConnect;
    private static OnLoadPopUpViewListener mListenerPopUpView;
    private static OnQrCodeListener mListenerQrCode;
    private static OnPairingResultStatusListener mListenerPairingResult;
    private static OnServiceStartBarcodeListener mListenerStartBarcode;
    private static OnServiceStopBarcodeListener mListenerStopBarcode;
    private static OnServiceLocationListener mListenerLocation;
    private static OnServiceScanCardListener mListenerScanCard;

    /**
     * MatchOnWad's listener, under the name the app registers it with: the same registration
     * serves MatchOnWad's Start/StopTransactionService and the page's scan routes.
     */
    public interface StateServiceListener extends MatchOnWad.StateServiceListener {
    }

    public interface OnCommunicationListener {
        void OnCommunicationCentral();
    }

    public interface OnPairingStatusListener {
        void onPairingClicked(String Url);
    }

    public interface OnServiceConnectListener {
        void OnServiceConnect(String Url);
    }

    public interface OnLoadPopUpViewListener {
        void onLoadPopUpView(Context context, String Url, String idSPS);
    }

    public interface OnQrCodeListener {
        void OnQrcodeClicked();
    }

    public interface OnPairingResultStatusListener {
        void onPairingResult(String Url, String FdsId);
    }

    public interface OnServiceStartBarcodeListener {
        void OnStartBarcode();
    }

    public interface OnServiceStopBarcodeListener {
        void OnStopBarcode();
    }

    public interface OnServiceLocationListener {
        void OnLocation();
    }

    public interface OnServiceScanCardListener {
        void OnScanCard();
    }

    public static void setStateServiceListener(StateServiceListener eventListener) {
        mListenerStateService = eventListener;
        MatchOnWad.setStateServiceListener(eventListener);
    }

    public static void setmListenerCommunication(OnCommunicationListener eventListener) {
        mListenerCommunication = eventListener;
    }

    public static void setPairingStatusListener(OnPairingStatusListener eventListener) {
        mListenerPairingStatus = eventListener;
    }

    public static void setmListenerServiceConnect(OnServiceConnectListener eventListener) {
        mListenerServiceConnect = eventListener;
    }

    public static void setmListenerPopUpView(OnLoadPopUpViewListener eventListener) {
        mListenerPopUpView = eventListener;
    }

    public static void setmListenerQrCode(OnQrCodeListener eventListener) {
        mListenerQrCode = eventListener;
    }

    public static void setPairingResultStatusListener(OnPairingResultStatusListener eventListener) {
        mListenerPairingResult = eventListener;
    }

    public static void setmListenerServiceStartBarcode(OnServiceStartBarcodeListener eventListener) {
        mListenerStartBarcode = eventListener;
    }

    public static void setmListenerServiceStopBarcode(OnServiceStopBarcodeListener eventListener) {
        mListenerStopBarcode = eventListener;
    }

    public static void setmListenerServiceLocation(OnServiceLocationListener eventListener) {
        mListenerLocation = eventListener;
    }

    public static void setmListenerServiceScanCard(OnServiceScanCardListener eventListener) {
        mListenerScanCard = eventListener;
    }

    public static void setSavedWebView(WebView webView) {
        savedWebView = webView;
    }

    public static WebView getSavedWebView() {
        return savedWebView;
    }

    /**
     * Handles the page's route. Returns true where the app handled it, false to let the WebView
     * load the URL. Values are read from the URL's query.
     */
    public static boolean Checkroute(String route, String url, WebView webView, Context context) {
        if (route == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Context app = context.getApplicationContext();
        // Routes begin with "/", so part[0] is empty. For example, "/account/login" splits into
        // "", "account" and "login", which is three parts.
        String[] part = route.split("/");
        if (part.length == 3 && part[1].equals("request")) {
            setSavedWebView(webView);
            return pointerRoute(part[2], uri, context, webView);
        }
        // Any other three-part route outside /service goes to sdkRoute. The WebView is saved first
        // even when sdkRoute then returns false for an unknown pair and the WebView loads the URL
        // itself.
        if (part.length == 3 && !part[1].equals("service")) {
            setSavedWebView(webView);
            return sdkRoute(part[1], part[2], uri, app, context);
        }
        // Only these exact strings match. "/service/card/add" has four parts, so it arrives here
        // too, while an unlisted /service route falls to default and loads normally.
        switch (route) {
            case "/service/pairing":
                if (mListenerPairingStatus != null) mListenerPairingStatus.onPairingClicked(url);
                return true;
            case "/service/connect":
                if (mListenerServiceConnect != null) mListenerServiceConnect.OnServiceConnect(url);
                return true;
            case "/service/popup":
                // The popup listener gets the query values url and idSPS, whereas the pairing and
                // connect listeners get the full navigation url.
                if (mListenerPopUpView != null)
                    mListenerPopUpView.onLoadPopUpView(context, uri.getQueryParameter("url"), uri.getQueryParameter("idSPS"));
                return true;
            case "/service/pairingResult":
                if (mListenerPairingResult != null)
                    mListenerPairingResult.onPairingResult(url, uri.getQueryParameter("idSPS"));
                return true;
            case "/service/card/add":
                if (mListenerScanCard != null) mListenerScanCard.OnScanCard();
                return true;
            case "/qrcode":
                if (mListenerQrCode != null) mListenerQrCode.OnQrcodeClicked();
                return true;
            case "/location":
                if (mListenerLocation != null) mListenerLocation.OnLocation();
                return true;
            default:
                return false;
        }
    }

    /**
     * The two-part routes outside /service and /request: the scan service, the barcode reader,
     * the BLE role, then the SDK's jobs.
     */
    private static boolean sdkRoute(String area, String job, Uri uri, Context app, Context context) {
        // The lge resource string is only passed to Enrolment.getInstance below.
        String lge = app.getString(R.string.lge);
        // The jobs that are not SDK calls are matched first and return before any SDK singleton is
        // fetched.
        switch (area + "/" + job) {
            case "scan/start":
            case "scan/stop":
                // Both scan routes share one call: true for start, false for stop.
                if (mListenerStateService != null) mListenerStateService.OnServiceStateChanged(job.equals("start"));
                return true;
            case "barcode/start":
                if (mListenerStartBarcode != null) mListenerStartBarcode.OnStartBarcode();
                return true;
            case "barcode/stop":
                if (mListenerStopBarcode != null) mListenerStopBarcode.OnStopBarcode();
                return true;
            case "communication/central":
                if (mListenerCommunication != null) mListenerCommunication.OnCommunicationCentral();
                return true;
        }
        // These four singletons are fetched on every path past the first switch, before the job is
        // known. The other SDK classes are fetched only inside their own cases.
        Account account = Account.getInstance(app);
        Enrolment enrolment = Enrolment.getInstance(app, lge);
        Otps otps = Otps.getInstance(app);
        Ansd ansd = Ansd.getInstance(app);
        try {
            switch (area + "/" + job) {
                // query returns null for an absent parameter, so an SDK method receives null
                // rather than the route failing.
                case "account/signup": account.signup(query(uri, "email"), query(uri, "sesame"), query(uri, "pin")); break;
                case "account/login": account.login(query(uri, "sesame"), query(uri, "pin")); break;
                case "account/isSesameAvailable": account.isSesameAvailable(query(uri, "sesame")); break;
                case "account/signupRetry": account.signupRetry(); break;
                case "account/signupCancel": account.signupCancel(query(uri, "sesame")); break;
                case "account/changePin":
                    // Without a newPin parameter the argument-free changePin runs. With one,
                    // newPin and pin are both passed.
                    if (uri.getQueryParameter("newPin") == null) account.changePin();
                    else account.changePin(query(uri, "newPin"), query(uri, "pin"));
                    break;
                case "account/changeSesame": account.changeSesame(query(uri, "sesame")); break;
                case "account/blockAccount": account.blockAccount(query(uri, "pin"), query(uri, "captcha"), query(uri, "email")); break;
                case "account/renewToken": account.renewToken(query(uri, "requestId")); break;
                case "account/isReferenced": account.isReferencedSmartphone(); break;
                case "account/customerInfos": account.customerInfos(); break;
                case "account/customerInfoConfig": account.customerInfoConfig(); break;
                case "account/setCustomerInfo": account.setCustomerInfo(json(uri, "infos"), query(uri, "requestId")); break;
                case "account/getSecretQuestions": account.getSecretQuestions(); break;
                case "account/setSecretAnswers": account.setSecretAnswers(json(uri, "answers")); break;
                case "account/recover": account.recover(query(uri, "sesame"), query(uri, "pin")); break;
                case "account/sendSecret": account.sendSecret(query(uri, "requestId"), json(uri, "answers")); break;
                case "account/restore": account.restore(query(uri, "requestId")); break;
                case "account/getQuestionsFromPush": account.getQuestionsFromPush(query(uri, "token"), query(uri, "requestId")); break;
                case "account/setAnswersFromPush": account.setAnswersFromPush(json(uri, "answers"), query(uri, "requestId")); break;
                case "account/setNewPinFromPush": account.setNewPinFromPush(query(uri, "pins"), query(uri, "requestId")); break;
                // Jobs that finish synchronously answer the page here through send. The rest
                // answer later through the listeners that init sets.
                case "account/reset": account.reset(); send(answer("reset", "result", true)); break;
                case "enrolment/start": send(answer("enrolmentStart", "result", enrolment.start(context))); break;
                case "enrolment/stop": send(answer("enrolmentStop", "result", enrolment.stop())); break;
                // This reset answer carries the key "success", while account/reset carries
                // "result", both under the command "reset".
                case "enrolment/reset": send(answer("reset", "success", enrolment.reset())); break;
                case "enrolment/isSmartphoneCompatible":
                    send(answer("isSmartphoneCompatible", "result", enrolment.isSmartphoneCompatible(context)));
                    break;
                case "services/list": Services.getInstance(app).list(); break;
                case "services/pair": Services.getInstance(app).pair(query(uri, "idSPS"), query(uri, "dataSPSP")); break;
                case "services/unpair": Services.getInstance(app).unpair(query(uri, "idSPS")); break;
                case "services/authenticate": Services.getInstance(app).authenticate(query(uri, "idSPS"), query(uri, "action")); break;
                case "services/oauthenticate":
                    // max_age is optional. When it is absent null is passed; otherwise its text
                    // becomes an Integer.
                    String maxAge = uri.getQueryParameter("max_age");
                    Services.getInstance(app).OAuthenticate(query(uri, "scope"), query(uri, "response_type"), query(uri, "client_id"),
                            query(uri, "redirect_uri"), uri.getQueryParameter("prompt"), maxAge == null ? null : Integer.valueOf(maxAge),
                            uri.getQueryParameter("state"), uri.getQueryParameter("nonce"));
                    break;
                case "transactions/list":
                    // beforeOffset is true only for the text "true" in any case; an absent value
                    // gives false.
                    Transactions.getInstance(app).list(query(uri, "offset"), Boolean.valueOf(uri.getQueryParameter("beforeOffset")));
                    break;
                case "transactions/get": Transactions.getInstance(app).get(query(uri, "id")); break;
                case "otps/count": send(answer("otpCount", "count", otps.count())); break;
                case "otps/first": send(answer("firstOTPValid", "otp", otps.firstOTPValid())); break;
                case "otps/qrcode": otps.generateQRCodeWithUrl(query(uri, "url")); break;
                case "parameters/notification":
                    Parameters.getInstance(app).changeNotification(query(uri, "type"), query(uri, "enabled"));
                    break;
                case "logs/add":
                    LogManager.getInstance(app).addLog(query(uri, "value"), query(uri, "data"));
                    send(answer("addLog", "result", true));
                    break;
                case "logs/send": LogManager.getInstance(app).sendLogsForAccounts(query(uri, "text")); break;
                case "ansd/list": ansd.listOnlineAcceptors(); break;
                case "ansd/select": ansd.selectOnlineAcceptor(query(uri, "id")); break;
                case "ansd/respond":
                    ansd.pushAskUserServiceRespond(query(uri, "idSPS"), query(uri, "requestId"), Boolean.valueOf(uri.getQueryParameter("userAgreed")));
                    break;
                case "ansd/auth":
                    ansd.pushAuth(query(uri, "requestId"), query(uri, "pins"), query(uri, "pushToken"), query(uri, "initiatingEntity"),
                            Boolean.valueOf(uri.getQueryParameter("userAgreed")));
                    break;
                default:
                    return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CaseException(job);
        }
        return true;
    }

    /**
     * The RequestPointer entry points, in their forms that answer the page (OAuthenticate has only
     * the SDK's form, whose listener init hands on); the request body is the JSON text of the
     * "data" query value.
     */
    private static boolean pointerRoute(String job, Uri uri, Context context, WebView webView) {
        // The endpoint is the saved adress_request value, then "/", the lge string, then the fixed
        // path. For example, a saved base B gives B/<lge>/v1/smartphone/sendCommand.
        String url = Utils.readSharedSetting(context, "adress_request", "") + "/"
                + context.getString(R.string.lge) + "/v1/smartphone/sendCommand";
        JSONObject data;
        try {
            // A missing data value gives an empty object. Text that is not a JSON object sends the
            // error answer and still returns true, so the WebView does not load the route URL.
            data = json(uri, "data");
        } catch (JSONException e) {
            e.printStackTrace();
            CaseException(job);
            return true;
        }
        switch (job) {
            case "pairing": RequestPointer.Pairing(url, data, context, webView); break;
            case "authenticate": RequestPointer.Authenticate(url, data, context, webView); break;
            case "unpair": RequestPointer.Unpair(url, data, context, webView); break;
            case "transactions": RequestPointer.Transactions(url, data, context, webView); break;
            case "transaction": RequestPointer.Transaction(url, data, context, webView); break;
            case "changePin": RequestPointer.ChangePin(url, data, context, webView); break;
            case "changeSesame": RequestPointer.ChangeSesame(url, data, context, webView); break;
            case "getSecretAnswers": RequestPointer.GetSecretAnswers(url, data, context, webView); break;
            case "setSecretAnswers": RequestPointer.SetSecretAnswers(url, data, context, webView); break;
            case "registerCustomerInfos": RequestPointer.RegisterCustomerInfos(url, data, context, webView); break;
            case "customerInfosConfig": RequestPointer.CustomerInfosConfig(url, data, context, webView); break;
            case "customerInfos": RequestPointer.CustomerInfos(url, data, context, webView); break;
            case "notificationSettings": RequestPointer.NotificationSettings(url, data, context, webView); break;
            case "oauthenticate": RequestPointer.OAuthenticate(url, data, context); break;
            // An unknown job returns false, and the WebView loads the URL.
            default: return false;
        }
        return true;
    }

    /**
     * Returns null when the parameter is absent.
     */
    private static String query(Uri uri, String name) {
        return uri.getQueryParameter(name);
    }

    /**
     * An absent parameter yields an empty object instead of null. Text that is not a JSON object
     * throws JSONException, which the caller handles.
     */
    private static JSONObject json(Uri uri, String name) throws JSONException {
        String text = uri.getQueryParameter(name);
        return new JSONObject(text == null ? "{}" : text);
    }

    /**
     * In org.json, put with a null value removes the key, so a null value yields an answer that
     * holds only the command.
     */
    private static JSONObject answer(String command, String key, Object value) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("command", command);
            answer.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Hands the answer to the page through the saved WebView, on the UI thread.
     */
    private static void send(final JSONObject answer) {
        // The field is read once, so a later setSavedWebView does not change where an already
        // posted delivery goes.
        final WebView webView = savedWebView;
        // On the main thread the answer goes out at once. From any other thread it is posted, so
        // it runs after the work already queued on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Utils.executeResponse(webView, answer);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Utils.executeResponse(webView, answer);
                }
            });
        }
    }

    /**
     * The SDK's answer to the page, tagged with its command unless it carries one; no answer
     * becomes the error answer.
     */
    private static void forward(String command, JSONObject response) {
        // A null response means the request or the SDK call failed, so the page gets the error
        // answer under the same command.
        if (response == null) {
            CaseException(command);
            return;
        }
        try {
            // The SDK answer's own command wins; only an answer without one gets this listener's
            // name.
            if (!response.has("command")) {
                response.put("command", command);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(response);
    }

    /**
     * Arrays are wrapped under "data". For example, forward("x", [1,2]) sends
     * {"command":"x","data":[1,2]}.
     */
    private static void forward(String command, JSONArray response) {
        if (response == null) {
            CaseException(command);
            return;
        }
        send(answer(command, "data", response));
    }

    /**
     * Keeps the WebView, hands every SDK listener's result to the page, and sends the page the
     * app state.
     */
    public static void init(Context context, WebView webView) {
        // The WebView is stored first, so a listener that fires during setup already has a target.
        setSavedWebView(webView);
        // Each lambda's parameter type chooses one forward overload. The command string is the
        // name the page matches, and in some places it differs from the route: signupCancel
        // answers as "cancelSignup" and services/list as "listServices".
        Account.setmListenerSignup(r -> forward("signup", r));
        Account.setmListenerLogin(r -> forward("login", r));
        Account.setmListenerIsSesameavailable(r -> forward("isSesameAvailable", r));
        Account.setmListenerSignupRetry(r -> forward("signupRetry", r));
        Account.setmListenerSignupCancel(r -> forward("cancelSignup", r));
        Account.setmListenerChangePin(r -> forward("changePin", r));
        Account.setmListenerChangeSesame(r -> forward("changeSesame", r));
        Account.setmListenerBlockAccount(r -> forward("blockAccount", r));
        Account.setmListenerRenewToken(r -> forward("renewToken", r));
        Account.setmListenerIsReferencedSmartphone(r -> forward("isReferencedSmartphone", r));
        // OTP renewal has no result object, so the page receives a fixed success answer.
        Account.setmListenerRenewOtp(() -> send(answer("otpRenew", "success", true)));
        Account.setmListenerCustomerInfos(r -> forward("customerInfos", r));
        Account.setmListenerCustomerInfoConfig(r -> forward("customerInfoConfig", r));
        Account.setmListenerSetCustomerInfo(r -> forward("setCustomerInfo", r));
        Account.setmListenerGetSecretQuestions(r -> forward("getSecretQuestions", r));
        Account.setmListenerSetSecretQuestions(r -> forward("setSecretAnswers", r));
        Account.setmListenerRecover(r -> forward("recover", r));
        Account.setmListenerSendSecret(r -> forward("sendSecret", r));
        Account.setmListenerRestore(r -> forward("restore", r));
        Account.setmListenerGetQuestionsFromPush(r -> forward("getQuestionsFromPush", r));
        Account.setmListenerSetAnswersFromPush(r -> forward("setAnswersFromPush", r));
        Account.setmListenerSetNewPinFromPush(r -> forward("setNewPinFromPush", r));
        Services.setmListenerList(r -> forward("listServices", r));
        Services.setmListenerPair(r -> forward("pair", r));
        Services.setmListenerUnpair(r -> forward("unpair", r));
        Services.setmListenerAuthenticate(r -> forward("authenticate", r));
        Services.setmListenerOAuthenticate(r -> forward("oauthenticate", r));
        Transactions.setmListenerList(r -> forward("transactions", r));
        Transactions.setmListenerGet(r -> forward("transaction", r));
        Parameters.setmListenerChangeNotification(r -> forward("settingsNotificationChanged", r));
        LogManager.setmListenerSendLogsForAccounts(r -> forward("sendLogs", r));
        Ansd.setmListenerListOnlineAcceptors(r -> forward("listOnlineAcceptors", r));
        Ansd.setmListenerSelectOnlineAcceptor(r -> forward("selectOnlineAcceptor", r));
        Ansd.setmListenerPushAskUserServiceRespond(r -> forward("pushAskUserServiceRespond", r));
        Ansd.setmListenerPushAuth(r -> forward("pushAuth", r));
        // A null image becomes the error answer. Otherwise the bitmap is sent as a PNG data URI
        // with no line breaks, so the page can use it directly as an image source. PNG is
        // lossless, so the quality value 100 has no effect.
        Otps.setmListenerGenerateQrCode(image -> {
            if (image == null) {
                CaseException("qrCode");
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
            send(answer("qrCode", "image", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        });
        // Runs last, after every listener is in place.
        Utils.UpdateInfo(webView, context);
    }

    /**
     * The error answer to the page, through the saved WebView; callable from any thread.
     */
    public static void CaseException(String command) {
        // The message text is fixed; the page tells errors apart by the command and by the
        // presence of the "error" key.
        send(answer(command, "error", "un problème est survenue, veuillez réessayer"));
    }

    /**
     * Wipes the account as MatchOnWad.reset does, then points the page at url once the caller's
     * work on the UI thread is done.
     */
    public static void AccountReset(final String url, Context context) {
        // All data is cleared first. The two settings are then written back, so
        // smartphone_referenced and user_first_tat hold these values instead of being absent.
        Utils.deleteAllData(context);
        Utils.saveSharedSetting(context, "smartphone_referenced", "SMReferencedTypeNotTrusted");
        Utils.saveSharedSetting(context, "user_first_tat", "false");
        final WebView webView = savedWebView;
        // Without a saved WebView the data is still wiped, but no navigation happens.
        if (webView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Asks the server for the environment and saves the phone's UUIDs as MatchOnWad does.
     */
    public static void getUUIDFromServer(String reqAdress, Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("function", "AMANSHS3GetEnvironment");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new MatchOnWad.getUUIDFromServerAsyncTask().execute(reqAdress, data, context);
    }

    /**
     * Sends a request and gives the page the answer under the task's command.
     */
    private static class PageAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        private final String command;
        JSONObject request;

        PageAsyncTask(String command) {
            this.command = command;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // params come in RequestHandler's order: url, body (a JSONObject), context. The body
            // is kept for subclasses to read in onPostExecute.
            request = (JSONObject) params[1];
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // A null response, meaning the request failed, becomes the error answer under this
            // task's command.
            forward(command, response);
        }
    }

    /**
     * Pairing or authentication for a service. After a good AMANSHS3Authenticate the service opens
     * through the popup-view listener: its pairing screen when it has one, else its URL.
     */
    public static class ServiceConnectAuthenticateAsyncTask extends PageAsyncTask {
        private final Context context;

        public ServiceConnectAuthenticateAsyncTask(Context context, WebView webView) {
            super("serviceConnectResponse");
            this.context = context;
            // Building this task replaces the shared WebView, so answers from every other request
            // also go to this one afterwards.
            setSavedWebView(webView);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // The page always gets the answer first. The popup opens only when the answer has no
            // error and the request body's function was AMANSHS3Authenticate.
            super.onPostExecute(response);
            if (response == null || response.has("error")
                    || !"AMANSHS3Authenticate".equals(request.optString("function"))) {
                return;
            }
            // has_apairingScreen is true only for the text "true" in any case; when it is absent,
            // the URL_Connect setting is used. A missing chosen setting yields an empty route.
            String route = Boolean.valueOf(Utils.readSharedSetting(context, "has_apairingScreen", "false"))
                    ? Utils.readSharedSetting(context, "OnlinePairingScreen", "")
                    : Utils.readSharedSetting(context, "URL_Connect", "");
            if (mListenerPopUpView != null) {
                // idSPS is taken from the request body, not the answer; when it is absent
                // optString gives an empty string.
                mListenerPopUpView.onLoadPopUpView(context, route, request.optString("idSPS"));
            }
        }
    }

    /**
     * Each subclass from here on only fixes the command its answer is forwarded under; the URL,
     * body and context come from the caller's execute arguments.
     */
    public static class PostUnpairAsyncTask extends PageAsyncTask {
        public PostUnpairAsyncTask() {
            super("unpair");
        }
    }

    public static class PostGetTransactionsAsyncTask extends PageAsyncTask {
        public PostGetTransactionsAsyncTask() {
            super("transactions");
        }
    }

    public static class PostGetTransactionAsyncTask extends PageAsyncTask {
        public PostGetTransactionAsyncTask() {
            super("transaction");
        }
    }

    public static class PostChangePinAsyncTask extends PageAsyncTask {
        public PostChangePinAsyncTask() {
            super("changePin");
        }
    }

    public static class PostChangeSesameAsyncTask extends PageAsyncTask {
        public PostChangeSesameAsyncTask() {
            super("changeSesame");
        }
    }

    public static class setCustomeInfoAsyncTask extends PageAsyncTask {
        public setCustomeInfoAsyncTask() {
            super("setCustomerInfo");
        }
    }

    public static class customerInfoConfigAsyncTask extends PageAsyncTask {
        public customerInfoConfigAsyncTask() {
            super("customerInfoConfig");
        }
    }

    public static class customerInfosAsyncTask extends PageAsyncTask {
        public customerInfosAsyncTask() {
            super("customerInfos");
        }
    }

    public static class SendNotificationSettingsAsyncTask extends PageAsyncTask {
        public SendNotificationSettingsAsyncTask() {
            super("settingsNotificationChanged");
        }
    }
}
