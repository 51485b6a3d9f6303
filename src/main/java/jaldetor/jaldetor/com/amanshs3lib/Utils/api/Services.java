/*
 * Sends the service requests (list, pair, unpair, authenticate and OAuth authentication) and hands
 * each answer to its own static listener. Each public method builds a JSON body with a function
 * field and starts a one-shot AsyncTask. The task posts through RequestHandler.Send_to_server and,
 * in onPostExecute, calls the matching listener if one is set. OAuthenticate is the one request
 * that posts to the base server address plus an OAuth path; the others use the stored request
 * address. The list answer is also cached in preferences under ListServices.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestJs;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * One shared instance is normally reached through getInstance, and each result type has its own
 * listener slot.
 */
public class Services {
// Service listing, pairing, unpairing and authentication requests; results are returned through ProcessResult listeners

    private Context context;
    /**
     * These slots are static: setting one replaces the previous listener, and an unset slot means
     * the answer is dropped.
     */
    private static Services.OnResultList mListenerList;
    private static Services.OnResultPair mListenerPair;
    private static Services.OnResultUnpair mListenerUnpair;
    private static Services.OnResultAuthenticate mListenerAuthenticate;
    private static Services.OnResultOAuthenticate mListenerOAuthenticate;
    private static Services instance = null;

    /**
     * Only the first call creates the object, and later calls ignore their context.
     */
    public static Services getInstance(Context context) {
        if (instance == null) {
            Log.d("Static", "instanciation Enrolment");
            instance = new Services(context);
        }
        return instance;
    }


    public Services(Context _context) {
        context = _context;
    }
    /*
    Results are returned via an interface, ex: Services.setmListenerList(new Services.OnResultList() {
            @Override
            public void ProcessResult(JSONObject result) {
            handle the result
            }
        });
    method usage : setmListenerList, setmListenerPair, setmListenerUnpair, setmListenerAuthenticate, setmListenerOAuthenticate;
    */

    public static void setmListenerList(Services.OnResultList eventListener) {
        mListenerList = eventListener;
    }

    public static void setmListenerPair(Services.OnResultPair eventListener) {
        mListenerPair = eventListener;
    }

    public static void setmListenerUnpair(Services.OnResultUnpair eventListener) {
        mListenerUnpair = eventListener;
    }

    public static void setmListenerAuthenticate(Services.OnResultAuthenticate eventListener) {
        mListenerAuthenticate = eventListener;
    }

    public static void setmListenerOAuthenticate(OnResultOAuthenticate eventListener) {
        mListenerOAuthenticate = eventListener;
    }

    public void list() {
        String url = Utils.readSharedSetting(context, "adress_request", "");
        JSONObject Data = new JSONObject();
        JSONObject group = new JSONObject();
        JSONArray Groups = new JSONArray();
        try {
            Data.put("function", "AMANSHS3ListServices");
            String serialId = Utils.readSharedSetting(context, "user_serial", "");
            // The serial is added only when one is stored, so a device without a serial sends the
            // request without it.
            if (!serialId.equals("")) {
                Data.put("serialId", serialId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListenerList != null) {
                // Only this failure path reports null to the list listener; failures later in the
                // method do not.
                mListenerList.ProcessResult(null);
            }
            return;
        }
        try {
            // When no user_sesame is stored, one group is added, named from user_Groups or from a
            // fixed default when that is empty. Then the request is sent and the method returns.
            // The return stops the final line from sending the request a second time.
            if (Utils.readSharedSetting(context, "user_sesame", "").equals("")) {
                if (Utils.readSharedSetting(context, "user_Groups", "").equals("")) {
                    group.put("name", "France");
                } else {
                    group.put("name", Utils.readSharedSetting(context, "user_Groups", ""));
                }
                Groups.put(group);
                Data.put("groups", Groups);
                new PostFDSListAsyncTask().execute(url, Data, context);
                return;
            }
        } catch (Exception e) {
            // If the group step fails, control falls through to the final send, with whatever
            // fields were already put.
            RequestJs.CaseException("listServices");
        }
        new PostFDSListAsyncTask().execute(url, Data, context);
    }

    public void pair(String idSPS, String DataSPSP) {
        Calendar calendar = Calendar.getInstance();
        // This is milliseconds since the epoch, as a decimal string; 2 seconds after the epoch
        // gives "2000".
        String Timestamp = Long.toString(calendar.getTime().getTime());
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3Pairing");
            Data.put("idSPS", idSPS);
            Data.put("dataSPSP", DataSPSP);
            Data.put("timestamp", Timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If putting a field failed above, the request is still sent with a partial body.
        new PostPairAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }

    public void unpair(String idSPS) {
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3Unpair");
            Data.put("idSPS", idSPS);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike pair and authenticate, a failed build here returns without sending anything.
            return;
        }
        new PostUnpairAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }

    public void authenticate(String idSPS, String action) {
        Calendar calendar = Calendar.getInstance();
        String Timestamp = Long.toString(calendar.getTime().getTime());

        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3Authenticate");
            Data.put("idSPS", idSPS);
            Data.put("timestamp", Timestamp);
            Data.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PostAuthenticateAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }

    public void OAuthenticate(String scope, String response_type, String client_id, String redirect_uri, String prompt, Integer max_age, String state, String nonce) {
        // This path is appended to the base address from setUrl, not to the language-specific
        // request address.
        String url = Utils.readSharedSetting(context, "adress_server", "") + "/api/1.0/app/customers/oauth2/auth";
        JSONObject Data = new JSONObject();
        try {
            Data.put("scope", scope);
            Data.put("client_id", client_id);
            Data.put("response_type", response_type);
            Data.put("redirect_uri", redirect_uri);
            Data.put("function", "AMANSHS3OAuthenticate");
            // Each optional field is added only when it is non-null, so leaving one out omits the
            // key instead of sending null.
            if (prompt != null) Data.put("prompt", prompt);
            if (max_age != null) Data.put("max_age", max_age);
            if (state != null) Data.put("state", state);
            if (nonce != null) Data.put("nonce", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PostOAuthenticateAsyncTask().execute(url, Data, context);
    }


    /* Post the service list request through an async task */
    private class PostFDSListAsyncTask extends AsyncTask<Object, Void, JSONObject> {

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

            try {
                // The answer is cached before the listener runs. A null answer throws on toString
                // and is caught below, so in that case the listener is never called.
                Utils.saveSharedSetting(context, "ListServices", response.toString());
                if (mListenerList != null) {
                    mListenerList.ProcessResult(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* Asyncronous Task to ask for the pair */
    public static class PostPairAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        //call interface method on the main thread with the JSONResult
        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (mListenerPair != null) {
                mListenerPair.ProcessResult(response);
            }
        }
    }

    /* Asyncronous Task to ask for the unpair*/
    public static class PostUnpairAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (mListenerUnpair != null) {
                mListenerUnpair.ProcessResult(response);
            }
        }
    }

    /* Asyncronous Task to ask for the authenticate*/
    public static class PostAuthenticateAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (mListenerAuthenticate != null) {
                mListenerAuthenticate.ProcessResult(response);
            }
        }

    }

    /* Asyncronous Task to ask for the OAuth authenticate*/
    public static class PostOAuthenticateAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (mListenerOAuthenticate != null) {
                mListenerOAuthenticate.ProcessResult(response);
            }
        }

    }


    public interface OnResultOAuthenticate {
        void ProcessResult(JSONObject result);
    }

    public interface OnResultAuthenticate {
        void ProcessResult(JSONObject result);
    }

    public interface OnResultPair {
        void ProcessResult(JSONObject result);
    }

    public interface OnResultUnpair {
        void ProcessResult(JSONObject result);
    }

    public interface OnResultList {
        void ProcessResult(JSONObject result);
    }

}
