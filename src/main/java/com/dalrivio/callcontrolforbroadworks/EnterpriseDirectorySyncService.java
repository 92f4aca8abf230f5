package com.dalrivio.callcontrolforbroadworks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the enterprise directory sync adapter to the system's sync manager, which binds this
 * service for a sync that ContactUtil.requestSync asked for (res/xml/syncadapter.xml).
 */
public class EnterpriseDirectorySyncService extends Service {
    private static EnterpriseDirectoryLocalSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (EnterpriseDirectorySyncService.class) {
            if (sSyncAdapter == null)
                sSyncAdapter = new EnterpriseDirectoryLocalSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
