/*
 * Checks what MainActivity sends the page at launch. With no server reachable, the page still gets
 * updateInfo and a news error. With the test server, the activity stores its request address,
 * saves BLE service and characteristic UUIDs derived from the environment, stores the beacon UUID,
 * and sends the news list last.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Request.RequestHandler;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Without a reachable server the page still gets the app state, and the news error. */
    @Test
    public void launchWithoutNetworkSendsStateAndNewsError() {
        // No server answers at this base, so the news request fails and the page gets the error.
        AppHost.start("http://127.0.0.1:9");
        AppHost.finishPage(AppHost.launch());
        String messages = String.join("\n", AppHost.pageMessages());
        assertTrue(messages, messages.contains("\"command\":\"updateInfo\""));
        assertTrue(messages, messages.contains("{\"command\":\"updateNews\",\"error\":\"no internet Connection\"}"));
    }

    /** Launch: the environment's UUIDs saved as the SDK derives them, the state and the news sent. */
    @Test
    public void launchSavesEnvironmentAndSendsStateAndNews() throws Exception {
        String base = AppHost.startWithServer().baseUrl();
        MainActivity activity = AppHost.launch();
        AppHost.finishPage(activity);
        // ReqAdress is a static field built from the server base plus a fixed path.
        assertEquals(base + "/fr/v1/smartphone/sendCommand", MainActivity.ReqAdress);
        // Fetches the environment again straight from the server to get the expected values. Each
        // saved BLE UUID is the service UUID with one fixed eight-digit segment replaced by a
        // different fixed segment.
        JSONObject env = RequestHandler.Send_to_server(base, new JSONObject().put("function", "AMANSHS3GetEnvironment"), null);
        String service = env.getString("serviceUUID");
        assertEquals(service.replace("54440000", "54447376"), setting("PHONE_SERVICE_UUID"));
        assertEquals(service.replace("54440000", "54447264"), setting("NOTIFY_CHAR_UUID"));
        assertEquals(service.replace("54440000", "54447772"), setting("WRITE_CHAR_UUID"));
        assertEquals(env.getString("beaconUUID"), setting("BEACON_UUID"));
        List<String> messages = AppHost.pageMessages();
        // The news answer must be the last message, so updateInfo has to be sent before it.
        String last = messages.get(messages.size() - 1);
        assertTrue(String.join("\n", messages), String.join("\n", messages).contains("{\"command\":\"updateInfo\",\"user_first_time\":\"true\""));
        assertTrue(last, last.startsWith("javascript: window.naturalSecurity.executeResponse({\"command\":\"updateNews\",\"news\":[{\"id\":\"1\""));
    }

    /**
     * Reads a shared setting with an empty default, so a missing key compares as "".
     */
    private static String setting(String key) {
        return Utils.readSharedSetting(AppHost.context(), key, "");
    }
}
