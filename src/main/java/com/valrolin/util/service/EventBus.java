/*
 * Connects a component to a service running in the same process. bind starts the binding with
 * BIND_AUTO_CREATE; Android then calls onServiceConnected, and the service object inside the
 * binder goes to the listener. unbind is the counterpart on the same context, and the bound flag
 * makes it harmless to call more than once.
 */
package com.valrolin.util.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Binds a local service and hands the service object itself to a listener. The service returns
 * a LocalBinder from onBind.
 */
public class EventBus implements ServiceConnection {

    public interface ConnectionListener<T> {
        void onServiceConnected(ComponentName name, T service);

        void onServiceDisconnected(ComponentName name);
    }

    /** What a bound service returns from onBind. */
    public static class LocalBinder extends Binder {
        /**
         * The service instance itself, so a client can call its public methods directly.
         */
        public final Service service;

        public LocalBinder(Service service) {
            this.service = service;
        }
    }

    private final Context context;
    /**
     * Raw type so that any listener's service type is accepted; the cast is unchecked, and a
     * mismatch surfaces only inside the listener.
     */
    private final ConnectionListener listener;
    private boolean bound;

    public EventBus(Context context, ConnectionListener<?> listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean bind(Class<? extends Service> serviceClass) {
        // bindService returns false when the service can't be bound; bound then stays false, so
        // unbind does nothing.
        bound = context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public void unbind() {
        if (bound) {
            // Cleared before unbindService so a second call does not unbind twice, which Android
            // rejects with an exception.
            bound = false;
            context.unbindService(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Binders of other kinds, e.g. from a service in another process, are ignored, and the
        // listener is not told.
        if (binder instanceof LocalBinder) {
            listener.onServiceConnected(name, ((LocalBinder) binder).service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process is lost, not on unbind.
        listener.onServiceDisconnected(name);
    }
}
