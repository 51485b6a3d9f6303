/*
 * Maps device strings to session numbers using ten fixed slots, where a slot's index is its
 * session number.
 */
package com.jaldetor.blelibrary.BleUtils;

import java.util.ArrayList;
import java.util.Collections;

public class Session
{

    private final int MAX_CAPACITY = 10;
    private ArrayList<String> data;

    public Session()
    {
        data = new ArrayList<String>(MAX_CAPACITY);
        for (int i = 0; i < MAX_CAPACITY; i++)
            data.add(null);
    }

    public int getSession(String device)
    {
        // Returns the lowest slot holding this device, or -1.
        return data.indexOf(device);
    }

    public int addDevice(String device)
    {
        // Takes the lowest free slot and returns its index, or -1 when all ten are taken; it does
        // not check whether the device is already present, so one device can hold two slots.
        int index = data.indexOf(null);
        if (index != -1)
            data.set(index, device);
        return index;
    }

    public void deleteDevice(String device)
    {
        int index = data.indexOf(device);
        if (index != -1)
            data.set(index, null);
    }

    public void clearSessions()
    {
        // Frees every slot, so all ten can be given again.
        if (data != null)
            Collections.fill(data, null);
    }
}
