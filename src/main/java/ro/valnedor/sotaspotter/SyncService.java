/*
 * Builds one sync adapter per process, on the first service creation, and keeps it in a static
 * field so that later service instances reuse it and every bind returns that adapter's binder.
 */
package ro.valnedor.sotaspotter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the single SyncAdapter instance and hands its binder to the sync manager.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having already set the static adapter, which the service
        // lifecycle does before any bind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
