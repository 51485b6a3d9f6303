/*
 * Holds the state of one outgoing notification transfer: the bytes, the target characteristic, a
 * packet count, a current count, a remainder and a finished flag. Other code sets and reads these
 * fields.
 */
package com.jaldetor.blelibrary.BleUtils;

import android.bluetooth.BluetoothGattCharacteristic;

public class SendNotif {

    private int nbpacket;
    private int count;
    private byte[] data;
    private int rest;
    private BluetoothGattCharacteristic characteristic;
    private Boolean isFinish = false;

    public void resetData(){

        // Clears every field except the characteristic, so the next transfer starts from zero and
        // unfinished.
        nbpacket = 0;
        count = 0;
        rest = 0;
        data = null;
        count = 0;
        isFinish = false;
    }

    public Boolean getFinish() {
        return isFinish;
    }

    public void setFinish(Boolean finish) {
        isFinish = finish;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte[] getData() {
        return data;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getNbpacket() {
        return nbpacket;
    }

    public void setNbpacket(int nbpacket) {
        this.nbpacket = nbpacket;
    }

    public int getRest() {
        return rest;
    }

    public void setRest(int rest) {
        this.rest = rest;
    }
}
