/*
 * Drives MainActivity through Bluetooth adapter on and off broadcasts under Robolectric, and
 * checks three things: the role it runs, the dialog it shows when Bluetooth goes off, and the JSON
 * messages it sends to its page. Each test first calls Radio.phone to prepare the host and radio,
 * then launches the activity and idles the main looper. It then feeds state changes through
 * broadcast, which hands the intent straight to the single registered receiver with the activity
 * as context. Assertions read back state kept by AppHost and by Robolectric shadows: the
 * advertiser's request count, the GATT server held by the BlePeripheral singleton, the latest
 * dialog and the list of page messages.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.vgosselin.Natural_Security.AppHost;
import com.jaldetor.vgosselin.Natural_Security.MainActivity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** Job 10: the adapter's state broadcasts, as MainActivity's receiver hears them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {

    /**
     * The adapter's state broadcast, delivered to the receivers registered for it. Android hands
     * a receiver that an activity registered the activity itself as context (Robolectric would
     * hand its base context, without the activity's theme), and delivers a receiver registered
     * twice with the same filter once.
     */
    private static void broadcast(MainActivity activity, int state) {
        // The shadow adapter's enabled flag is set to match the announced state first, so any
        // isEnabled query made by the receiver agrees with the intent.
        shadowOf(Radio.adapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
        // The LinkedHashSet drops a receiver listed twice for the same filter while keeping
        // registration order. The assertion then demands exactly one distinct receiver, so
        // registering a second, different receiver fails the test.
        Set<BroadcastReceiver> receivers = new LinkedHashSet<>(shadowOf((Application) AppHost.context()).getReceiversForIntent(intent));
        assertEquals(1, receivers.size());
        for (BroadcastReceiver receiver : receivers) {
            // Calling onReceive directly with the activity, instead of sending the intent, gives
            // the receiver a themed context for the dialog it builds.
            receiver.onReceive(activity, intent);
        }
        // Runs the main-looper work queued by the receiver so that it completes before the caller
        // asserts.
        AppHost.idle();
    }

    private static int advertisements() {
        return shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    private static String lastPageMessage() {
        List<String> messages = AppHost.pageMessages();
        // Throws IndexOutOfBoundsException when nothing was sent, so it is only called after an
        // action that posts to the page.
        return messages.get(messages.size() - 1);
    }

    private static AlertDialog offDialog() {
        // The cast assumes the latest dialog is the support-library AlertDialog built by the off
        // handler; any other dialog throws ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void offStopsRoleAndEnableRestartsIt() throws Exception {
        // The returned context is kept to look up the same BlePeripheral singleton that the app
        // uses.
        Context context = Radio.phone(true);
        MainActivity activity = AppHost.launch();
        AppHost.idle();
        broadcast(activity, BluetoothAdapter.STATE_ON);
        // The ON broadcast starts one advertisement and tells the page that user_bluetooth is
        // true.
        assertEquals(1, advertisements());
        // The message doubles as the failure text, so a failing run shows what was actually sent.
        assertTrue(lastPageMessage(), lastPageMessage().contains("\"user_bluetooth\":\"true\""));
        BlePeripheral peripheral = BlePeripheral.getInstance(context, Utils.getPhoneUuid(context));
        BluetoothGattServer server = Radio.server(peripheral);

        broadcast(activity, BluetoothAdapter.STATE_OFF);
        // Going OFF closes the role's GATT server before any choice is made in the dialog.
        assertTrue(shadowOf(server).isClosed());
        // The positive button turns the adapter back on. After idling, the peripheral holds a
        // different and open server, so the role was rebuilt rather than reused.
        offDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(Radio.adapter().isEnabled());
        assertNotSame(server, Radio.server(peripheral));
        assertFalse(shadowOf(Radio.server(peripheral)).isClosed());
        // The count stays at 1 rather than rising to 2 after the restart.
        assertEquals(1, advertisements());
        assertTrue(lastPageMessage(), lastPageMessage().contains("\"user_bluetooth\":\"true\""));
    }

    @Test
    public void laterTellsThePageBluetoothIsOff() throws Exception {
        Radio.phone(true);
        MainActivity activity = AppHost.launch();
        AppHost.idle();
        broadcast(activity, BluetoothAdapter.STATE_OFF);
        // Snapshot of the messages sent so far, so the check can show that the negative button
        // adds exactly one.
        int sent = AppHost.pageMessages().size();
        // The negative button leaves Bluetooth off, and its single message reports user_bluetooth
        // as false.
        offDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(sent + 1, AppHost.pageMessages().size());
        assertTrue(lastPageMessage(), lastPageMessage().contains("\"user_bluetooth\":\"false\""));
    }

    /** On the enrolment page a phone that cannot advertise turns central, and the page is told. */
    @Test
    public void onWithoutAdvertisingOnEnrolmentPageStartsCentral() throws Exception {
        Context context = Radio.phone(false);
        // The enrolment-page flag is stored before launch so that the activity sees it when it
        // starts.
        Utils.saveSharedSetting(context, "enrolementPage", "true");
        // Without multiple-advertisement support the phone cannot act as a peripheral.
        shadowOf(Radio.adapter()).setIsMultipleAdvertisementSupported(false);
        MainActivity activity = AppHost.launch();
        AppHost.idle();
        broadcast(activity, BluetoothAdapter.STATE_ON);
        // Joining all messages lets the check find the central-mode command wherever it falls in
        // the sequence.
        String messages = String.join("\n", AppHost.pageMessages());
        assertTrue(messages, messages.contains("{\"command\":\"communication\",\"mode\":\"central\"}"));
        assertEquals("true", Utils.readSharedSetting(context, "user_central", ""));
        // Exactly one active LE scan shows that the central role started scanning once.
        assertEquals(1, shadowOf(Radio.adapter().getBluetoothLeScanner()).getActiveScans().size());
        // The adapter is renamed to the prefix followed by Radio's peer id.
        assertEquals("TD-" + Radio.peerId(), Radio.adapter().getName());
    }
}
