/*
 * Checks that, after a sign-up, the first command written through a BLE library Command session
 * marks the user enrolled, sends the page a successful enrollment response, and then starts the
 * foreground scan service about two seconds later. Services started during setup are drained
 * first, so that only the later scan start is seen. The main looper's clock is then advanced in
 * two steps, which places the scan start after 1900 ms and no later than 2000 ms.
 */
package com.jaldetor.vgosselin.Natural_Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.blelibrary.BleUtils.Logger;
import com.jaldetor.vgosselin.Natural_Security.Utils.OreoScan;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** Job 8: the native library reports the enrolment finished on the first APDU after signup. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentCompletionTest {

    @Test
    public void firstApduAfterSignupCompletesEnrolment() throws Exception {
        AppHost.startWithServer();
        MainActivity main = AppHost.launch();
        AppHost.finishPage(main);
        ServiceActivityTest.signUp(main, "enrol1");
        String sesame = Utils.readSharedSetting(main, "user_sesame", "");
        assertEquals("enrol1", sesame);

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService removes each recorded intent it returns, so this empty loop
        // empties the queue before the command runs.
        while (app.getNextStartedService() != null) {
            // the services started so far are not this job's
        }
        Command command = Command.getInstance(AppHost.context(), sesame);
        command.StartWpdSession(1);
        command.onCharacterWriteExecuteCommand(new Logger(AppHost.context(), Utils.readSharedSetting(main, "user_serial", "")),
                new byte[] {(byte) 0xC7, 4, 0, (byte) 0xA4, 4, 0}, 1);

        // The enrolment flag is stored as the string "true", not as a boolean.
        assertEquals("true", Utils.readSharedSetting(main, "User_Enrolled", ""));
        ServiceActivityTest.sent("javascript: window.naturalSecurity.executeResponse({\"command\":\"enrollment\",\"success\":0})");
        // Idling 1900 ms must leave no service started, and 100 ms more, 2000 ms in all, must
        // yield the scan intent. This places the delayed start in the window between 1900 and 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(app.getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent scan = app.getNextStartedService();
        assertEquals(OreoScan.class.getName(), scan.getComponent().getClassName());
        assertEquals("com.naturalSecurity.com.action.startForegroundScan", scan.getAction());
    }
}
