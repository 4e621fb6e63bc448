/*
 * Drives the audio cache service under Robolectric against a local HTTP server, checking the
 * broadcasts it sends and the state it keeps. A receiver records every broadcast name in order,
 * and the server answers each path with that path as its body. Helper methods stand in for the
 * Android host: they start commands, run the IntentServices the service starts, and idle the main
 * looper so posted broadcasts arrive. Each test starts from a fresh service bound through
 * LocalBinder.
 */
package com.privinor.ostpes2011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.privinor.ostpes2011.AudioCache.action.";
    private static final String BROADCAST = "com.privinor.ostpes2011.AudioCache.broadcast.";
    private static final String EXTRA = "com.privinor.ostpes2011.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final Map<String, Intent> lastBroadcast = new HashMap<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Marked mounted so storage checks pass; the last test removes it to see downloads
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "LOADED", "ERROR", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action minus the prefix, such as SAVED, is what the tests compare.
                String name = intent.getAction().substring(BROADCAST.length());
                broadcasts.add(name);
                lastBroadcast.put(name, intent);
            }
        }, filter);

        // Port 0 lets the system choose a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            // A .html path is served as text/html, so a 200 response can still be refused for its
            // type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean acceptsAudio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : acceptsAudio ? 200 : 406, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = boundService(controller);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService boundService(ServiceController<AudioCacheService> controller) {
        // Works only because the service's onBind returns a LocalBinder holding the service
        // itself.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void start(ServiceController<AudioCacheService> target, String action, String extra, String value) {
        // startCommand delivers the intent to onStartCommand; idling the looper then runs whatever
        // the service posted.
        target.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part for each service that was started: creates it and hands it the intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Robolectric records started services without running them, so each one is taken from the
        // queue, built and run synchronously; services started while one is handled are picked up
        // on later passes.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> serviceClass =
                    (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildIntentService(serviceClass, next).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForBroadcast(String name) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, for work that finishes off the main
        // thread; on a timeout it returns quietly and the next assertions fail.
        for (int i = 0; i < 500 && !broadcasts.contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savedCacheLoadsBackIntoANewService() throws Exception {
        // Only senders holding the app's signature permission reach the service's receivers.
        assertEquals(Collections.nCopies(3, "com.privinor.ostpes2011.permission.BROADCAST"),
                shadowOf(app).getRegisteredReceivers().stream()
                        .filter(r -> r.broadcastReceiver.getClass().getEnclosingClass() == AudioCacheService.class)
                        .map(r -> r.broadcastPermission).collect(Collectors.toList()));
        List<String> heard = new ArrayList<>();
        // Only setStatus calls reach the listener, so the two setFilePath calls and setCompleted
        // add nothing to heard.
        service.setListener((fileName, status) -> heard.add(fileName + ":" + status));
        service.setFilePath("http://a/one.mp3", "/music/one.mp3");
        service.setStatusWithProgress("http://a/one.mp3", 40, CacheItem.Status.DOWNLOADING);
        service.setFilePath("http://a/two.mp3", "/music/two.mp3");
        service.setCompleted("http://a/two.mp3", true);
        service.setStatus("http://a/two.mp3", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("http://a/one.mp3:DOWNLOADING", "http://a/two.mp3:READY"), heard);
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts);

        // Saving uses the first service and loading uses a second new one, so the items can only
        // reach the second through the file.
        start(controller, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStartedServices();
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        start(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStartedServices();
        // The first two entries are the STATUS_CHANGE broadcasts from above.
        assertEquals(List.of("SAVED", "LOADED"), broadcasts.subList(2, broadcasts.size()));

        AudioCacheService loaded = boundService(second);
        CacheItem one = loaded.getItem("http://a/one.mp3");
        // Item one round-trips unchanged, including completed false.
        assertEquals(List.of("/music/one.mp3", CacheItem.Status.DOWNLOADING, 40, false),
                List.of(one.filePath, one.status, one.progress, one.completed));
        // Item two has completed true and a path, which is what isCached requires.
        assertTrue(loaded.isCached("http://a/two.mp3"));
        assertEquals("two.mp3", loaded.getFileName("http://a/two.mp3"));

        second.destroy();
        // Destroying the loaded service starts another service with the same file name.
        assertEquals("test_cache.dat", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        start(controller, "LOAD_CACHE", "FILENAME", "no_such_cache.dat");
        runStartedServices();
        // No file of that name exists, so the load broadcasts ERROR and nothing else.
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void downloadsAreCachedOnceAndDeleted() throws Exception {
        String one = base + "/one.mp3";
        start(controller, "DOWNLOAD", "FROM_URI", one);
        // Both requests are queued before either runs.
        start(controller, "DOWNLOAD", "FROM_URI", base + "/two.mp3");
        runStartedServices();
        assertTrue(service.isCached(one) && service.isCached(base + "/two.mp3"));
        File file = new File(service.getFilePath(one));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // The body is the request path, as echoed by the server.
        assertArrayEquals("/one.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(one));
        assertTrue(broadcasts.contains("DOWNLOADING") && broadcasts.contains("DOWNLOADED"));

        // Repeating a cached URI must be answered from the cache, with no download started.
        start(controller, "DOWNLOAD", "FROM_URI", one);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));

        start(controller, "DELETE", "FROM_URI", one);
        waitForBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(one));
        // After a delete the item stays known but goes back to READY.
        assertEquals(CacheItem.Status.READY, service.getStatus(one));
    }

    @Test
    public void failedDownloadsAndDeletesAreErrors() throws Exception {
        // missing.mp3 fails on status 404; page.html gets 200 and fails only on its text/html
        // type.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            start(controller, "DOWNLOAD", "FROM_URI", uri);
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            // Neither failure may leave a file behind at the item's path.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertEquals(2, broadcasts.stream().filter("ERROR"::equals).count());
        broadcasts.clear();

        // A non-empty directory can't be removed by File.delete, which makes the delete fail.
        File folder = new File(service.getCacheDirectory(), "folder.mp3");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setFilePath("http://a/folder.mp3", folder.getPath());
        service.setCompleted("http://a/folder.mp3", true);
        start(controller, "DELETE", "FROM_URI", "http://a/folder.mp3");
        waitForBroadcast("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                lastBroadcast.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start(controller, "DOWNLOAD", "FROM_URI", base + "/three.mp3");
        assertNull(shadowOf(app).getNextStartedService());
        // With storage removed, the request is dropped before the URI becomes known.
        assertFalse(service.isKnown(base + "/three.mp3"));
    }
}
