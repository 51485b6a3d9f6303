package com.jaldetor.vgosselin.Natural_Security.Utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaldetor.vgosselin.Natural_Security.AppHost;
import com.jaldetor.vgosselin.Natural_Security.R;

import java.nio.charset.StandardCharsets;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.robolectric.util.ReflectionHelpers;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

/**
 * The phone's radio for the BLE tests: Bluetooth LE present and on, the beacon library's
 * singletons fresh, an enrolled user; and what the tests read back (the peer id as the native
 * stand-in derives it, a role's GATT server, the scan notification's text).
 */
final class Radio {
    static final String SERIAL = "SERIAL01";
    static final String SESAME = "alice";

    private Radio() {
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) AppHost.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A phone without network, Bluetooth LE on, and (if enrolled) an enrolled user. */
    static Context phone(boolean enrolled) {
        AppHost.start("http://127.0.0.1:9");
        Context context = AppHost.context();
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        Utils.saveSharedSetting(context, "user_first_time", "false");
        Utils.saveSharedSetting(context, "user_serial", SERIAL);
        Utils.saveSharedSetting(context, "user_sesame", SESAME);
        Utils.saveSharedSetting(context, "User_Enrolled", String.valueOf(enrolled));
        return context;
    }

    /** The next service that the app started, or null. */
    static Intent startedService(Class<?> service) {
        Application app = (Application) AppHost.context();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The GATT server that a role (BlePeripheral or BleCentral instance) opened. */
    static BluetoothGattServer server(Object role) {
        return ReflectionHelpers.getField(role, "mGattServer");
    }

    /** The stand-in's peer id: FNV-1a-64 of the serial id, in hex. */
    static String peerId() {
        return hex(fnv(0xcbf29ce484222325L, SERIAL.getBytes(StandardCharsets.UTF_8)));
    }

    static long fnv(long hash, byte[] bytes) {
        for (byte b : bytes) {
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        return hash;
    }

    static String hex(long value) {
        return String.format("%016X", value);
    }

    /** The visible text of the scan notification (id 102). */
    static String scanText() {
        NotificationManager nm = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return text(shadowOf(nm).getNotification(102));
    }

    /** The visible text of a notification's own view (its welcome or its status line). */
    static String text(Notification notification) {
        View view = notification.contentView.apply(AppHost.context(), new FrameLayout(AppHost.context()));
        for (int id : new int[] {R.id.welcome_user_notification, R.id.finger2_notification}) {
            TextView text = view.findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
