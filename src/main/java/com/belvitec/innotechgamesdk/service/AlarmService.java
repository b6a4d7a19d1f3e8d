/*
 * Sends a heartbeat on each start. Before sending, it schedules its own next start 5 minutes later
 * through AlarmManager, so the beats chain on. If the heart call reports code 10400, the pending
 * start is cancelled and the service stops itself.
 */
package com.belvitec.innotechgamesdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKListener;
import com.belvitec.innotechgamesdk.util.L;

/**
 * Heartbeat: each start sends one heart and has AlarmManager start it again in 5 minutes, until
 * the server answers 10400 (token no longer valid).
 */
public class AlarmService extends Service {

    private static final long HEART_INTERVAL_MILLIS = 5 * 60 * 1000L;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A shared counter that is raised and logged on every start.
        ConstantsValues.heartbeatsNumber++;
        L.e("heartbeat " + ConstantsValues.heartbeatsNumber);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Scheduled before the heart call, so the chain continues even if that call never reports
        // back. ELAPSED_REALTIME does not wake a sleeping device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + HEART_INTERVAL_MILLIS, nextStart());
        InnotechMethod.heart(this, new IInnotechSDKListener() {
            @Override
            public void onResult(int code, String msg) {
                if (code == 10400) {
                    // nextStart builds an equal PendingIntent with the same request code and
                    // intent, so cancel removes the alarm set above.
                    alarmManager.cancel(nextStart());
                    stopSelf();
                }
            }
        });
        // The system does not restart the service if it is killed, so only the alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    private PendingIntent nextStart() {
        return PendingIntent.getService(this, 0, new Intent(this, AlarmService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
