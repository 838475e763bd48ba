/*
 * A test harness that each test builds in setUp and closes in tearDown. Tests start services with
 * start and then poll with await, which keeps delivering recorded starts and draining the main
 * looper until a condition holds. record and awaitBroadcast let a test wait for a particular local
 * broadcast. The services map is the shared state: service, deliverStarts and destroy all go
 * through it, so each service class has at most one live instance at a time.
 */
package com.lordezo.faresabbad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays Android's part for the app under Robolectric, as a new process would: the app's static
 * state cleared, external storage mounted, each service created once and handed the starts that the app records, the cache
 * service's binder handed to whoever binds it, the main looper run while background threads work.
 * It also serves bytes over HTTP on localhost and records local broadcasts.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per service class. destroy removes the entry, so the next start
     * builds a fresh instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts up across all deliveries, so each onStartCommand call gets a distinct start id,
     * beginning at 1.
     */
    private int startId;

    AndroidHost() throws ReflectiveOperationException {
        // Set before anything runs, so the app's storage check finds storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulling every non-final static field of these classes keeps state left by an earlier
        // test out of this one. Final statics are left alone. A non-final primitive static would
        // make set(null, null) throw.
        for (Class<?> type : new Class<?>[] { AudioCacheService.class, AudioService.class,
                PlaylistManager.class })
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        // The cache service is created first, so its binder is registered before any client binds
        // to it.
        service(AudioCacheService.class);
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            Intent intent = new Intent(app, type);
            // create() runs onCreate once. The instance is then stored, so later calls reuse it.
            service = Robolectric.buildService(type, intent).create().get();
            services.put(type, service);
            IBinder binder = service.onBind(intent);
            // Registering the binder makes a bindService call for this component connect to this
            // instance. A service whose onBind returns null can only be started.
            if (binder != null)
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        }
        // cast checks the stored instance against the class the caller asked for.
        return type.cast(service);
    }

    /** Hands each recorded start to its service; Robolectric records binds there too. */
    void deliverStarts() {
        Intent intent;
        // Drains the queue that Robolectric fills from startService and bindService calls. A start
        // issued from inside onStartCommand is picked up by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // An intent with no action, sent to a service whose onBind answers it, is taken as
                // a recorded bind and skipped. A start meant for such a service must therefore
                // carry an action.
                if (intent.getAction() == null && service.onBind(intent) != null)
                    continue;
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException ex) {
                // A recorded intent naming a class that cannot be loaded fails the test.
                throw new AssertionError(ex);
            }
        }
    }

    /** Destroys a service that stopped itself, as Android does; a later start creates a new one. */
    void destroy(Class<?> type) {
        // services.remove returns null for a service that was never created or has already been
        // destroyed, so calling this then throws a NullPointerException.
        services.remove(type).onDestroy();
    }

    /** Starts a service as the app does and hands it the start. */
    void start(Intent intent) {
        app.startService(intent);
        // The start is delivered at once, so it is handled before start returns rather than at the
        // next await.
        deliverStarts();
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    void await(BooleanSupplier condition) {
        // Background threads do real work, so the wait is bounded by wall-clock time rather than
        // by looper steps.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first hands over new starts, then runs work posted to the main thread,
            // such as AsyncTask results and local broadcast deliveries, and only then tests the
            // condition.
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // A short sleep lets background threads make progress without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Filter matching requires the filter to hold every category the intent carries. Adding
        // DEFAULT lets intents that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers run when the main looper is idled, which happens on the test thread,
                // so the plain list is filled and read on one thread.
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** The first recorded broadcast of the action, once it comes. */
    Intent awaitBroadcast(List<Intent> seen, String action) {
        // The intent is looked up again after the wait, because the condition lambda can only
        // return a boolean.
        await(() -> find(seen, action) != null);
        return find(seen, action);
    }

    static Intent find(List<Intent> seen, String action) {
        for (Intent intent : seen)
            if (intent.getAction().endsWith(action))
                return intent;
        return null;
    }

    /** A named pipe in the app's files folder: file work on it waits for the test's side. */
    File pipe(String name) throws Exception {
        File file = app.getFileStreamPath(name);
        // Opening a FIFO blocks until its other end is opened, and writing blocks while it is
        // full. This lets a test catch a service in the middle of a read or a write. It needs the
        // mkfifo command on the machine running the tests.
        if (new ProcessBuilder("mkfifo", file.getPath()).start().waitFor() != 0)
            throw new AssertionError("mkfifo " + file);
        return file;
    }

    /** Serves on localhost at the port (0: any free one) and returns the base URL. */
    String serve(int port, HttpHandler handler) throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        // The port is read back from the bound address, so a request for port 0 still yields a
        // usable URL.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent up front as a fixed Content-Length, and closing the stream
        // afterwards ends the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void close() {
        // stop(0) shuts each server down at once, without waiting for open exchanges to finish.
        for (HttpServer server : servers)
            server.stop(0);
    }
}
