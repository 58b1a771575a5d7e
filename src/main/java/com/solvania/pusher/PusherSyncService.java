/*
 * Bound service that gives one PusherSyncAdapter to the sync framework. The adapter is created
 * once per process under a lock and shared by every instance of the service, and onBind returns
 * its binder.
 */
package com.solvania.pusher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PusherSyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static PusherSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        PusherTree.withCaller(Log.INFO, 0, "");
        // The lock stops concurrent onCreate calls from building two adapters.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new PusherSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        PusherTree.withCaller(Log.INFO, 0, "");
        // Android runs onCreate before onBind, so the adapter exists here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
