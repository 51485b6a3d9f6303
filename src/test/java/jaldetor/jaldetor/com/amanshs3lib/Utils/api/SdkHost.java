package jaldetor.jaldetor.com.amanshs3lib.Utils.api;

import android.content.Context;

import com.jaldetor.vgosselin.Natural_Security.AppHost;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * The SDK as its caller sets it up, for the tests: MatchOnWad on a fresh back-end stand-in, and a
 * listener registered through each static setmListener... of the api classes that keeps the last
 * result under the setter's name without "setmListener" (e.g. "Login", "List" of Services...).
 */
final class SdkHost {

    interface Call {
        void run() throws Exception;
    }

    static final Map<String, Object> got = new HashMap<>();
    static MatchOnWad sdk;

    private SdkHost() {
    }

    static MatchOnWad start() throws Exception {
        AppHost.startWithServer();
        got.clear();
        for (Class<?> api : new Class<?>[] {Account.class, Services.class, Transactions.class, Otps.class,
                Parameters.class, Ansd.class, LogManager.class}) {
            for (Method setter : api.getMethods()) {
                if (setter.getName().startsWith("setmListener")) {
                    String name = setter.getName().substring("setmListener".length());
                    Class<?> type = setter.getParameterTypes()[0];
                    setter.invoke(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                            (proxy, method, args) -> got.put(name, args == null ? Boolean.TRUE : args[0])));
                }
            }
        }
        sdk = MatchOnWad.getInstance(AppHost.context(), AppHost.server.baseUrl(), "fr");
        return sdk;
    }

    /** start(), then the account "Alice" (PIN 1234) signed up; its session is logged in. */
    static MatchOnWad signedUp() throws Exception {
        start();
        call("Signup", () -> sdk.account.signup("alice@example.com", "Alice", "1234"));
        return sdk;
    }

    /** Runs the call, lets its tasks finish, and returns what the listener received (null if none). */
    static Object call(String listener, Call call) throws Exception {
        got.remove(listener);
        call.run();
        AppHost.idle();
        return got.get(listener);
    }

    static JSONObject json(String listener, Call call) throws Exception {
        return (JSONObject) call(listener, call);
    }

    static Context context() {
        return AppHost.context();
    }

    static String setting(String key) {
        return Utils.readSharedSetting(AppHost.context(), key, "");
    }
}
