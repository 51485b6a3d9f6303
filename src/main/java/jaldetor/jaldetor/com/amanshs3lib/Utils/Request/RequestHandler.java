/*
 * Performs blocking HTTP exchanges and turns each reply body into a JSON value. Every public entry
 * runs the same two steps: call opens the connection, sends the saved cookie and stores any new
 * one, and returns the body text; parse then reads the first JSON value from that text. Each entry
 * keeps only the shape it expects and returns null for anything else. Send_to_server alone also
 * checks object answers for the login error code, which can save the request for a later replay
 * and notifies the one registered listener on the main thread.
 */
package jaldetor.jaldetor.com.amanshs3lib.Utils.Request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Preferences;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * The HTTP calls to the server. Each takes (url, body, context) as the tasks pass their params,
 * runs on the caller's (background) thread and returns null when the server cannot be reached or
 * does not answer JSON. The session cookie is kept in the settings and shared with the WebView.
 */
public class RequestHandler {

    /**
     * Settings keys under which checkLoginFail stores the rejected request;
     * RequestCallback.checkSavedPayload reads and deletes the same keys, so both classes must
     * agree on these names.
     */
    static final String SAVED_REQUEST_URL = "saved_request_url";
    static final String SAVED_REQUEST_BODY = "saved_request_body";

    /**
     * A single static slot: setting a new listener replaces the old one, and null means no one is
     * told.
     */
    private static OnLoginFailListener mListenerLoginFail;

    public interface OnLoginFailListener {
        void onLoginFail();
    }

    public static void setmListenerLoginFail(OnLoginFailListener eventListener) {
        mListenerLoginFail = eventListener;
    }

    /**
     * url must be a String and context a Context. data must be a JSONObject whenever the answer is
     * an object, because checkLoginFail casts it. A JSONArray answer, or any other non-object
     * value, returns null without the login check.
     */
    public static JSONObject Send_to_server(Object url, Object data, Object context) {
        Object answer = parse(call((String) url, "POST", data.toString(), (Context) context));
        if (!(answer instanceof JSONObject)) {
            return null;
        }
        checkLoginFail((String) url, (JSONObject) data, (JSONObject) answer, (Context) context);
        return (JSONObject) answer;
    }

    public static JSONArray Send_to_server_ArrayResponse(Object url, Object data, Object context) {
        Object answer = parse(call((String) url, "POST", data.toString(), (Context) context));
        return answer instanceof JSONArray ? (JSONArray) answer : null;
    }

    public static JSONArray get_array_from_server(Object url, Object context) {
        Object answer = parse(call((String) url, "GET", null, (Context) context));
        return answer instanceof JSONArray ? (JSONArray) answer : null;
    }

    /**
     * Posts to the log server, which keeps no session: no cookie is sent or kept.
     */
    public static JSONObject Send_to_Package_server(Object url, Object data, Object context) {
        // Passing a null context makes call skip both sending and storing the cookie.
        Object answer = parse(call((String) url, "POST", data.toString(), null));
        return answer instanceof JSONObject ? (JSONObject) answer : null;
    }

    /**
     * An answer with the login error tells the listener, on the UI thread, and keeps the request
     * for RequestCallback.checkSavedPayload when retrying is enabled.
     */
    private static void checkLoginFail(String url, JSONObject data, JSONObject answer, Context context) {
        // optJSONObject gives null when "error" is absent or is not an object, so an answer with a
        // plain string error passes through unchecked.
        JSONObject error = answer.optJSONObject("error");
        if (error == null || !Preferences.LOGIN_ERROR.equals(error.optString("code"))) {
            return;
        }
        // The request is kept only when retrying is enabled. A later failure overwrites the saved
        // pair, so only the most recent rejected request is replayed.
        if (Boolean.valueOf(Preferences.GetRetryRequest(context))) {
            Utils.saveSharedSetting(context, SAVED_REQUEST_URL, url);
            Utils.saveSharedSetting(context, SAVED_REQUEST_BODY, data.toString());
        }
        // The notice is posted to the main looper because this method runs on the caller's
        // background thread. The null check runs at delivery time, so a listener cleared before
        // then is not called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListenerLoginFail != null) {
                    mListenerLoginFail.onLoginFail();
                }
            }
        });
    }

    /**
     * Returns the raw body, or null on any exception, including a connect taking over 10 s or a
     * read over 30 s.
     */
    private static String call(String url, String method, String body, Context context) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            // With a null context or an empty saved value, no Cookie header is sent.
            String cookie = context == null ? "" : Utils.readSharedSetting(context, Preferences.USER_COOKIE, "");
            if (!cookie.equals("")) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // Only requests with a body switch to output mode. A GET passes a null body and sends
            // headers only.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and waits for the status, so the headers and
            // streams below are read from the finished exchange.
            int status = connection.getResponseCode();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (context != null && setCookie != null) {
                // Keeps only the name=value pair before the first semicolon and drops the
                // attributes. For example, "sid=abc; Path=/; HttpOnly" is stored as "sid=abc".
                String session = setCookie.split(";")[0];
                Utils.saveSharedSetting(context, Preferences.USER_COOKIE, session);
                // The same pair goes into the WebView's cookie store for this url, so the page's
                // own loads carry the same session.
                CookieManager.getInstance().setCookie(url, session);
            }
            // Statuses of 400 and above read the error stream, so a server's JSON error body still
            // reaches parse. When no body is available the stream is null and null is returned.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Collects 4096-byte chunks until end of stream. The bytes are decoded only once all
            // of them are in, so a multi-byte UTF-8 character split across chunks stays intact.
            for (int n; (n = in.read(chunk)) != -1; ) {
                text.write(chunk, 0, n);
            }
            in.close();
            connection.disconnect();
            return text.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null text, or text whose first value cannot be read, gives null. Callers check the type of
     * what comes back, so any value that is not the expected object or array also ends as null.
     */
    private static Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONTokener(text).nextValue();
        } catch (Exception e) {
            return null;
        }
    }
}
