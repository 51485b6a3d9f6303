package com.jaldetor.blelibrary.BleUtils;

import java.io.ByteArrayOutputStream;

/**
 * Collects the packets that one device writes to one characteristic until the whole frame has
 * arrived. The total size and the count received so far are set by the caller.
 */
public class Buffer {

    private final String deviceAddress;
    private final String uuid;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int receiveSoFar = 0;
    private int totalSize = 0;

    public Buffer(String deviceAddress, String uuid) {
        this.deviceAddress = deviceAddress;
        this.uuid = uuid;
    }

    public void addData(byte[] packet) {
        data.write(packet, 0, packet.length);
    }

    public byte[] getFullData() {
        return data.toByteArray();
    }

    public void clearData() {
        data.reset();
        receiveSoFar = 0;
        totalSize = 0;
    }

    public int getReceiveSoFar() {
        return receiveSoFar;
    }

    public void setReceiveSoFar(int receiveSoFar) {
        this.receiveSoFar = receiveSoFar;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getUUID() {
        return uuid;
    }
}
