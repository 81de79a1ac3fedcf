/*
 * Shared setup for the app's Robolectric tests. Before each test, a JDK HttpServer starts on a
 * free loopback port; tests register fixed bodies or custom handlers on paths under base and stop
 * the server afterwards. The static helpers start MainActivity, grant storage permission, and
 * reach the download dialog, either by tag or by setting the fields MainActivity fills once it
 * finds a video. waitFor keeps the main looper running while server threads and background
 * download work proceed, so posted results reach the UI.
 */
package com.galdarix.mp4videodownloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does, with a web server on 127.0.0.1 for pages and files. */
abstract class AppTestBase {
    HttpServer server;
    String base;

    @Before
    public void startServer() throws IOException {
        // Static state survives from one test to the next in the same JVM, so the interstitial
        // counter is reset to the value the interstitial test starts from.
        MainActivity.adShowCount = 5;
        // FileProvider keeps its roots in a static cache, while each test has its own external storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Port 0 lets the OS choose a free port, so tests never collide over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets its own thread, so a handler waiting on a latch never blocks other
        // segment requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Read back after start, because only then is the chosen port known.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void serve(String path, String body) {
        serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    void serve(String path, byte[] body) {
        handle(path, exchange -> send(exchange, body));
    }

    void handle(String path, HttpHandler handler) {
        // HttpServer routes a request to the context with the longest matching path prefix; a path
        // with no matching context gets a 404.
        server.createContext(path, handler);
    }

    static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        // The exact length is declared, so the client sees the whole body; a length of 0 would
        // make HttpServer use chunked transfer instead.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, while tasks and servers work on their threads. */
    static void waitFor(BooleanSupplier condition) {
        // Gives background downloads 10 seconds of wall-clock time before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs tasks that background work has posted to the main thread; without this step,
            // the UI changes the condition checks would never happen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static DownloadDialogFragment dialogOf(MainActivity activity) {
        // Idling first lets the pending fragment transaction commit, so a dialog that was just
        // shown or dismissed is found, or missed, reliably.
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment_MG00");
    }

    /** Shows the download dialog as MainActivity does once a video or a playlist is found. */
    static DownloadDialogFragment showDialog(MainActivity activity, String video, String playlist) {
        // Sets the same fields MainActivity fills on discovery: an empty video string means only a
        // playlist was found, and an empty playlist string means only a direct video.
        activity.directVideoUrl = video;
        activity.resolvedUrl = playlist;
        activity.showDownloadDialog();
        return dialogOf(activity);
    }
}
