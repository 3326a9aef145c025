/*
 * Joins the parts of an incoming SMS broadcast into one text. When the last part's sender matches
 * a fixed name, it sends that text within the app as an "otp" local broadcast under the "message"
 * extra.
 */
package net.priratix.eeventtii.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class MySMSBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();
        String msg_from;
        SmsMessage[] msgs = null;
        String msgBody = "";
        if (bundle != null) {
            // ---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                // Parts are appended in PDU order, so a message split in three becomes
                // part0+part1+part2 before the final check runs.
                msgBody += msgs[i].getMessageBody();
                msg_from = msgs[i].getOriginatingAddress();
                String messageAddress = msgs[i].getDisplayOriginatingAddress();
                Log.e("sender", " onReceive: "+msg_from+" "+messageAddress);

                // Only the last iteration can broadcast, and only the last part's originating
                // address is compared, ignoring case; any other sender yields no broadcast at all.
                if (i == msgs.length - 1 && msg_from.equalsIgnoreCase("ExampleSender")) {
                    // local broadcast of the whole OTP message, once its last part is in
                    Intent i2 = new Intent("otp");
                    i2.putExtra("message", msgBody);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i2);
                }
            }
        }
    }
}
