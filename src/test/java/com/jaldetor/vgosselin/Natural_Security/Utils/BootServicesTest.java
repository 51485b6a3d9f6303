/*
 * Checks how the app reacts to system intents: boot completion starting the scan service,
 * connectivity changes updating the page, and the foreground service running and then stopping the
 * Bluetooth role. Tests send broadcasts through the application context and idle the looper so
 * that registered receivers run. They then read started services back through
 * Radio.startedService, which consumes the shadow's queue of started services as it searches. The
 * foreground test drives services with Robolectric's ServiceController, passing the intent that
 * OreoScan started on to the ForegroundService controller so the stop chain can be followed.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.vgosselin.Natural_Security.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** Job 11: boot, connectivity and the foreground service, as the manifest and intents start them. */
@RunWith(RobolectricTestRunner.class)
public class BootServicesTest {

    @Test
    public void bootStartsScanOnlyForEnrolledAndEnabledUser() {
        Context context = Radio.phone(true);
        // With Bluetooth_Enable stored as false, boot must start no OreoScan even for an enrolled
        // user.
        Utils.saveSharedSetting(context, "Bluetooth_Enable", "false");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        // The search drains the started-service queue, so entries from this first boot cannot
        // satisfy the second check.
        assertNull(Radio.startedService(OreoScan.class));

        Utils.saveSharedSetting(context, "Bluetooth_Enable", "true");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        // With the flag set to true, the same broadcast starts OreoScan carrying the
        // foreground-scan action.
        assertEquals(Constants.ACTION.STARTFOREGROUND_SCAN_ACTION, Radio.startedService(OreoScan.class).getAction());
    }

    @Test
    public void connectivityChangeTellsPageOnlyWithActiveNetwork() {
        AppHost.start("http://127.0.0.1:9");
        AppHost.launch();
        ConnectivityManager cm = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the no-network case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the broadcast must add nothing to the page's messages.
        shadowOf(cm).setActiveNetworkInfo(null);
        int sent = AppHost.pageMessages().size();
        AppHost.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(sent, AppHost.pageMessages().size());

        shadowOf(cm).setActiveNetworkInfo(network);
        AppHost.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        // Once the network is back, exactly one message follows, and the entry at index sent is
        // that first new message, an updateInfo command.
        assertEquals(sent + 1, AppHost.pageMessages().size());
        assertTrue(AppHost.pageMessages().get(sent).contains("\"command\":\"updateInfo\""));
    }

    /** ForegroundService runs the role with its notification; OreoScan's stop action stops both. */
    @Test
    public void foregroundServiceStartsRoleAndScanStopEndsIt() {
        Context context = Radio.phone(true);
        ServiceController<ForegroundService> foreground = Robolectric.buildService(ForegroundService.class,
                new Intent(context, ForegroundService.class).setAction(Constants.ACTION.STARTFOREGROUND_ACTION));
        // The arguments are the start flags and the start id; the second delivery below uses id 2.
        foreground.create().startCommand(0, 1);
        ShadowService service = shadowOf(foreground.get());
        assertEquals(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, service.getLastForegroundNotificationId());
        // The foreground notification shows the welcome line built from the stored sesame.
        assertEquals("Bienvenue " + Radio.SESAME, Radio.text(service.getLastForegroundNotification()));
        assertEquals("TD-" + Radio.peerId(), Radio.adapter().getName());
        // Starting the role renames the adapter and begins exactly one advertisement.
        assertEquals(1, shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        Utils.saveSharedSetting(context, "Bluetooth_Enable", "false");  // turned off while advertising
        // OreoScan's stop action is expected to start ForegroundService again; that intent is
        // taken from the started queue and delivered to the same controller.
        Robolectric.buildService(OreoScan.class, new Intent(context, OreoScan.class)
                .setAction(Constants.ACTION.STOPFOREGROUND_SCAN_ACTION)).create().startCommand(0, 1);
        foreground.withIntent(Radio.startedService(ForegroundService.class)).startCommand(0, 2);
        // After the stop, advertising has ended, the peripheral's GATT server is closed, and the
        // service has left the foreground and stopped itself.
        assertEquals(0, shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(shadowOf(Radio.server(BlePeripheral.getInstance(context, Utils.getPhoneUuid(context)))).isClosed());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }
}
