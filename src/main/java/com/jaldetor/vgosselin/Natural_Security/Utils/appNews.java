/*
 * Fetches a JSON array from a URL on a background thread and passes it, on the main thread, to the
 * one static listener. If no listener is set, the result is dropped.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;

public class appNews {


    private static OnAppNewsListener mAppNewsListener;

    public static void setAppNewsListener(OnAppNewsListener eventListener) {
        mAppNewsListener = eventListener;
    }

    public interface OnAppNewsListener {
        void onAppGetResult(JSONArray response);
    }


    public static void getAppNew(String url, Context context) {

        // A new task is created on each call, because a single AsyncTask instance can only be
        // executed once.
        new getAppNewAsyncTask().execute(url, context);

    }


    private static class getAppNewAsyncTask extends AsyncTask<Object, Void, JSONArray> {


        @Override
        protected JSONArray doInBackground(Object... objects) {
            // The URL and the context are read by position, in the order getAppNew passes them.
            return RequestHandler.get_array_from_server(objects[0], objects[1]);
        }

        @Override
        protected void onPostExecute(JSONArray response) {

            super.onPostExecute(response);
            if(mAppNewsListener!=null)
                mAppNewsListener.onAppGetResult(response);
        }
    }



}
