package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the back key on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    @Test
    public void backWithoutHistoryTellsThePageAndShowsTheExitToast() {
        AppHost.start("http://127.0.0.1:9");
        ReflectionHelpers.setStaticField(MainActivity.class, "exit", false);
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ServiceActivityTest.sent("javascript: window.naturalSecurity.executeResponse({\"command\":\"back\"})");
        assertEquals(main.getString(R.string.back_state), ShadowToast.getTextOfLatestToast());
    }
}
