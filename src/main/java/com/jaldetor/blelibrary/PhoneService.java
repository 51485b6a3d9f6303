/*
 * Builds the primary GATT service the peripheral hosts from a list of three UUIDs: index 0 names
 * the service, index 1 a writable characteristic and index 2 a notify and indicate characteristic.
 * Each characteristic gets one readable and writable descriptor. Each call returns a new service
 * object, which BlePeripheral adds to its GATT server.
 */
package com.jaldetor.blelibrary;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.UUID;

public class PhoneService {

    public static final UUID NOTIFY_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID WRITE_DESCRIPTOR =
            UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");

    public BluetoothGattService getBluetoothGattService(ArrayList<UUID> PhoneUUID) {

        // Index 2 must match the UUID BlePeripheral later looks up to send reply notifications.
        BluetoothGattCharacteristic mPhoneCharacteristicNotify = new BluetoothGattCharacteristic(PhoneUUID.get(2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Takes the writes that BlePeripheral buffers under this characteristic's UUID.
        BluetoothGattCharacteristic mPhoneCharacteristicWrite = new BluetoothGattCharacteristic(PhoneUUID.get(1),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        mPhoneCharacteristicNotify.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mPhoneCharacteristicWrite.addDescriptor(new BluetoothGattDescriptor(WRITE_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        // Index 0 must match the service UUID BlePeripheral looks up when sending replies.
        BluetoothGattService mPhoneService = new BluetoothGattService(PhoneUUID.get(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mPhoneService.addCharacteristic(mPhoneCharacteristicNotify);
        mPhoneService.addCharacteristic(mPhoneCharacteristicWrite);

        return mPhoneService;
    }

}
