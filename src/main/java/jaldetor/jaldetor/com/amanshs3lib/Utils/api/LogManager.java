/*
 * Appends local log entries through Logger. It also posts account log text, together with the
 * stored sesame, to an endpoint built from the stored serial, and hands the reply to one static
 * listener. A single shared instance keeps the context from the first getInstance call.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class LogManager {

    private Context context;

    private static LogManager instance = null;

    /**
     * Static, so one registration serves every instance. A later setter replaces the earlier
     * listener.
     */
    private static OnResultSendLogsForAccounts mListenerSendLogsForAccounts;

    public static void setmListenerSendLogsForAccounts(OnResultSendLogsForAccounts eventListener) {
        mListenerSendLogsForAccounts = eventListener;
    }

    public static LogManager getInstance(Context context){

        if (instance == null) {
            Log.d("Static","instanciation Enrolment");
            instance = new LogManager(context);
        }

        return instance;
    }

    public LogManager(Context _context){
        this.context = _context;
    }

    public void addLog(String value, String Data)
    {
        // A new Logger is built on every call, with the stored context.
        Logger logger=new Logger(context);
        logger.append(value, Data);
    }

    public void sendLogsForAccounts(String text)
    {
        // The serial is read at call time, so a serial saved later takes effect on the next send.
        String AdressLog="https://logs.example/logs/smartphone/"+Utils.readSharedSetting(context,"user_serial","")+"/create";
        JSONObject json = new JSONObject();
        try {
            json.put("text", text);
            json.put("sesame", Utils.readSharedSetting(context, "user_sesame", ""));
        }catch (Exception e)
        {
            // If building the JSON fails, the method returns without sending and without calling
            // the listener.
            return;
        }
        new SendLogAsyncTask().execute(AdressLog, json, context);
    }

    private static class SendLogAsyncTask extends AsyncTask<Object,Void,JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // Uses Send_to_Package_server rather than Send_to_server. The reply, or null, is
            // passed unchanged to the listener on the main thread.
            return RequestHandler.Send_to_Package_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if(mListenerSendLogsForAccounts != null){
                mListenerSendLogsForAccounts.ProcessResult(response);
            }
        }

    }

    public interface OnResultSendLogsForAccounts {
        void ProcessResult(JSONObject response);
    }
}
