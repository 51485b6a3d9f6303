/*
 * Builds JSON requests that ask a server for a list of transactions or for one transaction, sends
 * each request on a background AsyncTask, and delivers the JSON reply on the UI thread. A caller
 * registers listeners with the static setters, gets the shared instance, then calls list or get.
 * List replies go to the OnResultList listener and get replies go to the OnResultGet listener. The
 * listeners are static, so every caller shares them and each set replaces the last one.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class Transactions {

    private Context context;

    private static Transactions instance = null;

    private static OnResultList mListenerList;

    public interface OnResultList {
        void ProcessResult(JSONObject out);
    }

    private static OnResultGet mListenerGet;
    public interface OnResultGet {
        void ProcessResult(JSONObject out);
    }

    public static void setmListenerList(OnResultList eventListener)
    {
        mListenerList = eventListener;
    }
    public static void setmListenerGet(OnResultGet eventListener)
    {
        mListenerGet = eventListener;
    }



    /**
     * Creates the shared instance lazily; the context from the first call is kept, and contexts
     * passed in later calls are ignored.
     */
    public static Transactions getInstance(Context context) {
        if (instance == null) {
            Log.d("Static", "instanciation Enrolment");
            instance = new Transactions(context);
        }
        return instance;
    }

    public Transactions(Context _context) {
        context = _context;
    }

    /**
     * Sends offset as a JSON number; the String overload below sends it as a JSON string, with the
     * same function name and fields. The server address is read from the saved setting
     * adress_request on every call.
     */
    public void list(Integer offset,Boolean beforeOffset)
    {
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3GetTransactions");
            Data.put("offset", offset);
            Data.put("beforeOffset", beforeOffset);
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, nothing is sent and no listener is called.
            return;
        }

        new PostGetTransactionsAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }

    public void list(String offset,Boolean beforeOffset)
    {
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3GetTransactions");
            Data.put("offset", offset);
            Data.put("beforeOffset", beforeOffset);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new PostGetTransactionsAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }

    public void get( String Id)
    {
        JSONObject Data = new JSONObject();
        try {
            Data.put("function", "AMANSHS3GetTransaction");
            Data.put("id", Id);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new PostGetTransactionAsyncTask().execute(Utils.readSharedSetting(context, "adress_request", ""), Data, context);
    }


    public static class PostGetTransactionAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {

            // The params must be, in order, the server address, the JSON body and the context, as
            // list and get pass them; the returned JSONObject is handed to onPostExecute.
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject out) {
            super.onPostExecute(out);

            if ( mListenerGet != null) {

                mListenerGet.ProcessResult(out);

            }

        }
    }

    public static class PostGetTransactionsAsyncTask extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... params) {

            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject out) {
            super.onPostExecute(out);

            // Runs on the UI thread; if no list listener is set, the reply is dropped.
            if ( mListenerList != null) {

                mListenerList.ProcessResult(out);

            }

        }
    }

}
