/*
 * Tests the phone's BLE link with a reader, driven by OreoScan's beacon-region monitoring and by
 * the page's enrolment routes. phone() stores the service and characteristic UUIDs, the beacon
 * UUID and a derived key. startScan() runs OreoScan as MainActivity starts it and returns the
 * region monitor, whose INSIDE and OUTSIDE callbacks switch the peripheral or central role.
 * openServer() picks up the resulting GATT server and its write and notify characteristics. send()
 * then plays the reader: it writes packets and collects each notification until the phone stops
 * sending.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.jaldetor.blelibrary.BleCentral;
import com.jaldetor.blelibrary.BlePeripheral;
import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.vgosselin.Natural_Security.AppHost;
import com.jaldetor.vgosselin.Natural_Security.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Preferences;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/** Job 9: OreoScan's region state drives the BLE role, and a reader talks to the phone. */
@RunWith(RobolectricTestRunner.class)
public class BleCommunicationTest {
    /**
     * The key, in hex, given to Command.InstantiateDk; apduAnswer hashes the same bytes, so both
     * sides agree on what the phone should reply.
     */
    private static final String DK = "00112233445566778899AABBCCDDEEFF";
    private static final UUID SERVICE = UUID.fromString("11111111-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("22222222-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("33333333-0000-1000-8000-00805f9b34fb");
    private static final String BEACON = "AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE";

    /**
     * The four fields are set by openServer() and read by send(), so openServer() must run first
     * in a test.
     */
    private BluetoothGattServer server;
    private BluetoothGattServerCallback reader;
    private BluetoothGattCharacteristic write;
    private BluetoothGattCharacteristic notify;

    /** The phone with the UUIDs that the server gave, and the derived key of the signup. */
    private static Context phone(boolean enrolled) throws Exception {
        // Radio.phone gives a context either enrolled or not; the enrolment tests use a phone that
        // isn't enrolled.
        Context context = Radio.phone(enrolled);
        Utils.saveSharedSetting(context, Preferences.PHONE_SERVICE_UUID, SERVICE.toString());
        Utils.saveSharedSetting(context, Preferences.WRITE_CHAR_UUID, WRITE.toString());
        Utils.saveSharedSetting(context, Preferences.NOTIFY_CHAR_UUID, NOTIFY.toString());
        Utils.saveSharedSetting(context, "BEACON_UUID", BEACON);
        // Derives the key for Radio.SESAME, which the phone uses to answer each APDU.
        Command.getInstance(context, Radio.SESAME).InstantiateDk(DK, "0102", "0A0B");
        return context;
    }

    /** OreoScan as MainActivity starts it for an enrolled user, and its region monitor. */
    private MonitorNotifier startScan(Context context) {
        AppHost.launch();
        Intent start = Radio.startedService(OreoScan.class);
        assertEquals("com.naturalSecurity.com.action.startForegroundScan", start.getAction());
        // Runs the service by hand with the intent MainActivity sent, so its onStartCommand sets
        // up the beacon monitoring checked below.
        Robolectric.buildService(OreoScan.class, start).create().startCommand(0, 1);

        BeaconManager beacons = BeaconManager.getInstanceForApplication(context);
        // The last parser added is the layout OreoScan registers, so it is checked at the end of
        // the list.
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24",
                beacons.getBeaconParsers().get(beacons.getBeaconParsers().size() - 1).getLayout());
        // The monitored region's first identifier must be the stored BEACON UUID, which the
        // library holds in lower case.
        Region region = beacons.getMonitoredRegions().iterator().next();
        assertEquals(BEACON.toLowerCase(), region.getId1().toString());
        // Only one notifier is expected, so the one returned is OreoScan's.
        assertEquals(1, beacons.getMonitoringNotifiers().size());
        return beacons.getMonitoringNotifiers().iterator().next();
    }

    private void openServer(Object role) {
        server = Radio.server(role);
        // The shadow exposes the app's server callback, so the test can call it as a connecting
        // reader would.
        reader = shadowOf(server).getGattServerCallback();
        BluetoothGattService service = server.getService(SERVICE);
        write = service.getCharacteristic(WRITE);
        notify = service.getCharacteristic(NOTIFY);
        // Both characteristics must carry the properties a reader relies on: write on one, notify
        // on the other.
        assertTrue((write.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
        assertTrue((notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
    }

    /** The reader writes the packets; returns what the phone notified, packet by packet. */
    private List<String> send(BluetoothDevice device, byte[]... packets) {
        List<String> notified = new ArrayList<>();
        // send() compares arrays by reference, so a notification counts only if the phone set a
        // new array.
        byte[] last = notify.getValue();
        for (byte[] packet : packets) {
            // Each packet arrives as a separate write request from the reader.
            reader.onCharacteristicWriteRequest(device, 1, write, false, true, 0, packet);
        }
        // Acknowledging each notification with onNotificationSent lets the phone send the next
        // packet; the loop ends once an acknowledgement brings no new value.
        while (notify.getValue() != last) {
            last = notify.getValue();
            // Every notified packet must fit in 20 bytes.
            assertTrue(last.length <= 20);
            notified.add(Command.bytesToHex(last));
            reader.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        }
        return notified;
    }

    private static String apduAnswer(byte[] apdu) {
        // The expected reply chains Radio.fnv over the key bytes and then over the APDU, starting
        // from the given seed.
        long hash = Radio.fnv(Radio.fnv(0xcbf29ce484222325L, Command.hexStringToByteArray(DK)), apdu);
        return "C80A" + Radio.hex(hash) + "9000";
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void peripheralInRegionAnswersReaderAndStopsOnExit() throws Exception {
        Context context = phone(true);
        MonitorNotifier region = startScan(context);
        assertEquals("Recherche des lecteurs proches", Radio.scanText());

        // Entering the region renames the adapter to "TD-" plus the peer id, starts one
        // advertisement and greets the user.
        region.didDetermineStateForRegion(MonitorNotifier.INSIDE, null);
        assertEquals("TD-" + Radio.peerId(), Radio.adapter().getName());
        assertEquals(1, shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("Bienvenue " + Radio.SESAME, Radio.scanText());
        openServer(BlePeripheral.getInstance(context, Utils.getPhoneUuid(context)));

        BluetoothDevice device = Radio.adapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        reader.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // A two-byte request is answered with one notification that carries the peer id.
        assertEquals(List.of("A00A5008" + Radio.peerId()), send(device, new byte[] {(byte) 0xA0, 0x00}));

        byte[] apdu = new byte[] {0x00, (byte) 0xA4, 0x04, 0x00};
        // A short frame is 0xC7, the APDU length 4, then the 4-byte APDU: 6 bytes, sent in one
        // write.
        assertEquals(List.of(apduAnswer(apdu)), send(device, concat(new byte[] {(byte) 0xC7, 4}, apdu)));
        byte[] longApdu = new byte[30];
        longApdu[0] = 0x42;
        // A 30-byte APDU behind a three-byte header makes a 33-byte frame. It is written as 20 and
        // then 13 bytes, and the phone must reassemble it before answering once.
        byte[] frame = concat(new byte[] {(byte) 0xC7, (byte) 0x81, 30}, longApdu);
        assertEquals(List.of(apduAnswer(longApdu)),
                send(device, Arrays.copyOfRange(frame, 0, 20), Arrays.copyOfRange(frame, 20, frame.length)));

        // The link times out in the middle of a frame: the reader starts afresh when it comes back.
        send(device, Arrays.copyOfRange(frame, 0, 20));
        reader.onConnectionStateChange(device, 8, BluetoothProfile.STATE_DISCONNECTED);
        reader.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of(apduAnswer(apdu)), send(device, concat(new byte[] {(byte) 0xC7, 4}, apdu)));

        // After a normal disconnect, a further write from the same device makes the server cancel
        // that connection.
        reader.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        send(device, new byte[] {(byte) 0xA0, 0x00});
        assertTrue(shadowOf(server).isConnectionCancelled(device));

        // Leaving the region closes the server, stops advertising and resets the status text.
        region.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, null);
        assertTrue(shadowOf(server).isClosed());
        assertEquals(0, shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("Recherche des lecteurs proches", Radio.scanText());
    }

    /** The central connects to a reader with a strong signal only, and serves it alone. */
    @Test
    public void centralConnectsToStrongReaderOnly() throws Exception {
        Context context = phone(true);
        // Stored before the scan starts, so the INSIDE event takes the central role instead of the
        // peripheral.
        Utils.saveSharedSetting(context, "user_central", "true");
        MonitorNotifier region = startScan(context);
        region.didDetermineStateForRegion(MonitorNotifier.INSIDE, null);
        assertEquals("TD-" + Radio.peerId(), Radio.adapter().getName());
        BleCentral central = BleCentral.getInstance(context, Utils.getPhoneUuid(context));
        openServer(central);
        ShadowBluetoothLeScanner scanner = shadowOf(Radio.adapter().getBluetoothLeScanner());
        // The app's scan callback, fed scan results by hand below.
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();

        BluetoothDevice far = Radio.adapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
        byte[] record = {5, (byte) 0xFF, 0x54, 0x44, 0x01, 0x02};
        // Both devices send the same record and differ only in signal strength; at -60 the scan
        // keeps running.
        scan.onScanResult(1, new ScanResult(far, ScanRecord.parseFromBytes(record), -60, 0));
        assertEquals(1, scanner.getActiveScans().size());
        BluetoothDevice near = Radio.adapter().getRemoteDevice("AA:BB:CC:DD:EE:03");
        // At -40 the central stops scanning, so this reader is the one it chose.
        scan.onScanResult(1, new ScanResult(near, ScanRecord.parseFromBytes(record), -40, 0));
        assertEquals(0, scanner.getActiveScans().size());
        // A repeated INSIDE event must keep the same server rather than open a new one.
        region.didDetermineStateForRegion(MonitorNotifier.INSIDE, null);
        assertSame(server, Radio.server(central));

        // A connection from the device not chosen is cancelled, and the chosen one is served.
        reader.onConnectionStateChange(far, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(server).isConnectionCancelled(far));
        reader.onConnectionStateChange(near, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of("A00A5008" + Radio.peerId()), send(near, new byte[] {(byte) 0xA0, 0x00}));
        // Once the chosen reader drops, scanning resumes.
        reader.onConnectionStateChange(near, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, scanner.getActiveScans().size());
    }

    /** A phone that cannot advertise stays quiet in the region, without an internal error. */
    @Test
    public void peripheralWithoutAdvertisingStaysQuietInRegion() throws Exception {
        Context context = phone(true);
        // Without multiple-advertisement support, entering the region must not show the
        // internal-error toast checked below.
        shadowOf(Radio.adapter()).setIsMultipleAdvertisementSupported(false);
        startScan(context).didDetermineStateForRegion(MonitorNotifier.INSIDE, null);
        assertFalse(ShadowToast.showedToast("erreur interne bluetooth , redemarrage app requis"));
    }

    /** Enrolment stopped from the page stops the role that its start took. */
    @Test
    public void enrolmentStoppedFromPageStopsAdvertising() throws Exception {
        phone(false);
        MainActivity activity = AppHost.launch();
        AppHost.idle();
        WebView web = AppHost.webView(activity);
        // The enrolment routes are sent straight to the page's WebView client; start takes the
        // advertising role and stop must release it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/enrolment/start");
        assertEquals(1, shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/enrolment/stop");
        AppHost.idle();
        assertEquals(0, shadowOf(Radio.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    /** Enrolment from the page: the role starts, and the reader's first APDU completes it. */
    @Test
    public void enrolmentStartedFromPageFinishesOnReadersFirstApdu() throws Exception {
        Context context = phone(false);
        MainActivity activity = AppHost.launch();
        AppHost.idle();
        WebView web = AppHost.webView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/enrolment/start");
        AppHost.idle();
        List<String> sent = AppHost.pageMessages();
        // The last message to the page reports that enrolment started successfully.
        assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).contains("\"command\":\"enrolmentStart\",\"result\":true"));
        // OreoScan is not started before enrolment completes.
        assertNull(Radio.startedService(OreoScan.class));

        openServer(BlePeripheral.getInstance(context, Utils.getPhoneUuid(context)));
        BluetoothDevice device = Radio.adapter().getRemoteDevice("AA:BB:CC:DD:EE:04");
        reader.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        byte[] apdu = {0x00, (byte) 0xB0, 0x00, 0x00};
        // The first APDU from the reader is answered as usual and also completes the enrolment.
        assertEquals(List.of(apduAnswer(apdu)), send(device, concat(new byte[] {(byte) 0xC7, 4}, apdu)));
        AppHost.idle();
        String messages = String.join("\n", AppHost.pageMessages());
        // The page is told that enrolment succeeded, the phone is marked as enrolled, and OreoScan
        // is started as it is for an enrolled user.
        assertTrue(messages, messages.contains("{\"command\":\"enrollment\",\"success\":0}"));
        assertEquals("true", Utils.readSharedSetting(context, "User_Enrolled", ""));
        assertEquals("com.naturalSecurity.com.action.startForegroundScan", Radio.startedService(OreoScan.class).getAction());
    }
}
