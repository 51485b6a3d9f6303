/*
 * Holds the base server address and language, and creates the shared instances of the other API
 * classes from them. It keeps device-wide settings in shared preferences through Utils: the push
 * token, demo flag, communication method and UUIDs. Each request method builds a JSON body with a
 * function field and posts it on an AsyncTask through RequestHandler.Send_to_server to the address
 * that setUrl saved. The constructor calls setUrl first, so that address exists before any
 * request. The environment answer is rewritten into four UUID settings, and service start and stop
 * go out through one static listener.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class MatchOnWad {

    /**
     * These are set once in the constructor, each to the shared instance of its class, so every
     * MatchOnWad sees the same sub-objects.
     */
    public Otps otps;
    public Enrolment enrolment;
    public Parameters parameters;
    public Services services;
    public Transactions transactions;
    public Ansd ansd;
    public Account account;
    public LogManager logManager;

    private Context context;


    /**
     * This is static, so one listener serves every instance; setting a new one replaces the old
     * one, and while it is null, start and stop do nothing.
     */
    private static StateServiceListener mListenerServices;

    /**
     * A method to pass the instance of the current class outside
     **/
    public static void setStateServiceListener(StateServiceListener eventListener) {
        //Attach listener on the object that calls this method
        mListenerServices = eventListener;
    }

    private static MatchOnWad instance = null;

    /**
     * Only the first call builds the object. Later calls return that same instance and ignore
     * their context, address and language, so a new base URL has to go through setUrl.
     */
    public static MatchOnWad getInstance(Context context, String ReqAdress, String Lang) {
        if (instance == null) {
            Log.d("Static", "instanciation Enrolment");
            instance = new MatchOnWad(context, ReqAdress, Lang);
        }
        return instance;
    }

    /**
     * The context must be assigned before setUrl, because setUrl writes preferences through it.
     * The request address is saved before the sub-objects are created, so they can read it later.
     */
    public MatchOnWad(Context _context, String ReqUrl, String lang) {
        context = _context;
		/*
		Initialize all interface calls
		 */
        this.setUrl(ReqUrl, lang);
        enrolment = Enrolment.getInstance(_context, lang);
        parameters = Parameters.getInstance(_context);
        services = Services.getInstance(_context);
        transactions = Transactions.getInstance(_context);
        otps = Otps.getInstance(_context);
        ansd = Ansd.getInstance(_context);
        account = Account.getInstance(_context);
        logManager = LogManager.getInstance(_context);
    }


    /**
     * The base is stored as given, and the request address is derived from it. For example, base
     * "B" with language "en" gives "B/en/v1/smartphone/sendCommand". Services.OAuthenticate reads
     * only the base, and the other requests read the derived address.
     */
    public void setUrl(String Url, String lge) {
        Utils.saveSharedSetting(context, "adress_server", Url);
        Utils.saveSharedSetting(context, "adress_request", Url + "/" + lge + "/v1/smartphone/sendCommand");
    }

    public String getUrlRequest() {
        // This returns an empty string until setUrl has run at least once on this device.
        return Utils.readSharedSetting(context, "adress_request", "");
    }

    /*
        Reset all object in shared preferences
         */
    public void reset() {
        // The wipe has to come first, because it would also erase the two defaults written after
        // it.
        Utils.deleteAllData(context);
        Utils.saveSharedSetting(context, "smartphone_referenced", "SMReferencedTypeNotTrusted");
        Utils.saveSharedSetting(context, "user_first_tat", "false");
    }

    /*
        This part is only used for beta testers.
    */
    public void getUrlForBeta(String Token) {
        String Url = "https://alias.beta.example";
        JSONObject auth = new JSONObject();
        Url = Url + "/" + Token;
        // The token is appended to the fixed beta address as a path segment, and the body is an
        // empty JSON object. The answer is handled in PostGetTokenAdressAsyncTask.
        new PostGetTokenAdressAsyncTask().execute(Url, auth, context);
    }

    public void setDemo(Boolean value) {
        Utils.saveSharedSetting(context, "demo", String.valueOf(value));
    }

    public void SetCommunicationMethod(String Method) {
        Utils.saveSharedSetting(context, "ble_communication", Method);
    }

    public String getCommunicationMethod() {
        // If no method was ever stored, this returns "central".
        return Utils.readSharedSetting(context, "ble_communication", "central");
    }

    /*
    Permet de retourner le device token
    Params aucun
    Retourne le devicetoken
    */
    public String getDeviceToken() {
        return Utils.readSharedSetting(context, "token_push", "");
    }

    public Boolean isServiceEnabled() {
        // This is true when the setting was never written. Boolean.valueOf gives true only for
        // "true", ignoring case, so any other stored text reads as false.
        return Boolean.valueOf(Utils.readSharedSetting(context, "Bluetooth_Enable", "true"));
    }


    public void handleDeviceTokenUpdate(String Token) {
        // For example, with "A" stored and "B" passed in, token_reNew becomes "true",
        // previous_token_push becomes "A", and token_push becomes "B". Passing "A" again only sets
        // token_reNew to "false".
        if (Utils.readSharedSetting(context, "token_push", "").equals(Token)) {
            Utils.saveSharedSetting(context, "token_reNew", "false");
        } else {
            Utils.saveSharedSetting(context, "token_reNew", "true");
            // The old token must be copied before the next line overwrites it.
            Utils.saveSharedSetting(context, "previous_token_push", Utils.readSharedSetting(context, "token_push", ""));
            Utils.saveSharedSetting(context, "token_push", Token);
            if (account != null) {
                account.isReferencedSmartphone();
            }
        }
    }



    public void updateSmartphoneConfig() {
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3GetEnvironment");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If putting the function field fails, the error is only printed and the request is still
        // sent. The answer is turned into UUID settings by getUUIDFromServerAsyncTask.
        new getUUIDFromServerAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }

    public void sendPushResponse(String requestId, String pins, String pushToken, String initiatingEntity, Boolean userAgreed){

        Calendar calendar = Calendar.getInstance();
        // This is milliseconds since the epoch, as a decimal string; 1.5 seconds after the epoch
        // gives "1500".
        String Timestamp = Long.toString(calendar.getTime().getTime());

        JSONObject pushAuth = new JSONObject();
        try {
            pushAuth.put("function", "AMANSHS3PushResponse");
            pushAuth.put("pushToken", pushToken);
            pushAuth.put("requestId", requestId);
            if (userAgreed) {
                pushAuth.put("userAgreed", true);
            } else {
                pushAuth.put("userAgreed", userAgreed);
            }
            pushAuth.put("timestamp", Timestamp);
            pushAuth.put("pins", pins);
            pushAuth.put("initiatingEntity",initiatingEntity);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The server answer is not passed to any listener.
        new PostPushResultAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), pushAuth, context);
    }

    public interface StateServiceListener {
        public void OnServiceStateChanged(Boolean State);
    }


    /**
     * Both start and stop only notify the static listener, with true or false; no other state
     * changes here.
     */
    public void StartTansactionService() {
        if (mListenerServices != null) {
            Log.d("services", "interfacecalled");
            mListenerServices.OnServiceStateChanged(true);
        }
    }

    public void StopTransactionService() {
        // call the interface method here
        if (mListenerServices != null) {
            Log.d("services", "interfacecalled");
            mListenerServices.OnServiceStateChanged(false);
        }
    }

    private class PostPushResultAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
        }
    }
    public static class getUUIDFromServerAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        Context contextUUID;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // The context is read from the third parameter, because this static nested class has
            // no outer instance. AsyncTask makes this field visible to onPostExecute.
            contextUUID = (Context) params[2];
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            Log.d("uuid", String.valueOf(response));
            // Without an answer or without serviceUUID nothing is saved and the previous UUIDs
            // stay. If only beaconUUID is missing, the service UUIDs are still saved and
            // BEACON_UUID is saved as an empty string.
            if (response != null && response.has("serviceUUID")) {
                String service_uuid = "";
                String beacon_uuid = "";
                try {
                    service_uuid = response.getString("serviceUUID");
                    beacon_uuid = response.getString("beaconUUID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CutAndSaveUUID(service_uuid, beacon_uuid, contextUUID);
            }
        }
    }

    /**
     * The first line swaps "54440000" for "54447376" in the service string. The other two lines
     * swap that result's "54447376" for "54447772" and for "54447264". For example, "X54440000Y"
     * gives service "X54447376Y", write "X54447772Y" and notify "X54447264Y". Text without
     * "54440000" is saved unchanged as the service UUID.
     */
    private static void CutAndSaveUUID(String service, String beacon, Context context) {
        String service_uuid = "";
        String write_uuid = "";
        String notify_char = "";
        try {
            service_uuid = service.replace("54440000", "54447376");
            write_uuid = service_uuid.replace("54447376", "54447772");
            notify_char = service_uuid.replace("54447376", "54447264");
        } catch (Exception e) {
            // Any exception here returns before saving, so all four stored values stay as they
            // were.
            return;
        }
        // The beacon value is stored as received, with no replacement.
        Utils.saveSharedSetting(context, "PHONE_SERVICE_UUID", service_uuid);
        Utils.saveSharedSetting(context, "NOTIFY_CHAR_UUID", notify_char);
        Utils.saveSharedSetting(context, "WRITE_CHAR_UUID", write_uuid);
        Utils.saveSharedSetting(context, "BEACON_UUID", beacon);
    }

    private class PostGetTokenAdressAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                Log.d("Token", String.valueOf(response));
                // Demo mode is only switched on here, when the answer has both "url" and "offline"
                // and offline reads as "true". An offline value of false leaves the demo setting
                // as it is.
                if (response != null && response.has("url") && response.has("offline")) {
                    if (Boolean.valueOf(response.getString("offline"))) {
                        Utils.saveSharedSetting(context, "demo", "true");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
