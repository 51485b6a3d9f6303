/*
 * Sends JSON requests to a server address stored in shared settings as "adress_request", runs each
 * one off the main thread in an AsyncTask, and reports the reply through static listener
 * interfaces. Listing online acceptors caches the returned array under "ListOA", and selecting one
 * looks its id up in that cache to remember the entry and store its url under "url_OA". So
 * listOnlineAcceptors must have completed before selectOnlineAcceptor can find anything. A
 * successful auth push keeps dataAuth and tokenOA on this object for the getters. Listeners are
 * static, so a later setter replaces the earlier listener for every instance.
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
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class Ansd {

    /**
     * Created lazily by getInstance with the context of the first call. Contexts passed on later
     * calls are ignored.
     */
    private static Ansd instance = null;

    private Context context;

    private String mSaveTokenOa = "";
    private JSONObject mSaveDataAuth = null;
    private JSONObject mSelectedOnlineAcceptor = null;

    /**
     * A null listener means no callback. Every task and failure path checks for null before
     * calling one.
     */
    private static OnResultListOnlineAcceptors mListenerListOnlineAcceptors;
    private static OnResultSelectOnlineAcceptor mListenerSelectOnlineAcceptor;
    private static OnResultPushAuth mListenerPushAuth;
    private static OnResultPushAskUserServiceRespond mListenerPushAskUserServiceRespond;

    public static void setmListenerListOnlineAcceptors(OnResultListOnlineAcceptors eventListener) {
        mListenerListOnlineAcceptors = eventListener;
    }

    public static void setmListenerSelectOnlineAcceptor(OnResultSelectOnlineAcceptor eventListener) {
        mListenerSelectOnlineAcceptor = eventListener;
    }

    public static void setmListenerPushAskUserServiceRespond(OnResultPushAskUserServiceRespond eventListener) {
        mListenerPushAskUserServiceRespond = eventListener;
    }

    public static void setmListenerPushAuth(OnResultPushAuth eventListener) {
        mListenerPushAuth = eventListener;
    }

    public static Ansd getInstance(Context context){

        if (instance == null) {
            Log.d("Static","instanciation Enrolment");
            instance = new Ansd(context);
        }

        return instance;
    }

    /**
     * The constructor is public, so an object built here is separate from the shared instance.
     * Token, auth data and selection stored by its tasks stay on that object only.
     */
    public Ansd(Context _context)
    {
        context=_context;
    }

    public String getTokenOa() {
        return mSaveTokenOa;
    }

    public JSONObject getDataAuth() {
        return mSaveDataAuth;
    }

    public JSONObject getSelectedOnlineAcceptor() {
        return mSelectedOnlineAcceptor;
    }

    private void setSaveTokenOa(String mSaveTokenOa) {
        this.mSaveTokenOa = mSaveTokenOa;
    }

    private void setSaveDataAuth(JSONObject mSaveDataAuth) {
        this.mSaveDataAuth = mSaveDataAuth;
    }

    public void setmSelectedOnlineAcceptor(JSONObject mSelectedOnlineAcceptor) {
        this.mSelectedOnlineAcceptor = mSelectedOnlineAcceptor;
    }

    /**
     * The reply is parsed as a JSON array by PostOAListAsyncTask. If building the payload throws,
     * no request is sent and no listener is called.
     */
    public void listOnlineAcceptors()
    {
        String url = Utils.readSharedSetting(context,"adress_request","");
        JSONObject Data= new JSONObject();
        try {
            Data.put("function",  "APPHS3ListOnlineAcceptors");
            Data.put("offset", "0");
        }catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }
        new PostOAListAsyncTask().execute(url, Data, context);
    }
    /**
     * With no stored serial, the listener receives null at once and nothing is sent.
     */
    public void selectOnlineAcceptor(String id)
    {
        String url = Utils.readSharedSetting(context,"adress_request","");
        String serialId = Utils.readSharedSetting(context,"user_serial","");
        if(serialId.equals("")){
            Log.d("api","No serialId for user, abording...");

            if(mListenerSelectOnlineAcceptor != null){
                mListenerSelectOnlineAcceptor.ProcessResult(null);
            }
            return;
        }

        JSONObject Data= new JSONObject();
        try {
            Data.put("function",  "APPHS3SelectOnlineAcceptor");
            Data.put("idOA",id);
            // The cached entry is selected and its url saved before the request is sent. The
            // selection therefore changes even if the request later fails.
            getIdOA(id);
            Data.put("serialId", serialId);
        }catch (Exception e)
        {
            // Any failure while building the payload returns without notifying the listener.
            return;
        }
        new PostOADetailsAsyncTask().execute(url, Data, context);
    }

    /**
     * Scans the cached "ListOA" JSON for entries whose idOA equals id. If several match, the last
     * one stays selected. If the cache text is empty or not JSON, the constructor throws
     * JSONException, which is caught, so the selection and "url_OA" keep their earlier values. An
     * entry without idOA also throws and ends the scan.
     */
    public String getIdOA(String id)
    {
        String idOA="";
        String Jsonstr=Utils.readSharedSetting(context,"ListOA","");
        try {
            if (Jsonstr!=null){
                JSONObject Jsonobject=new JSONObject(Jsonstr);
                JSONArray acceptors=Jsonobject.getJSONArray("listOA");
                for(int i=0;i<acceptors.length();i++){
                    Jsonobject=acceptors.getJSONObject(i);
                    if(Jsonobject.getString("idOA").equals(id)){
                        this.setmSelectedOnlineAcceptor(Jsonobject);
                        Utils.saveSharedSetting(context,"url_OA",Jsonobject.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return idOA;

    }

    public void pushAskUserServiceRespond(String idSPS,String requestId,Boolean userAgreed)
    {
        String url = Utils.readSharedSetting(context,"adress_request","");
        Calendar calendar = Calendar.getInstance();
        // Milliseconds since the epoch, written as a decimal string.
        String Timestamp=Long.toString(calendar.getTime().getTime());
        JSONObject Data= new JSONObject();
        try {
            Data.put("function",  "AMANSHS3PushResponse");
            Data.put("requestId",requestId);
            Data.put("timestamp",Timestamp);
            // idSPS is sent only when the user agreed.
            if (userAgreed)
                Data.put("idSPS",idSPS);
            Data.put("userAgreed",userAgreed);
        }catch (Exception e)
        {
            if(mListenerPushAskUserServiceRespond != null){
                mListenerPushAskUserServiceRespond.ProcessResult(null);
            }
        }
        new PostOAPaymentAsyncTask().execute(url, Data, context);
    }

    /**
     * Builds a push response carrying the pins, push token and initiating entity. The reply is
     * handled by PostPushResultANSDAsyncTask, which stores the auth data on success.
     */
    public void pushAuth(String requestId, String pins,String pushToken,String initiatingEntity,Boolean userAgreed)
    {
        String url = Utils.readSharedSetting(context,"adress_request","");

        Calendar calendar = Calendar.getInstance();
        String Timestamp=Long.toString(calendar.getTime().getTime());

        JSONObject pushAuth = new JSONObject();
        try {
            pushAuth.put("function",  "AMANSHS3PushResponse");
            pushAuth.put("pushToken",pushToken);
            pushAuth.put("requestId",requestId);
            if(userAgreed) {
                pushAuth.put("userAgreed",true);
            } else {
                pushAuth.put("userAgreed",userAgreed);
            }
            pushAuth.put("timestamp",Timestamp);
            pushAuth.put("pins",pins);
            pushAuth.put("initiatingEntity",initiatingEntity);
        } catch (JSONException e) {
            e.printStackTrace();

            if(mListenerPushAuth != null){
                mListenerPushAuth.ProcessResult(null);
            }

            return;
        }

        new PostPushResultANSDAsyncTask().execute(url, pushAuth, context);
    }

    /**
     * A non-static inner class, so onPostExecute can store the token and auth data on the owning
     * Ansd. That method runs on the main thread after the request returns.
     */
    private class PostPushResultANSDAsyncTask extends AsyncTask<Object,Void,JSONObject>{

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                // A null response makes has() throw NullPointerException. The outer catch turns
                // that into a null result for the listener. A reply with an "error" key is passed
                // on unchanged, and nothing is stored.
                if(response.has("error")) {
                    if(mListenerPushAuth != null){
                        mListenerPushAuth.ProcessResult(response);
                    }
                } else {

                    // if no error then keep the auth data and the OA token
                    try
                    {
                        // Both values are stored before the listener runs, so it can read them
                        // back. If either is missing the listener gets null; if only tokenOA is
                        // missing, dataAuth has already been replaced.
                        setSaveDataAuth(response.getJSONObject("dataAuth"));
                        setSaveTokenOa(response.getString("tokenOA"));
                        if(mListenerPushAuth != null){
                            mListenerPushAuth.ProcessResult(response);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mListenerPushAuth != null){
                            mListenerPushAuth.ProcessResult(null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(mListenerPushAuth != null){
                    mListenerPushAuth.ProcessResult(null);
                }
            }
        }

    }

    /**
     * Forwards the reply unchanged, including null, to the service-respond listener.
     */
    private class PostOAPaymentAsyncTask extends AsyncTask<Object,Void,JSONObject>{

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
            if(Ansd.mListenerPushAskUserServiceRespond != null){
                mListenerPushAskUserServiceRespond.ProcessResult(response);
            }


        }

    }

    /**
     * Static nested class, so it uses only the static listeners and none of the instance state.
     */
    private static class PostOADetailsAsyncTask extends AsyncTask<Object,Void,JSONObject>{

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
                // The catch below can only be reached by an exception thrown inside the listener
                // itself.
                if(mListenerSelectOnlineAcceptor != null){
                    mListenerSelectOnlineAcceptor.ProcessResult(response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(mListenerSelectOnlineAcceptor != null){
                    mListenerSelectOnlineAcceptor.ProcessResult(null);
                }
            }
        }

    }

    /**
     * Inner class, so it can use the owning object's context to write the cache.
     */
    private class PostOAListAsyncTask extends AsyncTask<Object,Void,JSONArray>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONArray doInBackground(Object... params) {

            return RequestHandler.Send_to_server_ArrayResponse(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            super.onPostExecute(response);

            // Wraps the array as {"listOA": [...]}, the shape getIdOA reads back. With a null
            // response, put removes the key, so "{}" is cached and the listener receives null.
            JSONObject toSend = new JSONObject();
            try {
                toSend.put("listOA", response);
                Utils.saveSharedSetting(context,"ListOA",toSend.toString());
                if(mListenerListOnlineAcceptors != null){
                    mListenerListOnlineAcceptors.ProcessResult(response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(mListenerListOnlineAcceptors != null){
                    mListenerListOnlineAcceptors.ProcessResult(null);
                }
            }


        }

    }

    /**
     * Receives the acceptor array, or null when caching the list failed.
     */
    public interface OnResultListOnlineAcceptors {
        void ProcessResult(JSONArray response);
    }


    public interface OnResultSelectOnlineAcceptor {
        void ProcessResult(JSONObject response);
    }

    public interface OnResultPushAskUserServiceRespond {
        void ProcessResult(JSONObject response);
    }
    public interface OnResultPushAuth {
        void ProcessResult(JSONObject response);
    }

}
