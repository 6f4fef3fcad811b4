/*
 * Reacts to phone-state and SMS broadcasts. For a ringing phone or a received SMS it shows a toast
 * and sends a broadcast with its own notification action. When ActivityInstanceDataHolder holds a
 * WellfitService, it then calls peekQueue followed by the matching notify method. Off-hook and
 * idle states only show a toast. Any exception, such as one from a missing action or state extra,
 * is caught and printed, so it is not passed on.
 */
package com.welberel.wellfit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.ToastUtil;

public class IncommingCallReceiver extends BroadcastReceiver {
    final String TAG = "Welberel/IncommingCallReceiver";
    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent myIntent = new Intent();
            // Read from a static holder and possibly null; both branches check it before use.
            WellfitService wellfitService = ActivityInstanceDataHolder.WellfitService;

            //Phone
            if(intent.getAction().equals(PHONE_STATE)){
                String extra_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // A missing EXTRA_STATE makes this call throw a NullPointerException, which ends
                // up in the catch below.
                if(extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    ToastUtil.show(context, "Phone Is Ringing", false, false);
                    myIntent.setAction("com.welberel.action.getnotify.NOTIFICATION_LISTENER_PHONE");
                    context.sendBroadcast(myIntent);

                    if(wellfitService != null) {
                        wellfitService.peekQueue();
                        wellfitService.notifyComingCall(1, true);
                    }
                }else if(extra_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    ToastUtil.show(context, "Call Recieved", false, false);
                }else if(extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    ToastUtil.show(context, "Phone Is Idle", false, false);
                }
            }
            //SMS
            else if(intent.getAction().equals(SMS_RECEIVED)) {
                DebugUtil.d(TAG, "SMS_RECEIVED");
                ToastUtil.show(context, "SMS Message Received", false, false);
                myIntent.setAction("com.welberel.action.getnotify.NOTIFICATION_LISTENER_SMS");
                context.sendBroadcast(myIntent);

                if(wellfitService != null) {
                    wellfitService.peekQueue();
                    wellfitService.notifyNewSMS(1, true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
