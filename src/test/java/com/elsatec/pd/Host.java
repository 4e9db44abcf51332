package com.elsatec.pd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the launcher: creates the services that the app starts or
 * binds (one instance a class, as Android keeps them), hands them their intents, and idles the
 * main looper while a test waits for a local broadcast.
 */
final class Host {
    /**
     * One instance a class, as Android keeps them; emptied when the application changes.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application owner;

    private Host() { }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // Each test runs with a new Application, so the services of the previous one are dropped.
        if (owner != app()) {
            services.clear();
            owner = app();
        }
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            // A bindService on the app then connects to this instance's binder.
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), cls), service.onBind(new Intent(app(), cls)));
        }
        return (T) service;
    }

    /** Hands the intent to its service, as startService does. */
    static <T extends Service> T start(Class<T> cls, Intent intent) {
        T service = service(cls);
        // Flags 0 and start id 1 on every call.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Runs every service intent that the app has started since the last call. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        // Each started intent goes to its service, which may start more; the loop runs until none
        // are left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Destroys every service, as when the app's process ends. */
    static void stopAll() {
        for (Service service : services.values())
            service.onDestroy();
        services.clear();
    }

    /** Runs the main looper and the started services once. */
    static void idle() {
        runStartedServices();
        // The looper runs after the services, so what they post is handled in the same round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part until the condition holds, for five seconds at most, and asserts it. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with 10 ms of sleep come to about five seconds, plus the time spent idling.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            // Lets broadcasts carrying CATEGORY_DEFAULT match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept until a test clears the list, so await may also find a broadcast from earlier.
            received.add(intent);
        }

        /** Waits, doing the host's part, until a broadcast of the action has come; null if none. */
        Intent await(String action, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            // Do-while, so a timeout of 0 still idles and checks once.
            do {
                idle();
                for (Intent intent : received)
                    if (action.equals(intent.getAction()))
                        return intent;
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
            return null;
        }
    }
}
