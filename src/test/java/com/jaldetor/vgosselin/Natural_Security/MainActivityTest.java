package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Without a reachable server the page still gets the app state, and the news error. */
    @Test
    public void launchWithoutNetworkSendsStateAndNewsError() {
        AppHost.start("http://127.0.0.1:9");
        AppHost.finishPage(AppHost.launch());
        String messages = String.join("\n", AppHost.pageMessages());
        assertTrue(messages, messages.contains("\"command\":\"updateInfo\""));
        assertTrue(messages, messages.contains("{\"command\":\"updateNews\",\"error\":\"no internet Connection\"}"));
    }
}
