package com.mivorio.dev137436.app246770;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the services the app starts: one instance per service class runs
 * each started intent. Local broadcasts of the given actions are recorded.
 */
class ServiceRunner {

    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    ServiceRunner(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> controller(String name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        return controller;
    }

    <S extends Service> S service(Class<S> type) throws ClassNotFoundException {
        return type.cast(controller(type.getName()).get());
    }

    /**
     * Hands the next intent the app started to its service; false when there is none.
     */
    boolean runNextStarted() throws ClassNotFoundException {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            controller(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
        }
        return started != null;
    }

    /**
     * Runs started services and the main looper until a broadcast of one of the actions comes,
     * and takes it.
     */
    Intent await(String... actions) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = runNextStarted();
            for (Intent intent : received) {
                if (Arrays.asList(actions).contains(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            if (!started) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError(Arrays.toString(actions) + " did not come; got " + received);
    }

    /**
     * Ends the services and the recording, so nothing reaches the next test.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
