/*
 * Keeps a started service pinging a ResultReceiver carried in its start intent. Each start swaps
 * in the new intent and restarts one timer loop on a shared Handler, and destruction cancels that
 * loop.
 */
package com.galdalio.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

public class ConnectionService extends Service {
    /**
     * Bound to the looper of the thread that creates the service, so the runnable runs there.
     */
    public Handler handler = new Handler();
    public Intent intent;
    // Sends a ping to the caller's ResultReceiver once a minute
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(intent!=null) {
                ResultReceiver receiver = intent.getParcelableExtra("receiver");
                if(receiver!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ping", "ping to Service!");
                    receiver.send(1, bundle);
                }

            }
            // Reschedules even without a receiver, so the loop lasts until onDestroy removes it.
            handler.postDelayed(this, 60*1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("TimerService", "Service onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TimerService", "Service onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        Log.d("TimerService", "Service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("TimerService", "Service onStartCommand");
        this.intent = intent;
        // Cancelling before posting keeps a single loop alive when the service is started again.
        handler.removeCallbacks(runnable);
        handler.post(runnable);

        // A sticky restart may pass a null intent, which the runnable tolerates.
        return START_STICKY;
    }
}
