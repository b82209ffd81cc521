package com.evririx.surahalwaqia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, which Robolectric leaves to its user: runs the services the app starts and
 * binds. A started Service keeps one instance and gets each intent through onStartCommand; an
 * IntentService gets a fresh instance that handles its intent on the calling thread.
 */
public final class Host {
    /**
     * One controller per service class, so a started Service keeps its instance across intents and
     * binds.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    /**
     * A fresh process: no static state left from an earlier run. Also stands in for the device's
     * media: every track plays as three seconds of audio.
     */
    public Host() {
        // These statics outlive a test; left set, an earlier test's broadcast receivers, caches or
        // playlist would carry over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio528802_PlaylistManager.setCurrentPlaylist(null);
        // Duration 3000 ms and preparation delay 0, so every track prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registered before any run(), so a bind made during the activity's setup already finds
        // the instance.
        bind(AudioService.class, "com.evririx.surahalwaqia.audio.action.START");
        bind(AudioService.class, "com.evririx.surahalwaqia.audio.action.PLAY");
        bind(AudioCacheService.class, "com.evririx.surahalwaqia.AudioCache.action.START");
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<?> controller(Class<? extends Service> type) {
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            // create() only; onStartCommand comes later from run(), once per started intent.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Lets bindService with this action reach the running instance of the service. */
    public void bind(Class<? extends Service> type, String action) {
        Service service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(new Intent(action)));
    }

    /**
     * Marks the playlist manager's worker as part-way through a load or expand, as it records
     * itself; the worker here runs whole when run() reaches it, so it is never seen part-way.
     */
    public void managerStatus(PlaylistStatus status) {
        app.getSharedPreferences("com.evririx.surahalwaqia.Audio528802.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void run() {
        for (int startId = 1; ; startId++) {
            // Idling first queues any services that posted work or broadcasts start; the loop ends
            // only when none is left after idling.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type;
            try {
                // Every started intent must name its component; an implicit one fails here.
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // A new instance per intent, destroyed after handling, so nothing carries over
                // between intents.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                controller(type).withIntent(intent).startCommand(0, startId);
            }
        }
    }
}
