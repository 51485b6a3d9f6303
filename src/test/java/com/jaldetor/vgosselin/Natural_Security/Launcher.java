package com.jaldetor.vgosselin.Natural_Security;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host (README: "Start the app"): MainActivity launched against the
 * back-end stand-in, the page reported as loaded, then what the app sent to the page and the
 * settings it saved. Not part of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost.startWithServer();
        MainActivity activity = AppHost.launch();
        AppHost.finishPage(activity);
        System.out.println("== Sent to the page ==");
        for (String message : AppHost.pageMessages()) {
            System.out.println(message);
        }
        System.out.println("== Settings ==");
        Map<String, ?> settings = new TreeMap<>(activity.getSharedPreferences(
                jaldetor.jaldetor.com.amanshs3lib.BuildConfig.PREFERENCES_FILE, 0).getAll());
        settings.forEach((key, value) -> System.out.println(key + " = " + value));
        AppHost.server.stop();
    }
}
