package com.jalsaro.dzikirpagipetangoffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part for services under Robolectric, and nothing more: it creates each service
 * once, hands the binder of a service back to whoever binds it, and hands every started intent to
 * its service's onStartCommand. IntentServices then do their work on their own worker thread.
 */
public class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric also records a bind as a started intent; a phone does not start on a bind. */
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    /**
     * The player is Robolectric's MediaPlayer. It is told how long each shipped recording lasts
     * (from its WAV header); an asset reaches it as a descriptor at its offset in the package.
     */
    public ServiceHost() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String folder = "Audio243587/playlist_724173_245788_243587/";
        for (String file : app.getResources().getStringArray(R.array.Audio243587_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + file);
                 InputStream in = app.getAssets().open(folder + file)) {
                ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The running instance of the service class, created (onCreate) on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Makes bindService on this class, with no action or with one of the given actions, connect
     * to the running instance's binder (Robolectric matches a bind by its intent's action and
     * component).
     */
    public ServiceHost bindable(Class<? extends Service> serviceClass, String... actions) {
        IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
        ComponentName component = new ComponentName(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, serviceClass), component, binder);
        binds.add(new Intent(app, serviceClass));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), component, binder);
            binds.add(new Intent(action, null, app, serviceClass));
        }
        return this;
    }

    /**
     * Hands every started intent to its service and lets the main thread and the IntentServices'
     * worker threads run until no work is left.
     */
    public void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleWorkers();
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            if (isBind(intent)) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idleWorkers();
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void idleWorkers() {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                if (looper != null && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
