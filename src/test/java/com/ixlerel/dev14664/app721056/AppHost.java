/*
 * Stands in for the Android system in Robolectric tests. The constructor clears static state left
 * by earlier tests, makes AsyncTasks run inline and media two seconds long, and registers binders
 * for single shared service instances. service returns one instance per class, so binds, starts
 * and direct calls all reach the same object. pump alternates between running the main looper and
 * passing the next started intent to run, which calls the service synchronously on the caller's
 * thread.
 */
package com.ixlerel.dev14664.app721056;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Android for the app under Robolectric: it creates the services the screens
 * bind, runs each service a screen starts, and lets tracks of two seconds play.
 */
final class AppHost {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        // Each test is a new process: no broadcast receivers or cache maps of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared before any service is created below, so the services built for binding start
        // from empty cache maps.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // With this executor, a task's background step runs on the thread that executes the task
        // and finishes before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a duration of TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A bundled file is known by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The screens bind the cache service by its class alone and the player with their intents.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
        // service creates each instance once, so the binders handed to binding screens wrap the
        // same objects that tests later get from service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // IntentServices need Robolectric's own builder; both builders call onCreate before
            // the instance is cached.
            service = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create().get()
                    : Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
        return controller;
    }

    /** Runs what is posted to the main thread and each service started, until all is quiet. */
    void pump() {
        // The 200-round cap turns a cycle of services starting each other into an exception
        // instead of a hang.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // One started intent is taken per round, so intents queued while it runs are picked up
            // in later rounds.
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            run(started);
        }
        throw new IllegalStateException("services keep starting each other");
    }

    void run(Intent intent) {
        try {
            // Only explicit intents can be run, since the class is read from the intent's
            // component.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (!(service instanceof IntentService)) {
                // Robolectric lists binds beside starts; a bind carries no action here.
                if (intent.getAction() != null) {
                    // Every start uses start id 1.
                    service.onStartCommand(intent, 0, 1);
                }
            } else if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                // A cancel acts at once on the main thread, beside the queued work.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Calling onHandleIntent by reflection runs the work at once on the caller's
                // thread, not on the service's worker thread, which lets a test run a download
                // from a thread of its own.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without the default category in the filter, broadcasts that carry it, as the app's
        // answers do, would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // LocalBroadcastManager delivers through the main looper, so the list fills only after
        // pump or an idle.
        return received;
    }

    /** Lets the clock run, so tracks play on. */
    void play(long millis) {
        // Moving the looper's clock forward fires the posts that fall due within millis, and pump
        // then runs whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        pump();
    }
}
