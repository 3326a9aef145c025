/*
 * Reacts to broadcasts by starting StartOnBootService, but only when the action is the
 * boot-completed one; any other action is ignored.
 */
package net.priratix.eeventtii.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.priratix.eeventtii.service.StartOnBootService;

/**
 * Starts StartOnBootService once the device has booted.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, StartOnBootService.class));
        }
    }
}
