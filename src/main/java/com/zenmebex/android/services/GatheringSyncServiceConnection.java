/*
 * Handles one activity's binding to the sync service. bindToService optionally starts the service
 * and then binds to it. onServiceConnected registers this object with the service so the abstract
 * callbacks fire, and unbindFromService deregisters it before unbinding. Call bindToService before
 * unbindFromService, since unbinding a connection that was never bound makes unbindService throw
 * IllegalArgumentException.
 */
package com.zenmebex.android.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds an activity to the GatheringSyncService and passes on when its syncs start and stop (on
 * the main thread).
 */
public abstract class GatheringSyncServiceConnection implements ServiceConnection {
    final Activity activity;
    // Whether binding also starts a sync; otherwise the connection only listens.
    final boolean syncOnBind;
    GatheringSyncService service;

    public GatheringSyncServiceConnection(Activity activity, boolean syncOnBind) {
        this.activity = activity;
        this.syncOnBind = syncOnBind;
    }

    public void bindToService() {
        Intent intent = new Intent(activity, GatheringSyncService.class);
        if (syncOnBind) {
            // Starting the service as well as binding to it runs onStartCommand, and so a sync,
            // and keeps the service alive after unbinding until that sync calls stopSelf.
            activity.startService(intent);
        }
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindFromService() {
        if (service != null) {
            // Deregistering first means no sync callback reaches this connection after unbinding.
            service.removeConnection(this);
            service = null;
        }
        activity.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((GatheringSyncService.LocalBinder) binder).getService();
        service.addConnection(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    protected abstract void onSyncStarted(GatheringSyncService service);

    protected abstract void onSyncStopped(GatheringSyncService service);
}
