package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for the parts of Android that Robolectric leaves to the test: it creates each service
 * once, hands the screens the binders they bind to, delivers every started service intent to its
 * service, and serves the data's http://localhost:8089 URLs. It also opens the screens and picks their
 * rows' context-menu entries for the tests.
 */
final class AndroidHost {
    static final String P = "com.garlevex.fulltudj.viralmo.";
    final Application app;
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<String, byte[]> pages = new HashMap<>();
    final Map<String, String> types = new HashMap<>();
    HttpServer server;
    private int startId;

    AndroidHost(Application app) {
        this.app = app;
        // Each test is a new process to the app: nothing static of an earlier test stays, and its
        // screens do not hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio589211_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio589222_PlaylistManager.class, "loadedPlaylist", null);
        bind(AudioService.class, P + "audio.action.START");
        bind(AudioService.class, P + "audio.action.PLAY");
        bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Opens a screen as the launcher does and waits until its rows (the expanded ones for Audio589222) show. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, null);
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2 && list.getChildCount() > 2);
        settle();
        return screen;
    }

    /** The row's context menu, built through the row's own listener as a long press builds it. */
    ContextMenuBuilder menu(Activity screen, int row) {
        settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Selects the entry of the group in the row's context menu, which the screen handles. */
    void choose(Activity screen, int row, int group) {
        ContextMenuBuilder menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no entry " + group + " in the menu of row " + row);
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            sleep(20);
        }
    }

    /** Runs the main looper and delivers the started services that are waiting. */
    void settle() {
        ShadowApplication shadow = shadowOf(app);
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                service(type.asSubclass(Service.class));
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves the given bytes at a path of http://localhost:8089. */
    void serve(String path, String type, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
            server.createContext("/", exchange -> {
                byte[] page = pages.get(exchange.getRequestURI().getPath());
                if (page == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
                    exchange.sendResponseHeaders(200, page.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(page);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        pages.put(path, body);
        types.put(path, type);
    }

    /** Serves the pages that the track data names: a remote file, a playlist and a stream status page. */
    AndroidHost serveData() throws IOException {
        byte[] wav = new byte[2048];
        serve("/audio/evening.wav", "audio/x-wav", wav);
        serve("/audio/night.wav", "audio/x-wav", wav);
        serve("/playlists/mix.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:120,Night Walk\n/audio/night.wav\n"
                + "#EXTINF:-1,Mix Radio\nhttp://localhost:8089/radio2\n").getBytes("UTF-8"));
        serve("/radio/7.html", "text/html", "<html><body>3,1,9,50,7,128,Blue Sky, Live</body></html>".getBytes("UTF-8"));
        return this;
    }

    /** Ends the test as Android ends the process: the services are destroyed and the server stops. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }
}
