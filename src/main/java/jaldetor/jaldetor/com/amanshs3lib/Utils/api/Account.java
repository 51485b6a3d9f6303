/*
 * Runs an Android client's account operations against one request endpoint: signup, login,
 * recovery, device checks, token renewal, secret questions and customer info. Each public method
 * builds a JSON body that names a server function, reads the URL from the stored adress_request
 * setting, and starts an AsyncTask that posts the body through RequestHandler.Send_to_server off
 * the main thread. Each task's onPostExecute updates stored settings and passes the reply to one
 * static listener per operation; that value is null when a local step fails or no reply comes.
 * Login, device checks, signup, restore and token renewal each send a second request built from
 * the first reply. These chains share state through stored settings, the static login fields and
 * the command field.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.jaldetor.blelibrary.BleUtils.Command;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.R;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.OTPManager;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Preferences;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestCallback;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class Account {
    /**
     * Read by the non-static inner tasks (verify, alea, token renewal, signup, DK, cancel,
     * restore), so their callbacks work against the Context of the Account that started them.
     */
    private Context context;
    /**
     * Hold the sesame and PIN given to login() until GetDataAleaAsyncTask builds the login request
     * from them. Both are static, so a second login() before the first random value arrives
     * overwrites them. They are set back to empty only after that request has been built.
     */
    private static String loginSesame = "", loginPin = "";
    /**
     * Filled by getInstance() on its first call, and the Context passed then stays with it.
     */
    private static Account instance = null;
    /**
     * Set by renewToken() and read later in PostGetNewTokenAsyncTask.onPostExecute, so a renewal
     * reply can only update the smart token after renewToken() has obtained this object.
     */
    private Command command;

    // région listener
    public static void setmListenerRecover(OnResultRecover eventlistener) {
        Account.mListenerRecover = eventlistener;
    }
    public static void setmListenerSendSecret(OnResultSendSecret eventlistener) {
        Account.mListenerSendSecret = eventlistener;
    }
    public static void setmListenerRestore(OnResultRestore eventlistener) {
        Account.mListenerRestore = eventlistener;
    }
    /**
     * All listeners are static, so one callback per operation is shared by every Account object. A
     * later setter call replaces the earlier callback, and null silences that operation. Every
     * call site checks for null first. Callbacks fire from onPostExecute on the main thread, or,
     * for some methods, directly from the public method when building the request fails.
     */
    private static OnResultGetSecretQuestions mListenerGetSecretQuestions;
    private static OnResultRecover mListenerRecover;
    private static OnResultSendSecret mListenerSendSecret;
    private static OnResultRestore mListenerRestore;
    private static OnResultSetSecretAnswers mListenerSetSecretAnswers;
    private static OnResultCustomerInfoConfig mListenerCustomerInfoConfig;
    private static OnResultSetCustomeInfo mListenerSetCustomeInfo;
    private static OnResultCustomerInfos mListenerCustomerInfos;
    private static OnResultOTPRenew mListenerRenewOtp;
    private static OnResultIsReferencedSmartphone mListenerIsReferencedSmartphone;
    private static OnResultRenewToken mListenerRenewToken;
    private static OnResultBlockAccount mListenerBlockAccount;
    private static OnResultChangeSesame mListenerChangeSesame;
    private static OnResultChangePin mListenerChangePin;
    private static OnResultSignupCancel mListenerSignupCancel;
    private static OnResultSignupRetry mListenerSignupRetry;
    private static OnResultSignup mListenerSignup;
    private static OnResultLogin mListenerLogin;
    private static OnResultIsSesameavailable mListenerIsSesameavailable;
    private static OnresultGetQuestionsFromPush mListenerGetQuestionsFromPush;
    private static OnresultSetAnswersFromPush mListenerSetAnswersFromPush;
    private static OnresultSetNewPinFromPush mListenerSetNewPinFromPush;


    public static void setmListenerSignupCancel(OnResultSignupCancel eventlistener) {
        Account.mListenerSignupCancel = eventlistener;
    }
    public static void setmListenerSignupRetry(OnResultSignupRetry eventlistener) {
        Account.mListenerSignupRetry = eventlistener;
    }
    public static void setmListenerSignup(OnResultSignup eventlistener) {
        Account.mListenerSignup = eventlistener;
    }
    public static void setmListenerLogin(OnResultLogin eventlistener) {
        Account.mListenerLogin = eventlistener;
    }
    public static void setmListenerIsSesameavailable(OnResultIsSesameavailable eventlistener) {
        Account.mListenerIsSesameavailable = eventlistener;
    }


    public static void setmListenerGetQuestionsFromPush(OnresultGetQuestionsFromPush eventlistener) {
        Account.mListenerGetQuestionsFromPush = eventlistener;
    }
    public static void setmListenerSetAnswersFromPush(OnresultSetAnswersFromPush eventlistener) {
        Account.mListenerSetAnswersFromPush = eventlistener;


    }
    public static void setmListenerSetNewPinFromPush(OnresultSetNewPinFromPush eventlistener) {
        Account.mListenerSetNewPinFromPush = eventlistener;
    }

    public static void setmListenerBlockAccount(OnResultBlockAccount eventlistener)
    {
        Account.mListenerBlockAccount = eventlistener;
    }
    public static void setmListenerChangeSesame(OnResultChangeSesame eventlistener)
    {
        Account.mListenerChangeSesame = eventlistener;
    }
    public static void setmListenerChangePin(OnResultChangePin eventlistener)
    {
        Account.mListenerChangePin = eventlistener;
    }
    public static void setmListenerRenewToken(OnResultRenewToken eventlistener) {
        Account.mListenerRenewToken = eventlistener;
    }
    public static void setmListenerIsReferencedSmartphone(OnResultIsReferencedSmartphone eventlistener) {
        Account.mListenerIsReferencedSmartphone = eventlistener;
    }
    public static void setmListenerRenewOtp(OnResultOTPRenew listener)
    {
        Account.mListenerRenewOtp=listener;
    }
    public static void setmListenerCustomerInfos (OnResultCustomerInfos listener)
    {
        Account.mListenerCustomerInfos=listener;
    }
    public static void setmListenerSetCustomerInfo(OnResultSetCustomeInfo listener)
    {
        Account.mListenerSetCustomeInfo=listener;
    }
    public static void setmListenerCustomerInfoConfig(OnResultCustomerInfoConfig listener)
    {
        Account.mListenerCustomerInfoConfig=listener;
    }
    /**
     * The callback stored here is the OnResultSetSecretAnswers that setSecretAnswers() reports to,
     * despite the setter's name.
     */
    public static void setmListenerSetSecretQuestions(OnResultSetSecretAnswers listener)
    {
        Account.mListenerSetSecretAnswers=listener;
    }
    public static void setmListenerGetSecretQuestions(OnResultGetSecretQuestions listener)
    {
        Account.mListenerGetSecretQuestions=listener;
    }


    // endRégion

    // région static method

    public static Account getInstance(Context context) {
        // Creates the Account only on the first call; every later call returns that same object
        // and ignores its Context argument.
        if (instance == null) {
            Log.d("Static","instanciation Enrolment");
            instance = new Account(context);
        }

        return instance;
    }

    // endRégion

    // région constructor
    public Account(Context _context) {
        // The constructor is public, so an object made directly is separate from the cached one
        // but shares every static listener and the static login fields with it.
        this.context = _context;
    }
    // endRégion

    // région public and private method

    public String getSesame()
    {
        // An empty string means no sesame is stored, and isSignIn() relies on that.
        return Utils.readSharedSetting(context,"user_sesame","");
    }
    public String getSerialId()
    {
        return Utils.readSharedSetting(context,"user_serial","");
    }
    public int getAuthExpirationTime()
    {
            // Stored as text with default "15"; Integer.parseInt throws NumberFormatException if
            // the stored text is not a decimal integer.
            return Integer.parseInt(Utils.readSharedSetting(context, "user_auth_time", "15"));
    }
    public String getCurrentReferencedType()
    {
        // The values written in this class are SMReferencedTypeTrusted,
        // SMReferencedTypeNotActivated, SMReferencedTypeNotTrusted and
        // SMReferencedTypeAccountRemoved; the default comes back only when nothing has been
        // stored.
        return Utils.readSharedSetting(context, "smartphone_referenced", "SMReferencedTypeNotConnected");
    }

    public Boolean isSignIn()
    {
        // Signed in means only that a non-empty sesame is stored locally; no request is made.
        Boolean res=true;
        if (getSesame().equals(""))
            res=false;

        return  res;
    }
    public void setdefaultGroups(String Groups)
    {
        Preferences.EnableGroupsOptions(context,Groups);
    }
    public void setAuthExpiration(int time)
    {
        // Stored as decimal text so getAuthExpirationTime() can parse it back; for example 30 is
        // saved as "30".
        Utils.saveSharedSetting(context,"user_auth_time",Integer.toString(time) );
    }
    public void recover(String sesame, String pin)
    {
        // The sesame is saved before the body is built, so the stored sesame becomes the argument
        // even if the JSON step or the server call then fails.
        String url=Utils.readSharedSetting(context,"adress_request","");

        //set sesame to shared preferences
        Utils.saveSharedSetting(context, "user_sesame", sesame);

        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3RecoverAccount");
            Data.put("sesame", sesame);
            Data.put("pins", pin);
        }
        catch (JSONException e){
            e.printStackTrace();

            if (mListenerRecover !=null) {
                mListenerRecover.ProcessResult(null);
            }
            return;
        }
        // recoverAsyncTask forwards the reply, null included, to mListenerRecover.
        new Account.recoverAsyncTask().execute(url, Data ,context);
    }
    /**
     * Continues a server request identified by RequestId, nesting the answers object under
     * answers; sendSecretAsyncTask passes the reply, null included, to mListenerSendSecret.
     */
    public void sendSecret(String RequestId,JSONObject answers)
    {
        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3Next");
            Data.put("requestId", RequestId);
            Data.put("answers", answers);

        }
        catch (JSONException e) {
            e.printStackTrace();
            if (mListenerRecover != null) {
                mListenerRecover.ProcessResult(null);
            }
            return;
        }
        new Account.sendSecretAsyncTask().execute(url, Data ,context);
    }
    public void restore(String requestId)
    {
        // The sesame is read before reset() because reset() deletes all stored data and keeps only
        // the push token, groups and request address. It is then written back so the restored
        // account keeps it.
        String sesame=Utils.readSharedSetting(context,"user_sesame","");
        //reset old account
        reset();

        //set sesame to shared preferences
        Utils.saveSharedSetting(context, "user_sesame", sesame);


        String url=Utils.readSharedSetting(context, "adress_request", "");
        String PublicRsa;
        try
        {
            //crée une paire de clé RSA
            Utils.GenerateRSa(context);
            // A fresh RSA key pair is generated, and its formatted public half goes into the body
            // as publicKey. Any failure here reports null to mListenerRestore and sends nothing.
            PublicRsa = Utils.formatPublicRsa(Utils.GetPublicRsa(context));
        }
        catch (Exception e)
        {
            if (mListenerRestore != null) {
                mListenerRestore.ProcessResult(null);
            }
            return;
        }
        JSONObject Data = new JSONObject();
        String Token = Utils.readSharedSetting(context, "token_push", "");
        // The current push token is copied to previous_token_push before sending, because
        // GetAleaAsyncTask later includes that previous token in the text it signs.
        Utils.saveSharedSetting(context, "previous_token_push", Token);

        String model;
        String versionRelease;
        try {
            model = Build.MODEL;
            versionRelease = String.valueOf(Build.VERSION.RELEASE);
        }
        catch (Exception e) {
            e.printStackTrace();

            if (mListenerRestore != null) {
                mListenerRestore.ProcessResult(null);
            }
            return;
        }
        String versionName = "";
        String versionCode = "";
        try {
            // appVersion is built as "versionName (versionCode)": name "2.1" and code 34 give "2.1
            // (34)". Signup and the device check use the same format.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (mListenerRestore != null) {
                mListenerRestore.ProcessResult(null);
            }
            return;
        }
        try
        {

            // restore, sendSecret, getQuestionsFromPush, setAnswersFromPush and setNewPinFromPush
            // all send function AMANSHS3Next; only the requestId and the extra fields tell these
            // requests apart.
            Data.put("function", "AMANSHS3Next");
            Data.put("requestId", requestId);
            Data.put("publicKey", PublicRsa);
            Data.put("deviceType", "ANDROID");
            Data.put("deviceVersion", versionRelease);
            Data.put("deviceModel", model);
            Data.put("deviceToken", Token);
            Data.put("debug", "false");
            Data.put("appVersion", versionName + " (" + versionCode + ")");
            Data.put("appName", context.getString(R.string.applicationName));
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            if (mListenerRestore != null) {
                mListenerRestore.ProcessResult(null);
            }
            return;
        }
        // restoreAsyncTask holds the Context through a WeakReference and, on a reply without
        // error, chains the DK generation request.
        new Account.restoreAsyncTask(context).execute(url, Data ,context);
    }
    public void isSesameAvailable(String sesame)
    {
        // checkSesameAsyncTask passes every reply unchanged, null included, to
        // mListenerIsSesameavailable.
        String url=Utils.readSharedSetting(context, "adress_request", "");
        JSONObject Data = new JSONObject();
        try
        {

            Data.put("function", "AMANSHS3IsSesameAvailable");
            Data.put("sesame", sesame);

        }
        catch (JSONException e)
        {
            e.printStackTrace();

            if (mListenerIsSesameavailable != null) {
                mListenerIsSesameavailable.ProcessResult(null);
            }
            return;
        }
        new Account.checkSesameAsyncTask().execute(url, Data ,context);
    }
    public void signup(String email, String sesame, String Pin)
    {
        String url=Utils.readSharedSetting(context, "adress_request", "");
        // When createSignupData returns null it has already told mListenerSignup, so this method
        // just stops.
        JSONObject Data=createSignupData(email,sesame,Pin,0);
        if (Data == null) {
            return;
        }

        //add group property if defined
        if (!Utils.readSharedSetting(this.context, "user_Groups", "").equals("")) {
            try {
                JSONArray Groups = new JSONArray(Utils.readSharedSetting(this.context, "user_Groups",""));
                Data.put("groups", Groups);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // PostSignupAsyncTask stores the new account's serial id, sesame and token, then chains
        // AMANSHS3GenerateDK.
        new Account.PostSignupAsyncTask().execute(url, Data,context);
    }
    /**
     * Builds the signup body, or returns null after telling mListenerSignup with null when a step
     * fails. Type 0 sends the caller's PIN. Any other type sends a random PIN and also stores it
     * under user_pin. Both branches set skipEmail to true.
     */
    private JSONObject createSignupData(String email, String sesame, String Pin,int type)
    {
        int number;
        String PublicRsa;
        try
        {
            //crée une paire de clé RSA
            Utils.GenerateRSa(context);
            PublicRsa = Utils.formatPublicRsa(Utils.GetPublicRsa(context));
        }
        catch (Exception e)
        {
            if (mListenerSignup != null) {
                mListenerSignup.ProcessResult(null);
            }
            return null;
        }
        JSONObject Data = new JSONObject();
        String Token = Utils.readSharedSetting(context, "token_push", "");
        Utils.saveSharedSetting(context, "previous_token_push", Token);
        // nextInt(999999) yields 0 to 999998, and Integer.toString adds no leading zeros, so the
        // random PIN can be shorter than six digits; 4821 becomes "4821".
        number = new SecureRandom().nextInt(999999);
        String model;
        String versionRelease;
        try {
            model = Build.MODEL;
            versionRelease = String.valueOf(Build.VERSION.RELEASE);
        }
        catch (Exception e) {
            e.printStackTrace();

            if (mListenerSignup != null) {
                mListenerSignup.ProcessResult(null);
            }
            return null;
        }
        String versionName = "";
        String versionCode = "";
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (mListenerSignup != null) {
                mListenerSignup.ProcessResult(null);
            }
            return null;
        }
        try
        {
            //set data to send
            Data.put("function", "AMANSHS3Signup" );
            if (type==0)
            {
                Data.put("skipEmail", true);
                Data.put("sesame", sesame);
                Data.put("pin", Pin);
            }
            else
            {
                Data.put("skipEmail", true);
                Data.put("sesame", sesame);
                String pin = Integer.toString(number);
                Utils.saveSharedSetting(context, "user_pin", pin);
                Data.put("pin", pin);
            }

            Data.put("publicKey", PublicRsa);
            Data.put("deviceToken", Token);
            Data.put("deviceType", "ANDROID");
            Data.put("deviceModel", model);
            Data.put("deviceVersion", versionRelease);
            Data.put("appVersion", versionName + " (" + versionCode + ")");
            Data.put("appName", context.getString(R.string.applicationName));

            // country comes from the app's locale string resource, not from the device's settings.
            Data.put("country", context.getString(R.string.locale));
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            if (mListenerSignup != null) {
                mListenerSignup.ProcessResult(null);
            }
            Data=null;
        }
        return  Data;
    }
    public void login(String sesame , String Pin)
    {

        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        // The credentials wait in static fields because the login body can only be built after the
        // AMANSHS3GetAlea reply supplies a random value and a requestId. GetDataAleaAsyncTask then
        // signs the data and sends the AMANSHS3Login request.
        loginSesame=sesame;
        loginPin=Pin;


        //add data to send
        try {
            Data.put("function", "AMANSHS3GetAlea");
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new GetDataAleaAsyncTask(this.context).execute(url, Data, context);
    }
    public void signupRetry()
    {

        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            //set data to send
            Data.put("function", "AMANSHS3VerifyCustomerinfos");
            // Sends only the stored serial id, which is empty before signup has stored one;
            // reSendMailAsyncTask passes only non-null replies to mListenerSignupRetry.
            Data.put("serialId", getSerialId());
        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerSignupRetry != null) {
                mListenerSignupRetry.ProcessResult(null);
            }
            return;
        }
        new Account.reSendMailAsyncTask().execute(url, Data,context);
    }
    public void signupCancel(String sesame)
    {

        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            //set data to send
            Data.put("function", "AMANSHS3CancelSignup");
            // When any reply arrives, error or not, cancelSignupAsyncTask wipes stored data except
            // the push token, groups and both server addresses. A null reply leaves everything in
            // place.
            Data.put("sesame", sesame);

        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerSignupCancel != null) {
                mListenerSignupCancel.ProcessResult(null);
            }
            return;
        }

        new cancelSignupAsyncTask().execute(url, Data, context);
    }
    public void changePin(String newPin, String Pin)
    {
        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            // This form sends the current and new PIN, while the no-argument form below sends only
            // the stored serial id. Both report to mListenerChangePin, which hears only non-null
            // replies.
            Data.put("function", "AMANSHS3ChangePin");
            Data.put("newPin", newPin);
            Data.put("pin", Pin);
        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerChangePin != null) {
                mListenerChangePin.ProcessResult(null);
            }
            return;
        }
        new PostChangePinAsyncTask().execute(url, Data ,context);
    }
    public void changePin()
    {
        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3ChangePin");
            Data.put("serialId", getSerialId());
        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerChangePin != null) {
                mListenerChangePin.ProcessResult(null);
            }
            return;
        }
        new PostChangePinAsyncTask().execute(url, Data ,context);
    }
    public void changeSesame(String sesame)
    {


        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3ChangeSesame");

            // PostChangeSesameAsyncTask stores the new sesame locally only after a reply without
            // an error key, reading the value back from this body.
            Data.put("sesame", sesame);
        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerChangeSesame != null) {
                mListenerChangeSesame.ProcessResult(null);
            }
            return;
        }
        new PostChangeSesameAsyncTask().execute(url, Data ,context);
    }
    public void blockAccount(String Pin, String captcha,String email)
    {
        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3BlockAccount");
            Data.put("pin", Pin);
            // The sesame comes from stored settings, not from an argument, so an empty string is
            // sent when none is stored.
            Data.put("sesame", Utils.readSharedSetting(context,"user_sesame",""));
            Data.put("captcha", captcha);
            Data.put("email", email);
        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerBlockAccount != null) {
                mListenerBlockAccount.ProcessResult(null);
            }
            return;
        }
        // PostBlockAccountAsyncTask drops a null reply without calling mListenerBlockAccount.
        new PostBlockAccountAsyncTask().execute(url, Data ,context);

    }
    public void renewToken(String requestId)
    {

        // auth_finish reads "false" while renewal runs. Every return path in this method and in
        // PostGetNewTokenAsyncTask sets it back to "true". The path that sends the confirmation
        // does so in PostConfirmNewTokenAsyncTask.
        Utils.saveSharedSetting(context, "auth_finish", "false");

        String url = Utils.readSharedSetting(context, "adress_request", "");
        String sesame = Utils.readSharedSetting(context, "user_sesame", "");
        final Calendar calendar = Calendar.getInstance();
        // The current time in milliseconds since the epoch, as decimal text.
        String Timestamp = Long.toString(calendar.getTime().getTime());
        // The command library object must be obtained here because PostGetNewTokenAsyncTask later
        // uses the command field to update the token. If getInstance throws, the listener gets
        // null and no request is sent.
        try
        {
            //ouverture de l'insatnce de libcrypto
            command = Command.getInstance(context, sesame);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (mListenerRenewToken != null) {
                mListenerRenewToken.ProcessResult(null);
            }
            Utils.saveSharedSetting(context, "auth_finish", "true");
            return;
        }
        final JSONObject auth = new JSONObject();
        try {
            auth.put("function", "AMANSHS3PushResponse");
            auth.put("requestId", requestId);
            auth.put("timestamp", Timestamp);
        }
        catch (JSONException e) {
            e.printStackTrace();

            if (mListenerRenewToken != null) {
                mListenerRenewToken.ProcessResult(null);
            }

            Utils.saveSharedSetting(context, "auth_finish", "true");
            return;
        }
        // The reply may carry new OTPs and a replacement token. PostGetNewTokenAsyncTask applies
        // them, then confirms with a second AMANSHS3PushResponse.
        new PostGetNewTokenAsyncTask().execute(url, auth, context);
    }
    public void isReferencedSmartphone()
    {

        // The device check takes two requests: AMANSHS3GetAlea here, then a signed
        // AMANSHS3VerifyCutsomerSign built by GetAleaAsyncTask. VerifyCustomerAsyncTask then
        // updates smartphone_referenced and notifies mListenerIsReferencedSmartphone.
        JSONObject Data = new JSONObject();
        try{
            Data.put("function", "AMANSHS3GetAlea");
        }
        catch (JSONException e){
            if (mListenerIsReferencedSmartphone != null) {
                mListenerIsReferencedSmartphone.ProcessResult(null);}
            e.printStackTrace();
        }
        String url = Utils.readSharedSetting(context, "adress_request", "");
        new GetAleaAsyncTask().execute(url, Data ,context);
    }
    public void customerInfos()
    {
        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data=new JSONObject();
        try {
            Data.put("function","AMANSHS3CustomerInfos");
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

        // The reply, null included, goes to mListenerCustomerInfos; customerInfoConfig() below
        // does the same for mListenerCustomerInfoConfig.
        new Account.customerInfosAsyncTask().execute(url,Data,context);
    }
    public void customerInfoConfig()
    {
        JSONObject Data=new JSONObject();
        String url=Utils.readSharedSetting(context,"adress_request","");
        try {
            Data.put("function","AMANSHS3CustomerInfosConfig");

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        new Account.customerInfoConfigAsyncTask().execute(url,Data,context);
    }
    /**
     * The caller's infos object is changed in place.
     */
    public void setCustomerInfo(JSONObject infos,String RequestId)
    {
        String url=Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data=new JSONObject();
        try {
            Data.put("function","AMANSHS3RegisterCustomerInfos");
            Data.put("requestId",RequestId);
            // Each space in PHONE becomes a plus sign before infos is nested under result; for
            // example "33 612" becomes "33+612".
            if (infos.has("PHONE")) {
                String phone=infos.getString("PHONE");
                phone=phone.replace(' ', '+');
                infos.remove("PHONE");
                infos.put("PHONE",phone);
            }
            Data.put("result",infos);
        }
        catch (Exception e)
        {
            // If a JSON call fails, the exception is only printed and the request is still sent
            // with the fields put so far; the other methods from here to setNewPinFromPush()
            // handle this the same way.
            e.printStackTrace();

        }
        new Account.setCustomeInfoAsyncTask().execute(url,Data,context);
    }
    public void getSecretQuestions() {
        JSONObject Data=new JSONObject();
        String url = Utils.readSharedSetting(context, "adress_request", "");
        try {
            Data.put("function", "AMANSHS3GetSecretQuestions");

        } catch (Exception e) {
            e.printStackTrace();

        }
        // The reply is fetched with Send_to_server_ArrayResponse, so mListenerGetSecretQuestions
        // receives a JSONArray.
        new Account.getSecretQuestionsAsyncTask().execute(url, Data, context);
    }
    public void setSecretAnswers(JSONObject answers)
        {
        JSONObject Data=new JSONObject();
        String url=Utils.readSharedSetting(context,"adress_request","");
        try {
            Data.put("function","AMANSHS3SetSecretAnswers");
            Data.put("answers",answers);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        new Account.setSecretQuestionsAsyncTask().execute(url,Data,context);
        }
    public void getQuestionsFromPush(String Token, String requestId) {
        JSONObject Data=new JSONObject();

        String url=Utils.readSharedSetting(context,"adress_request","");
        try {
            Data.put("function","AMANSHS3Next");
            Data.put("requestId",requestId);
            // The signed text is the lower-cased stored sesame followed by the Token argument, so
            // sesame "AbC" and token "t1" give "abct1". The bytes from Utils.Cypher_Rsa are
            // Base64-encoded without line breaks.
            String sesame=getSesame().toLowerCase();

            String DataToSign=sesame+Token;

            String Signature = Base64.encodeToString(Utils.Cypher_Rsa(context, DataToSign), Base64.NO_WRAP);
            Data.put("signature",Signature);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        new Account.getQuestionsFromPushAsyncTask().execute(url,Data,context);
    }
    public void setAnswersFromPush(JSONObject answers, final String requestId) {
        JSONObject Data=new JSONObject();
        String url=Utils.readSharedSetting(context,"adress_request","");
        try {

            Data.put("function","AMANSHS3Next");
            Data.put("requestId",requestId);
            // The answers object is nested whole under answers; setAnswersFromPushAsyncTask
            // forwards the reply, null included.
            Data.put("answers",answers);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        new Account.setAnswersFromPushAsyncTask().execute(url,Data,context);

    }
    public void setNewPinFromPush(String Pins, String requestId) {
        JSONObject Data=new JSONObject();
        String url=Utils.readSharedSetting(context,"adress_request","");

        try {

            Data.put("function","AMANSHS3Next");
            Data.put("requestId",requestId);
            // Pins is sent as a single string under pins, as in recover().
            Data.put("pins",Pins);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        new Account.setNewPinFromPushAsyncTask().execute(url,Data,context);
    }
    public void reset() {


        // These three settings are read before deleteAllData, which would otherwise lose them.
        // Afterwards the device is marked SMReferencedTypeNotTrusted and user_first_tat is set
        // back to "false".
        String Groups = Utils.readSharedSetting(context, "user_Groups", "");
        String pushToken = Utils.readSharedSetting(context, "token_push", "");
        String url = Utils.readSharedSetting(context, "adress_request", "");
        Utils.deleteAllData(context);
        Utils.saveSharedSetting(context, "token_push", pushToken);
        Utils.saveSharedSetting(context, "user_Groups", Groups);
        Utils.saveSharedSetting(context, "adress_request", url);

        Utils.saveSharedSetting(context, "smartphone_referenced", "SMReferencedTypeNotTrusted");
        Utils.saveSharedSetting(context, "user_first_tat", "false");
    }

    // endRégion


    // region asyncTask
    public static class setNewPinFromPushAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        /**
         * Every task gets url, body and Context as params 0, 1 and 2, matching the execute calls.
         * doInBackground runs off the main thread, and onPostExecute runs on it.
         */
        @Override
        protected JSONObject doInBackground(Object... params) {

            // Send_to_server may return null, which the pass-through tasks forward unchanged.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerSetNewPinFromPush != null) {
                mListenerSetNewPinFromPush.ProcessResult(response);
            }

        }

    }
    /**
     * Forwards every reply, null included, to mListenerSetAnswersFromPush.
     */
    public static class setAnswersFromPushAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerSetAnswersFromPush != null) {
                mListenerSetAnswersFromPush.ProcessResult(response);
            }

        }

    }
    /**
     * Forwards every reply, null included, to mListenerGetQuestionsFromPush.
     */
    public static class getQuestionsFromPushAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

                if (mListenerGetQuestionsFromPush != null) {
                    mListenerGetQuestionsFromPush.ProcessResult(response);
                }

        }

    }
    /**
     * Reports to the listener stored by setmListenerSetSecretQuestions, null included.
     */
    public static class setSecretQuestionsAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);


                if (mListenerSetSecretAnswers != null) {
                    mListenerSetSecretAnswers.ProcessResult(response);
                }

        }

    }
    /**
     * Uses the array variant of the request call, so its result type is JSONArray.
     */
    public static class getSecretQuestionsAsyncTask extends AsyncTask<Object, Void, JSONArray>
    {

        @Override
        protected JSONArray doInBackground(Object... params) {

            return RequestHandler.Send_to_server_ArrayResponse(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONArray response) {
            super.onPostExecute(response);


            if (mListenerGetSecretQuestions != null) {
                mListenerGetSecretQuestions.ProcessResult(response);
            }

        }

    }
    /**
     * Forwards every reply, null included, to mListenerSetCustomeInfo.
     */
    public static class setCustomeInfoAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerSetCustomeInfo!=null)
            {
                mListenerSetCustomeInfo.ProcessResult(response);
            }

        }

    }
    /**
     * Forwards every reply, null included, to mListenerCustomerInfoConfig.
     */
    public static class customerInfoConfigAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerCustomerInfoConfig!=null)
            {
                mListenerCustomerInfoConfig.ProcessResult(response);
            }

        }

    }
    /**
     * Forwards every reply, null included, to mListenerCustomerInfos.
     */
    public static class customerInfosAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerCustomerInfos!=null)
            {
                mListenerCustomerInfos.ProcessResult(response);
            }

        }

    }
    /**
     * Non-static, so it reads the outer context and can call reset(). It applies the device-check
     * reply to stored state before notifying mListenerIsReferencedSmartphone.
     */
    public class VerifyCustomerAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            Integer Code;

            // A null reply reaches the listener as null and changes no stored state.
            if (response == null) {
                if (mListenerIsReferencedSmartphone != null) {
                    mListenerIsReferencedSmartphone.ProcessResult(null);
                }
                return;
            }
            try {
                if (response.has("error")) {
                    Code = response.getJSONObject("error").getInt("code");

                    // Code 5001 wipes stored data only while account_activated is not "true", so
                    // an account already seen as active keeps its data. The wipe marks the device
                    // SMReferencedTypeAccountRemoved and resets user_first_time, user_first_tat
                    // and init.
                    if (Code == 5001) {
                        //L'utilisateur n'est pas actif. On supprime toutes ses donnees
                        if (!Boolean.valueOf(Utils.readSharedSetting(context, "account_activated", "false"))) {
                            Utils.deleteAllData(context);
                            Utils.saveSharedSetting(context, "smartphone_referenced", "SMReferencedTypeAccountRemoved");
                            Utils.saveSharedSetting(context, "user_first_time", "true");
                            Utils.saveSharedSetting(context, "user_first_tat", "false");
                            Utils.saveSharedSetting(context, "init", "true");

                            if (mListenerIsReferencedSmartphone != null) {

                                mListenerIsReferencedSmartphone.ProcessResult(null);
                            }
                        }
                    }
                }

                // Any reply without an error key deletes alea_proof, so the next verify request
                // carries no proof field.
                if (!response.has("error"))
                {
                    Utils.deleteSharedKey(context,"alea_proof");
                }

                if (response.has("referenced")) {

                    // Boolean.valueOf is true only for the text "true" in any letter case: "TRUE"
                    // counts, "yes" does not. Anything else takes the reset branch.
                    Boolean Referenced = Boolean.valueOf(response.getString("referenced"));
                    if (Referenced) {
                        String Status = response.getString("status");

                        Utils.saveSharedSetting(context, "previous_token_push", Utils.readSharedSetting(context, "token_push", ""));
                        // ACTIVE marks the device trusted and the account activated, and CREATING
                        // marks it not activated. Any other status leaves smartphone_referenced as
                        // it was. In all three cases the current push token has already been
                        // copied to previous_token_push.
                        if (Status.equals("ACTIVE")) {
                            Utils.saveSharedSetting(context, "smartphone_referenced", "SMReferencedTypeTrusted");

                            Utils.saveSharedSetting(context, "account_activated", "true");

                        } else if (Status.equals("CREATING")) {
                            Utils.saveSharedSetting(context, "smartphone_referenced", "SMReferencedTypeNotActivated");
                        }
                    } else // smartphone not referenced
                    {
                       // reset() keeps only the push token, groups and request address, and marks
                       // the device SMReferencedTypeNotTrusted.
                       reset();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The listener gets the full reply, error replies included, after stored state has
            // been updated.
            if (mListenerIsReferencedSmartphone != null) {
                mListenerIsReferencedSmartphone.ProcessResult(response);
            }

        }

    }
    /**
     * Does nothing when the reply is null or lacks random, so in those cases
     * mListenerIsReferencedSmartphone is never called.
     */
    public class GetAleaAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (response != null) {
                if (response.has("random")) {
                    int otpcount=0;

                    String model="";
                    String versionRelease="";
                    try {
                        // Model, release and app version fall back to empty strings if reading
                        // them throws, and the verify request is still sent.
                        model = Build.MODEL;
                        versionRelease = String.valueOf(Build.VERSION.RELEASE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String versionName = "";
                    String versionCode = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionName = packageInfo.versionName;
                        versionCode = Integer.toString(packageInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    JSONObject Data = new JSONObject();
                    //get deviceToken fireBase
                    String Token = Utils.readSharedSetting(context, "token_push", "");
                    String previous_Token = Utils.readSharedSetting(context, "previous_token_push", "");
                    try {

                        // otpCount is the value OTPManager.numberOtpStillValid computes from the
                        // stored OTP data.
                        otpcount = OTPManager.numberOtpStillValid(OTPManager.getOTPData(context), context);

                        String Sesame = Utils.readSharedSetting(context, "user_sesame", "");
                        //CAR on crypte une chaine en minuscule
                        String dataToSign = Sesame.toLowerCase();


                        // The signed text is the lower-cased sesame, then random, then the
                        // previous token, then the current token only when token_reNew is "true".
                        // Sesame "AbC", random "r9", previous "t0" and current "t1" with renewal
                        // give "abcr9t0t1". The current token is also sent as newToken, and
                        // token_reNew goes back to "false".
                        dataToSign += response.getString("random");
                        dataToSign += previous_Token;
                        if (Boolean.valueOf(Utils.readSharedSetting(context, "token_reNew", "false")) )
                        {

                            dataToSign+=Token;
                            Data.put("newToken",Token);
                            Utils.saveSharedSetting(context, "token_reNew", "false");

                        }

                        Data.put("function", "AMANSHS3VerifyCutsomerSign");
                        Data.put("requestId", response.getString("requestId"));
                        Data.put("debug", "false");
                        Data.put("model",model);
                        // A proof stored by an earlier token renewal is sent here until a reply
                        // without error deletes it.
                        if (!Utils.readSharedSetting(context, "alea_proof", "").equals("")) {
                            Data.put("proof", Utils.readSharedSetting(context, "alea_proof", ""));
                        }

                        Data.put("version", versionRelease);
                        Data.put("serialId", Utils.readSharedSetting(context, "user_serial", ""));
                        Data.put("otpCount",otpcount);
                        Data.put("appVersion", versionName + " (" + versionCode + ")");

                        // Any exception while building the body is only printed, and the request
                        // is still sent with the fields put so far.
                        Data.put("signature", Base64.encodeToString(Utils.Cypher_Rsa(context, dataToSign), Base64.NO_WRAP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String url = Utils.readSharedSetting(context, "adress_request", "");
                    // VerifyCustomerAsyncTask finishes the device check from this reply.
                    new VerifyCustomerAsyncTask().execute(url, Data, context);
                }
            }

        }

    }
    /**
     * Final step of token renewal: it always sets auth_finish to "true", then forwards the reply,
     * null included, to mListenerRenewToken.
     */
    private class PostConfirmNewTokenAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);


            Utils.saveSharedSetting(context,"auth_finish","true");
            Logger logger = new Logger(context);
            logger.append("#renew", "reponse ConfirmNewToken" );
            // The proof is kept when the confirmation fails or gets no reply, so the next verify
            // request can still present it.
            if (response != null && !response.has("error"))
            {
                //New token has been send to server;
                logger.append("#renew", "no error , delete proof" );
                Utils.deleteSharedKey(context,"alea_proof");
            }

            if (mListenerRenewToken != null) {
                mListenerRenewToken.ProcessResult(response);
            }

        }

    }
    /**
     * Handles the first renewal reply. It saves any new OTPs, updates the smart token through the
     * command library for an enrolled user, then sends the confirmation request.
     */
    private class PostGetNewTokenAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);


            String Token ;
            String Mask ;
            String OldToken ;
            Logger logger = new Logger(context);
            if (response == null) {
                if (mListenerRenewToken != null) {
                    mListenerRenewToken.ProcessResult(null);
                }
                Utils.saveSharedSetting(context, "auth_finish", "true");
                return;
            }
            try {
                // OTPs are handled before the error check, so a reply with both otps and error
                // still replaces them. Both OTP settings are cleared first. A reply with otps but
                // no revocationDate throws JSONException, and renewal ends with null.
                if (response.has("otps"))
                    {
                        Utils.saveSharedSetting(context, "OTP_Data", "");
                        Utils.saveSharedSetting(context, "OTP_Revoc_Date", "");
                        OTPManager.saveRawOTPData(response.getString("otps"),response.getString("revocationDate"),context);
                        logger.append("#renew", "Otp renew");
                        if (mListenerRenewOtp !=null)
                        {
                            mListenerRenewOtp.OnOTPRenew();
                        }
                    }
                if (response.has("error")) {
                    logger.append("#renew", "error onGetNewToken response : "+  response.getString("error"));
                    if (mListenerRenewToken != null) {
                        mListenerRenewToken.ProcessResult(null);
                    }
                    Utils.saveSharedSetting(context,"auth_finish","true");
                    return;
                }
                // token, mask and oldToken are read only when User_Enrolled is stored as "true";
                // otherwise renewal goes straight to the confirmation.
                if (Boolean.valueOf(Utils.readSharedSetting(context, "User_Enrolled", "false")) )
                {
                    Token = response.getString("token");
                    Mask = response.getString("mask");
                    OldToken = response.getString("oldToken");

                    // The proof is stored before the token comparison, so an unchanged token
                    // deletes it again straight away.
                    if (response.has("proof"))
                    {
                        logger.append("#renew", "getNewToken response has proof");
                        Utils.saveSharedSetting(context,"alea_proof",response.getString("proof") );
                    }

                    // Equal tokens mean nothing to update: the proof is dropped, auth_finish is
                    // set to "true", no confirmation is sent and no listener is told. Otherwise
                    // the three hex strings are turned into bytes and passed to
                    // LibCryptoWpd_updateSmartToken on the command field that renewToken() set.
                    if (Token.equals(OldToken))
                    {
                        Utils.saveSharedSetting(context, "auth_finish", "true");
                        Utils.deleteSharedKey(context, "alea_proof");
                        return;
                    }

                    //reNew current token
                    command.Library.LibCryptoWpd_updateSmartToken(Utils.hexStringToByteArray(OldToken), Utils.hexStringToByteArray(Token), Utils.hexStringToByteArray(Mask));
                    logger.append("#renew", "LibCryptoWpd_updateSmartToken");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListenerRenewToken != null) {
                    mListenerRenewToken.ProcessResult(null);
                }
                Utils.saveSharedSetting(context, "auth_finish", "true");
                return;
            }
            final String url = Utils.readSharedSetting(context, "adress_request", "");
            final Calendar calendar = Calendar.getInstance();
            String Timestamp = Long.toString(calendar.getTime().getTime());
            final JSONObject auth = new JSONObject();
            try {
                auth.put("function", "AMANSHS3PushResponse");
                // The confirmation reuses this reply's requestId with a fresh millisecond
                // timestamp.
                auth.put("requestId", response.getString("requestId"));
                auth.put("timestamp", Timestamp);
            }
            catch (JSONException e) {
                e.printStackTrace();

                if (mListenerRenewToken != null) {
                    mListenerRenewToken.ProcessResult(null);
                }

                Utils.saveSharedSetting(context, "auth_finish", "true");
                return;
            }

            new PostConfirmNewTokenAsyncTask().execute(url, auth, context);


        }

    }
    /**
     * A null reply is dropped without calling mListenerBlockAccount; any other reply, error or
     * not, is forwarded.
     */
    private static class PostBlockAccountAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (response != null && mListenerBlockAccount != null) {
                mListenerBlockAccount.ProcessResult(response);

            }

                }






    }
    /**
     * Static, so it takes the body and Context from params, capturing both in doInBackground for
     * use in onPostExecute.
     */
    public static class PostChangeSesameAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {
        Context contextSesame;
        JSONObject DataObjet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            DataObjet= (JSONObject) (params[1]);
            contextSesame=(Context) (params[2]);
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

                  }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // A null reply changes nothing and is not passed on. Any other reply reaches the
            // listener, and the new sesame is stored only when the reply has no error key.
            if (response!=null)
            {
                try {
                    if (!response.has("error")) {

                        String newSesame=DataObjet.getString("sesame");
                        Utils.saveSharedSetting(contextSesame,"user_sesame",newSesame);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (mListenerChangeSesame != null) {
                    mListenerChangeSesame.ProcessResult(response);
                }
            }



        }






    }
    /**
     * Only non-null replies reach mListenerChangePin.
     */
    public static class PostChangePinAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (response!=null && mListenerChangePin != null) {
                mListenerChangePin.ProcessResult(response);
            }



        }






    }
    /**
     * Non-static, so it wipes and rewrites settings through the outer context.
     */
    private class cancelSignupAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            String pushToken;
            String Groups;
            String ReqAdress;
            String WebAdress;

            if( response != null )
            {
                try {
                    // The reply is tagged with command "cancelSignup" before it is passed on, as
                    // PostSignupAsyncTask tags its reply with "signup".
                    response.put("command", "cancelSignup");




                    // These four settings are read before deleteAllData and written back after it.
                    // qualif_choosed and user_first_time become "true". Unlike reset(), this does
                    // not set smartphone_referenced.
                    WebAdress=Utils.readSharedSetting(context,"adress_server","");
                    ReqAdress=Utils.readSharedSetting(context,"adress_request","");
                    Groups = Utils.readSharedSetting(context, "user_Groups", "");
                    pushToken = Utils.readSharedSetting(context, "token_push", "");
                    Utils.deleteAllData(context);
                    Utils.saveSharedSetting(context, "token_push", pushToken);

                    Utils.saveSharedSetting(context, "qualif_choosed", "true" );
                    Utils.saveSharedSetting(context, "user_Groups", Groups);
                    Utils.saveSharedSetting(context, "user_first_time", "true");

                    Utils.saveSharedSetting(context, "user_first_tat", "false");
                    Utils.saveSharedSetting(context, "adress_server", WebAdress);
                    Utils.saveSharedSetting(context, "adress_request", ReqAdress);



                }
                catch (JSONException e) {
                    e.printStackTrace();

                    if (mListenerSignupCancel != null) {
                        mListenerSignupCancel.ProcessResult(null);
                    }
                }

                if (mListenerSignupCancel != null) {
                    mListenerSignupCancel.ProcessResult(response);
                }

            }
        }

    }
    /**
     * Only non-null replies reach mListenerSignupRetry.
     */
    private static class reSendMailAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);


            if( response != null  ) {


                if (mListenerSignupRetry != null) {
                    mListenerSignupRetry.ProcessResult(response);
                }
            }

        }



    }
    /**
     * Holds the Context only weakly, so the running request does not keep it alive.
     */
    private static class PostLoginAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {
        private WeakReference <Context> contextRef = null ;

        public PostLoginAsyncTask(Context context){
            contextRef = new WeakReference <Context>(context);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            Context context = contextRef.get();

            if( response != null ){



                if(mListenerLogin!=null)
                {
                    mListenerLogin.ProcessResult(response);
                }

            }
            else if(mListenerLogin!=null)
            {
                mListenerLogin.ProcessResult(null);
            }
            // The saved-payload check runs after the listener, for null replies too. It runs when
            // Preferences.GetRetryRequest gives true and RequestCallback.isAuthenticateFail does
            // not flag the reply.
            if (Boolean.valueOf(Preferences.GetRetryRequest(context))
                    && ! RequestCallback.isAuthenticateFail(response, context)) {
                RequestCallback.checkSavedPayload(context, null);
            }

        }



    }
    /**
     * Second step of login: builds the AMANSHS3Login request from the static credentials and the
     * random value. A non-null reply without random is dropped without any listener call.
     */
    private static class GetDataAleaAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {
        private WeakReference <Context> contextRef = null ;

        private GetDataAleaAsyncTask(Context context){
            contextRef = new WeakReference <Context>(context);
        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            Context context = contextRef.get();

            if( response != null ){

                if( response.has("random" )  ) {
                    JSONObject Data=new JSONObject();

                    String Token = Utils.readSharedSetting(context, "token_push", "");
                    try{
                        // The signed text is the lower-cased login sesame, then random, then the
                        // current push token: "AbC", "r9" and "t1" give "abcr9t1". Unlike the
                        // device check, no previous token is included.
                        String dataToSign=loginSesame.toLowerCase();

                        dataToSign+=(response.getString("random"));
                        dataToSign+=Token;


                        Data.put("function", "AMANSHS3Login");
                        Data.put("sesame", loginSesame);
                        Data.put("requestId", response.getString("requestId"));
                        Data.put("pin", loginPin);
                        Data.put("signature", Base64.encodeToString(Utils.Cypher_Rsa(context, dataToSign), Base64.NO_WRAP));

                    }  catch (Exception e){
                        e.printStackTrace();
                        if (mListenerLogin != null) {
                            mListenerLogin.ProcessResult(null);
                        }
                        return;
                    }

                    // The credentials are cleared once the body holds them. The current token is
                    // recorded as previous_token_push, which later device checks sign.
                    loginSesame="";
                    loginPin="";
                    Utils.saveSharedSetting(context, "previous_token_push", Token);
                    String url=Utils.readSharedSetting(context,"adress_request","");
                    new PostLoginAsyncTask(context).execute(url, Data, context);




                }

            }
            else if (mListenerLogin != null)
            {
                mListenerLogin.ProcessResult(null);
            }

        }

    }
    /**
     * Final step shared by signup and restore. On success it sets user_first_time to "false" and
     * passes dk, alea and serialIdKey to InstantiateDk for the stored sesame. Only failures are
     * reported, as null, to mListenerSignup.
     */
    private class PostGenerateDkAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (response == null) {
                if (mListenerSignup != null) {
                    mListenerSignup.ProcessResult(null);
                }
                return;
            }
            try {
                if (response.has("error"))
                {
                    // The error message is read but not used. The listener is told null, as for
                    // the other failures of this step.
                    response.getJSONObject("error").getString("message");
                    if (mListenerSignup != null) {
                        mListenerSignup.ProcessResult(null);
                    }
                }
                else
                {
                    String sesame;
                    String Dk;
                    String derivationData;
                    String serialIdKey;

                    Utils.saveSharedSetting(context, "user_first_time", "false");
                    Dk = response.getString("dk");
                    derivationData = response.getString("alea");
                    serialIdKey = response.getString("serialIdKey");
                    sesame = Utils.readSharedSetting(context, "user_sesame", "");
                    try
                    {
                        //instanciation de la librairie de cryptography
                        Command.getInstance(context, sesame).InstantiateDk(Dk, derivationData, serialIdKey);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if (mListenerSignup != null) {
                            mListenerSignup.ProcessResult(null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if ( mListenerSignup != null ){
                    mListenerSignup.ProcessResult(null);
                }
            }

        }

    }
    private class PostSignupAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

           if (response == null) {
                if (mListenerSignup != null) {
                    mListenerSignup.ProcessResult(null);
                }
                return;
           }
           try {
                // The reply is tagged with command "signup" and is the same object the listener
                // later receives.
                response.put("command", "signup");
                if( !response.has("error")) {


                    String SerialId = response.getString("serialId");
                    String Sesame = "";
                    String smartToken = "";
                    Sesame = response.getString("sesame");
                    // A missing token stores an empty smartToken. OTPs are saved only when both
                    // otps and revocationDate are present.
                    if (response.has("token"))
                    {
                        smartToken = response.getString("token");
                    }
                    if (response.has("otps"))
                    {
                        if (response.has("revocationDate")){
                            OTPManager.saveRawOTPData(response.getString("otps"),response.getString("revocationDate"),context);}
                    }


                    Utils.saveSharedSetting(context, "smartToken", smartToken);
                    Utils.saveSharedSetting(context, "user_serial", SerialId);
                    Utils.saveSharedSetting(context, "user_sesame", Sesame);
                    // account_activated set to "false" here means a later code 5001 in the device
                    // check wipes the stored data.
                    Utils.saveSharedSetting(context, "account_activated", "false");

                    final String url = Utils.readSharedSetting(context, "adress_request", "");
                    final JSONObject auth = new JSONObject();
                    try {
                        auth.put("function", "AMANSHS3GenerateDK");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if ( mListenerSignup != null ){
                            mListenerSignup.ProcessResult(null);
                        }
                        return;
                    }
                    // The DK request runs on its own and mListenerSignup gets this reply at once,
                    // so a later DK failure reaches the same listener again as null.
                    new PostGenerateDkAsyncTask().execute(url, auth, context);

                }

               Logger logger = new Logger(context);
               logger.append("#Signup", "Done" );
               if (mListenerSignup != null ){
                    mListenerSignup.ProcessResult(response);
                }

           } catch (JSONException e) {
                e.printStackTrace();
                if ( mListenerSignup != null ){
                    mListenerSignup.ProcessResult(null);
                }
            }




        }

    }
    /**
     * Forwards every reply, null included, to mListenerIsSesameavailable.
     */
    private static class checkSesameAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {

        @Override
        protected void  onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if( response != null  ){


                if ( mListenerIsSesameavailable != null){
                    mListenerIsSesameavailable.ProcessResult(response);
                }

            }
            else if (mListenerIsSesameavailable != null)
            {
                mListenerIsSesameavailable.ProcessResult(response);
            }
        }
    }
    /**
     * On a reply without error, stores serialId and smartToken, marks the device trusted and
     * chains the DK step. That step reports its failures to mListenerSignup, not mListenerRestore.
     */
    private class restoreAsyncTask extends AsyncTask <Object, Void, JSONObject> {

        private WeakReference <Context> contextRef = null ;

        private restoreAsyncTask(Context context){
            contextRef = new WeakReference <Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (response != null && !response.has("error" )) {
                String serialId;
                String smartToken;
                try {
                    // getString throws when serialId or smartToken is missing. The exception is
                    // printed and no DK request starts, but the listener below still gets the
                    // reply.
                    serialId = response.getString("serialId");
                    smartToken = response.getString("smartToken");
                    Utils.saveSharedSetting(contextRef.get(), "smartToken", smartToken);
                    Utils.saveSharedSetting(contextRef.get(), "user_serial", serialId);
                    Utils.saveSharedSetting(contextRef.get(), "smartphone_referenced", "SMReferencedTypeTrusted");

                    final String url = Utils.readSharedSetting(contextRef.get(), "adress_request", "");
                    final JSONObject auth = new JSONObject();
                    try {
                        auth.put("function", "AMANSHS3GenerateDK");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if ( mListenerSignup != null ){
                            mListenerSignup.ProcessResult(null);
                        }
                        return;
                    }
                    new PostGenerateDkAsyncTask().execute(url, auth, contextRef.get());


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // mListenerRestore receives every reply, error replies and null included.
            if (mListenerRestore != null) {
                mListenerRestore.ProcessResult(response);
            }

        }



    }
    /**
     * Forwards every reply, null included, to mListenerSendSecret.
     */
    private static class sendSecretAsyncTask extends AsyncTask <Object, Void, JSONObject>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {


            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerSendSecret != null) {
                mListenerSendSecret.ProcessResult(response);
            }




        }



    }
    /**
     * Forwards every reply, null included, to mListenerRecover.
     */
    private static class recoverAsyncTask extends AsyncTask<Object, Void, JSONObject>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (mListenerRecover != null) {
                mListenerRecover.ProcessResult(response);
            }


        }
    }
    // end Region
    public  interface  OnresultSetNewPinFromPush
    {
        public void  ProcessResult(JSONObject response);
    }
    /**
     * Each callback receives the server reply, or null when building the request failed or no
     * reply came; the tasks above show which operations can deliver null.
     */
    public interface OnresultSetAnswersFromPush {
        public void ProcessResult(JSONObject response);
    }
    public  interface  OnresultGetQuestionsFromPush
    {
        public void ProcessResult(JSONObject response);
    }
    public interface  OnResultRestore
    {
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultSendSecret {
        public void ProcessResult(JSONObject response);
    }

    public interface OnResultRecover {
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultSetSecretAnswers{
        public void ProcessResult(JSONObject response);
    }
    /**
     * Takes a JSONArray because getSecretQuestions() uses the array variant of the request call.
     */
    public interface OnResultGetSecretQuestions{
        public void ProcessResult(JSONArray response);
    }
    public interface OnResultSetCustomeInfo{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultCustomerInfoConfig{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultCustomerInfos{
        public void ProcessResult (JSONObject response);
    }
    /**
     * Called with no data right after PostGetNewTokenAsyncTask saves renewed OTPs, before that
     * reply's error check.
     */
    public interface OnResultOTPRenew{
        public void OnOTPRenew();
    }
    public interface OnResultIsReferencedSmartphone{
        public void ProcessResult (JSONObject response);

    }
    public interface OnResultRenewToken{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultBlockAccount{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultChangeSesame{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultChangePin{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultSignupCancel{
        public void ProcessResult(JSONObject response);

    }
    public interface OnResultSignupRetry{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultSignup{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultLogin{
        public void ProcessResult(JSONObject response);
    }
    public interface OnResultIsSesameavailable{
        public void ProcessResult(JSONObject response);
    }


}
