/*
 * Sends a change to a notification setting to the server and, on success, mirrors it locally.
 * changeNotification builds the request, and the static task posts it to the stored request
 * address. When the answer has no "error" key, the task saves the returned enabled flag under the
 * returned type as a preference key. Every outcome ends by passing the raw answer to the single
 * static listener.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class Parameters {

    private Context context;

    private static Parameters instance = null;

    /**
     * Only the first call creates the object, and later calls ignore their context.
     */
    public static Parameters getInstance(Context context) {
        if (instance == null) {
            Log.d("Static", "instanciation Enrolment");
            instance = new Parameters(context);
        }
        return instance;
    }

    public Parameters(Context _context) {
        context = _context;
    }

    /**
     * This is static, so the last listener set receives every answer.
     */
    private static Parameters.OnResultChangeNotification mListenerChangeNotification;

    /* Interface in order to return value via callback */
    public static void setmListenerChangeNotification(Parameters.OnResultChangeNotification eventListener) {
        mListenerChangeNotification = eventListener;
    }

    /* Change the notification setting of a specific type */

    public void changeNotification(String type, String enabled) {

        JSONObject json = new JSONObject();
        try {
            json.put("function", "AMANSHS3NotificationSettings");
            json.put("type", type);
            // The text becomes a boolean: "true" in any case gives true, and anything else,
            // including null, gives false.
            json.put("enabled", Boolean.valueOf(enabled));
        } catch (Exception e) {
            RequestJs.CaseException("settingsNotificationChanged");
        }
        // The body is sent even if building it failed above, in which case it may hold only some
        // of its fields.
        new Parameters.SendNotificationSettingsAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), json, context);
    }


    /* Post the notification Setting Asyncronous */
    public static class SendNotificationSettingsAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // The context comes from the third parameter, because this static class has no outer
            // instance.
            context = (Context) params[2];
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);

        }

        //return the JSON response on main Thread
        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                if (!response.has("error")) {
                    // The preference key is the server's "type" value, not the one sent. For
                    // example, an answer of type "promo" and enabled true stores "true" under
                    // "promo".
                    Utils.saveSharedSetting(context, response.getString("type"), String.valueOf(response.getBoolean("enabled")));
                    if (mListenerChangeNotification != null) {
                        mListenerChangeNotification.ProcessResult(response);
                    }
                } else {
                    if (mListenerChangeNotification != null) {
                        mListenerChangeNotification.ProcessResult(response);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListenerChangeNotification != null) {
                    // A missing "type" or "enabled" field ends here, so nothing is saved, but the
                    // listener still gets the answer.
                    mListenerChangeNotification.ProcessResult(response);
                }
            }
        }
    }
    /* Call Back  Notification setting to main Thread*/
    public interface OnResultChangeNotification {
        void ProcessResult(JSONObject response);
    }

}
