/*
 * Forwards every broadcast it receives to LejentService as a start-service intent with the same
 * action, so the service decides what the broadcast means. A start that fails is only logged.
 */
package com.lorvifen.homework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvifen.homework.service.LejentService;

import unnamed.LogUtil;

/**
 * Gets AlarmScheduler's minute alarm (com.lorvifen.homework.ALARM) and hands it to LejentService,
 * whose CommandDispatcher wakes the answer pulls.
 */
public class LejentAndroidReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, LejentService.class);
        // The service can tell which broadcast arrived only from the copied action. The
        // broadcast's extras are not carried over.
        service.setAction(intent.getAction());
        try {
            context.startService(service);
        } catch (Throwable e) {
            // Newer Androids refuse a service start from the background; the next alarm tries again.
            LogUtil.error("LejentAndroidReceiver", "starting service, error " + e);
        }
    }
}
