package jaldetor.jaldetor.com.amanshs3lib.Utils.Request;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * Replays the request that RequestHandler kept when the server asked for a login, once the login
 * has succeeded.
 */
public class RequestCallback {

    /**
     * True when the login brought no answer or an error answer.
     */
    public static boolean isAuthenticateFail(JSONObject response, Context context) {
        return response == null || response.has("error");
    }

    /**
     * Sends the kept request again, forgets it, and hands its answer to the page under the
     * command "retryRequest" when a WebView is given.
     */
    public static void checkSavedPayload(Context context, WebView webView) {
        String url = Utils.readSharedSetting(context, RequestHandler.SAVED_REQUEST_URL, "");
        String body = Utils.readSharedSetting(context, RequestHandler.SAVED_REQUEST_BODY, "");
        if (url.equals("")) {
            return;
        }
        Utils.deleteSharedKey(context, RequestHandler.SAVED_REQUEST_URL);
        Utils.deleteSharedKey(context, RequestHandler.SAVED_REQUEST_BODY);
        try {
            new ReplayAsyncTask(webView).execute(url, new JSONObject(body), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static class ReplayAsyncTask extends AsyncTask<Object, Void, JSONObject> {
        private final WebView webView;

        ReplayAsyncTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return RequestHandler.Send_to_server(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (webView == null) {
                return;
            }
            if (response == null) {
                RequestJs.CaseException("retryRequest");
                return;
            }
            try {
                response.put("command", "retryRequest");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.executeResponse(webView, response);
        }
    }
}
