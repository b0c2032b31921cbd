/*
 * Runs a once-a-minute loop on the main thread that asks the application object to check and
 * reboot the device. onCreate posts the first message. Each handled message calls
 * checkAndRebootDevice on the application context cast to IGeoScreenApp, then posts the next
 * message. onDestroy drops pending messages, which ends the loop.
 */
package com.syrelio.budka.taxitv.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;

public class RebootDeviceService extends Service {
    //region Fields
    private final static String TAG = "RebootDeviceService";
    /**
     * Delay between checks in milliseconds: 60*1000 = 60000, one minute.
     */
    public static final int CheckInterval = 60*1000;

    private final RebootDeviceServiceHandler taskHandler;
    //endregion

    //region Methods
    public RebootDeviceService() {
        // Bound to the main looper, so checks run on the UI thread; it exists before onCreate
        // posts the first message to it.
        taskHandler = new RebootDeviceServiceHandler(Looper.getMainLooper(),this);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onCreate() {
        super.onCreate();
        //Timers
        taskHandler.sendEmptyMessageDelayed(0,CheckInterval);
    }

    @Override
    public void onDestroy() {
        //Handlers
        taskHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    //endregion

    //region Nested Classes
    private static class RebootDeviceServiceHandler extends Handler {
        //region Fields
        final private Context serviceContext;
        //endregion

        //region Methods
        public RebootDeviceServiceHandler(Looper looper, Context serviceContext) {
            super(looper);
            this.serviceContext = serviceContext;
        }

        @Override
        public void handleMessage(Message msg) {
            //Check reboot device
            IGeoScreenApp app = (IGeoScreenApp) this.serviceContext.getApplicationContext();
            // The cast above throws ClassCastException if the application does not implement
            // IGeoScreenApp; on null this branch only logs, and the next check is still scheduled.
            if (app != null)
                app.checkAndRebootDevice();
            else
                Log.d(TAG,"RebootDeviceServiceHandler::handleMessage - app is null");
            //Next check
            sendEmptyMessageDelayed(0,CheckInterval);
        }
        //endregion
    }
    //endregion
}
