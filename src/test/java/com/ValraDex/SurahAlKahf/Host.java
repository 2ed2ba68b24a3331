/*
 * Sets up the Robolectric process for the app's tests and drives the services in it. The
 * constructor clears the app's static state, then registers bindings so that bindService reaches
 * the single instance per service class kept in services. pump alternates between idling the main
 * looper and delivering the next started intent to that cached instance, and it drops
 * IntentServices that stopped themselves; await and advance are built on pump. startServer answers
 * HTTP from pages or from files under stubs, sends files in 512-byte pieces and counts requests
 * per path. Because the constructor replaces the LocalBroadcastManager instance, receivers must be
 * registered through listen after it.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part in the tests: creates the services the app starts or binds, hands them their
 * intents, and serves stubs/ on 127.0.0.1:8765 as the media server the resources name.
 */
final class Host {
    /**
     * Matches the address startServer binds, so tests can compare track URLs against it.
     */
    static final String SERVER = "http://127.0.0.1:8765/";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by the bindings made in the constructor and by the
     * starts that pump delivers; recycleStoppedWorkers removes entries, so the next start creates
     * a new instance.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    private HttpServer server;
    /** Pages served in place of stubs/ files, by path. */
    final Map<String, String> pages = new HashMap<>();
    /** How long the server waits after each 512 bytes of a file, as a slow server does. */
    volatile long pieceDelayMillis;
    /** How many requests each path had. */
    final Map<String, Integer> requests = new java.util.concurrent.ConcurrentHashMap<>();

    Host() {
        // Static state of the app outlives a test in Robolectric's class loader; a device starts
        // each process without it.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Clears the broadcast manager singleton so receivers registered in an earlier test
        // neither hear nor keep this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio230117_PlaylistManager.setCurrentPlaylist(null);
        Podcast28959_PlaylistManager.setCurrentPlaylist(null);
        // Every track is a one-second sound that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Granted up front so code that writes external storage goes on without a permission
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each bind call creates the service through service(), so AudioService and
        // AudioCacheService have already run onCreate before a test acts.
        bind(AudioService.class, "com.ValraDex.SurahAlKahf.audio.action.START");
        bind(AudioService.class, "com.ValraDex.SurahAlKahf.audio.action.PLAY");
        bind(AudioCacheService.class, "com.ValraDex.SurahAlKahf.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.setupService(type);
            services.put(type, service);
        }
        return (T) service;
    }

    /** Binding with that action reaches the one instance of the service. */
    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // Registers the binder that onBind returns for intents with this action and component,
        // which is what the app's bindService then receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    /** Delivers started intents and runs the main thread until nothing more is asked. */
    void pump() {
        // At most 100 rounds, so a service that keeps starting services cannot loop forever; the
        // normal exit is the return once no started intent is left.
        for (int round = 0; round < 100; round++) {
            // Idles first so main-thread work posted by the previous delivery, including further
            // startService calls, runs before the next intent is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                // The target is found from the intent's component class name, and round doubles as
                // the start id.
                Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, round);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Runs after every delivery so a worker that finished on this intent is gone before
            // the next one is handled.
            recycleStoppedWorkers();
        }
    }

    /** A worker service that stopped itself goes, as on a device, once its queue is done. */
    private void recycleStoppedWorkers() {
        // For an IntentService that called stopSelf, idles its worker looper so queued intents
        // finish, then calls onDestroy and drops it from the map.
        services.entrySet().removeIf(entry -> {
            Service service = entry.getValue();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
                service.onDestroy();
                return true;
            }
            return false;
        });
    }

    /** Long-presses the view and picks the entry of its context menu. */
    void choose(View view, int entry) {
        // Matches the item by the text of the string resource, compared with each adapter item's
        // toString.
        String wanted = view.getContext().getString(entry);
        view.performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (wanted.equals(entries.getAdapter().getItem(i).toString())) {
                // Pumps after the click so any service the chosen entry starts is delivered before
                // the caller checks.
                entries.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        // Reached only when no entry of the dialog has the wanted text.
        throw new AssertionError(wanted + " is not offered");
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    void await(String what, BooleanSupplier condition) {
        // Uses a wall-clock deadline because worker threads and the HTTP server run in real time;
        // each round pumps, checks, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main thread's clock run, for timers and the player. */
    void advance(Duration time) {
        pump();
        // idleFor moves Robolectric's main-looper clock; pumping before and after delivers starts
        // that were queued and those that the fired timers cause.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        pump();
    }

    /** Records the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        // Filled on the main thread as broadcasts arrive, so callers read a live list that grows
        // during pump.
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter matches only intents whose categories it all contains, so adding
        // DEFAULT lets broadcasts carrying that category match as well as ones with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    void startServer() throws IOException {
        // Binds loopback only on the fixed port, so a server left running by another test makes
        // this throw.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before answering, so requests that get a 404 are counted too.
            requests.merge(path, 1, Integer::sum);
            // Drops the leading slash and resolves the path against stubs in the working
            // directory.
            File file = new File("stubs", path.substring(1));
            // An entry in pages takes precedence over a file with the same path.
            if (pages.containsKey(path)) {
                byte[] body = pages.get(path).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (!file.isFile()) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".html") ? "text/html" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // A 1300-byte file goes out as 512, 512 and 276 bytes with a pause after each,
                    // so with pieceDelayMillis at 2000 it takes about six seconds.
                    for (int sent = 0; sent < body.length; sent += 512) {
                        out.write(body, sent, Math.min(512, body.length - sent));
                        out.flush();
                        sleep(pieceDelayMillis);
                    }
                } catch (IOException e) {
                    // the client went away
                }
            }
            // Closing here ends the exchange on every branch, including the page and 404 answers.
            exchange.close();
        });
        server.start();
    }

    void stopServer() {
        if (server != null) {
            // Stops at once, without waiting for exchanges still being sent.
            server.stop(0);
            server = null;
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
