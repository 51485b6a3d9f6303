package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the back key on the main screen: the page is told, then the exit toast. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    private static final String BACK = "javascript: window.naturalSecurity.executeResponse({\"command\":\"back\"})";

    /** The main screen with its page loaded, at the page's root. */
    private static MainActivity atPageRoot() {
        AppHost.start("http://127.0.0.1:9");
        ReflectionHelpers.setStaticField(MainActivity.class, "exit", false);
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);
        return main;
    }

    @Test
    public void backTellsThePageThenShowsTheExitToast() {
        MainActivity main = atPageRoot();

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ServiceActivityTest.sent(BACK);
        assertEquals(main.getString(R.string.back_state), ShadowToast.getTextOfLatestToast());

        // a second press, after the toast, is left to the system (leaving the app)
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, Collections.frequency(AppHost.pageMessages(), BACK));
    }

    @Test
    public void otherKeyAtThePageRootIsNotTheBackKey() {
        MainActivity main = atPageRoot();

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(AppHost.pageMessages().contains(BACK));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
