/*
 * After a device boot finishes, logs the event and restarts the OreoScan service with its start
 * action, but only when the user is enrolled and the Bluetooth setting is on. It uses the same
 * defaults as the service: not enrolled and enabled.
 */
package com.jaldetor.vgosselin.Natural_Security.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jaldetor.jaldetor.com.amanshs3lib.Utils.Logger;
import jaldetor.jaldetor.com.amanshs3lib.Utils.Utils;

public class RebootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is compared without regard to case, and any other broadcast is ignored.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            Logger activityLog = new Logger(context);
            activityLog.append("#Device", "device booted");
            Boolean isUserEnrolled = Boolean.valueOf(Utils.readSharedSetting(context, "User_Enrolled", "false"));
            Boolean isServiceEnable = Boolean.valueOf(Utils.readSharedSetting(context, "Bluetooth_Enable", "true"));
            if (isServiceEnable && isUserEnrolled) {
                activityLog.append("#Device", "restart service on device boot");
                Intent startScanIntent = new Intent(context, OreoScan.class);
                startScanIntent.setAction(Constants.ACTION.STARTFOREGROUND_SCAN_ACTION);
                // The service runs its own setting checks again before binding the beacon manager.
                context.startService(startScanIntent);
            }
        }
    }
}
