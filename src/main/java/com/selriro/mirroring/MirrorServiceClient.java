/*
 * Connects a caller to TextMirrorService and starts the service first if it is not running. When
 * the service is down, connect registers a one-shot receiver for SERVICE_STARTED_ACTION and then
 * starts the service. The service broadcasts that action from onStartCommand, and the receiver
 * then binds. The ServiceConnection callbacks keep the bound flag current and pass control to
 * onServiceReady and onServiceLost, which subclasses override to use the service. disconnect
 * undoes only the binding.
 */
package com.selriro.mirroring;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class MirrorServiceClient implements ServiceConnection {

    private static final String TAG = MirrorServiceClient.class.getSimpleName();

    private final Context context;

    private TextMirrorService service;
    private boolean bound;
    private BroadcastReceiver receiver;

    public MirrorServiceClient(Context context) {
        this.context = context.getApplicationContext();
        bound = false;
    }

    private void registerStartedReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TextMirrorService.SERVICE_STARTED_ACTION);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Binding waits until the service has announced that it started. The receiver then
                // unregisters itself, so later start broadcasts do not trigger another bind.
                bindMirrorService();
                context.unregisterReceiver(this);
            }
        };
        context.registerReceiver(receiver, filter);
    }

    private void startMirrorService() {
        if (!TextMirrorService.isRunning()) {
            Log.d(TAG, "start screen recording service");
            Intent intent = new Intent(context, TextMirrorService.class);
            context.startService(intent);
        }
    }

    private void bindMirrorService() {
        // Skips the bind once a connection has been reported through onServiceConnected.
        if(!bound) {
            Log.d(TAG, "bind to screen recording service");
            Intent intent = new Intent(context, TextMirrorService.class);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void connect() {
        // The receiver is registered before startService, so the broadcast sent from
        // onStartCommand cannot arrive before anything listens for it.
        if (!TextMirrorService.isRunning()) {
            registerStartedReceiver();
            startMirrorService();
        } else {
            bindMirrorService();
        }
    }

    /**
     * Releases the binding made by connect. A started service keeps running.
     */
    public void disconnect() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
    }

    public void onServiceReady(TextMirrorService service) {}

    public void onServiceLost() {}

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(TAG, "connected to screen recording service");
        // The cast depends on the service returning its in-process LocalBinder from onBind.
        service = ((TextMirrorService.LocalBinder) binder).getService();
        bound = true;
        onServiceReady(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "connection to screen recording service lost");
        // Clearing the flag lets a later connect bind again.
        bound = false;
        onServiceLost();
    }
}
