/*
 * Fetches a JSON array from a given URL on a background thread and delivers it to one static
 * listener on the UI thread.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;

public class appNews {


    public interface OnAppNewsListener {
        public void onAppGetResult(JSONArray response);
    }

    /**
     * Shared by all fetches. Setting a new listener replaces the old one, and with none set the
     * result is discarded.
     */
    private static OnAppNewsListener mAppNewsListener;

    public static void setAppNewsListener(OnAppNewsListener eventListener)
    {
        mAppNewsListener = eventListener;
    }



    public static void  getAppNew (String Url,Context context){


        getAppNewAsyncTask getAppNews = new getAppNewAsyncTask();
        // Argument order matters: the task reads the URL first and the Context second.
        getAppNews.execute(Url,context);
    }






    private static class getAppNewAsyncTask extends AsyncTask<Object, Void, JSONArray>
    {
        @Override
        protected JSONArray doInBackground(Object... params) {
            return RequestHandler.get_array_from_server(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            super.onPostExecute(response);
            if (mAppNewsListener != null)
                mAppNewsListener.onAppGetResult(response);
        }
    }



}
