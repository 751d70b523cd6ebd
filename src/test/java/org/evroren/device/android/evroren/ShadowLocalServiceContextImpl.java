package org.evroren.device.android.evroren;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part of a local service binding, which Robolectric leaves out: bindService creates the
 * declared service (once, until it stops itself) and hands its onBind binder to the connection on
 * the main looper. Registered for every test in robolectric.properties; a new test's application
 * gets new services.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLocalServiceContextImpl extends ShadowContextImpl {

    private static final Map<String, Service> sServices = new HashMap<>();
    private static final Map<ServiceConnection, Service> sBindings = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection serviceConnection, int flags) {

        final ComponentName componentName = intent.getComponent();
        Service service = sServices.get(componentName.getClassName());
        if (service == null || shadowOf(service).isStoppedBySelf()
                || service.getApplication() != RuntimeEnvironment.getApplication()) {
            try {
                Class<? extends Service> serviceClass = Class.forName(componentName.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass, intent).create().get();
            } catch (ClassNotFoundException exception) {
                return false;
            }
            sServices.put(componentName.getClassName(), service);
        }
        // As Android, a connection already bound to this service is not told again.
        if (sBindings.put(serviceConnection, service) == service) {
            return true;
        }
        final IBinder binder = service.onBind(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                serviceConnection.onServiceConnected(componentName, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection serviceConnection) {
        sBindings.remove(serviceConnection);
    }
}
