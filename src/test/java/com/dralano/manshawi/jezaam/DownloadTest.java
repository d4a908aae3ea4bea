/*
 * Tests downloads through AudioCacheService against an HttpServer that the test binds to a free
 * loopback port, and tests deletion of cached files. Before each test, serve starts the server:
 * paths under /audio/ answer with their own path as an audio/mpeg body, and /page answers with
 * HTML. Every status change that the service reports to its listener is kept as a "path=STATUS"
 * string with the base stripped, so the whole order of changes is checked as one string. Each
 * download runs as a FileDownloader that runNext executes one at a time. The server is stopped
 * after each test.
 */
package com.dralano.manshawi.jezaam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads from a server of the test's own on 127.0.0.1, and deletes. */
public class DownloadTest extends ServiceTestBase {

    private final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Filled by the listener set in serve, in the order the service reports changes.
     */
    private final List<String> statuses = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            // The body is the request path, for example "/audio/a.mp3", which is 12 bytes; this
            // lets each cached file be checked against its own URI.
            byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Passing the exact body length sends a fixed Content-Length rather than a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 6 is the byte length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // substring(base.length()) drops the scheme, host and port, so a key like base +
        // "/audio/a.mp3" is recorded as "/audio/a.mp3".
        service.setListener((key, status) -> statuses.add(key.substring(base.length()) + "=" + status));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static Intent download(String uri) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(AudioCacheService.FROM_URI, uri);
    }

    @Test
    public void downloadsTwoFiles() throws Exception {
        record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String a = base + "/audio/a.mp3";
        String b = base + "/audio/b.mp3";
        // The first download comes through a start command with autoplay, and the second through
        // download(b); both are queued before either runs, as the two leading QUEUED entries show.
        service.onStartCommand(download(a).putExtra(AudioCacheService.AUTOPLAY, true)
                .putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplay), 0, 1);
        assertTrue(service.download(b));
        // This runs only a's downloader; b is still waiting while the notification and foreground
        // state are checked.
        runNext(FileDownloader.class);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(service.getFileName(a), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 12 is the byte length of a's body, "/audio/a.mp3".
        assertEquals(12, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service is expected to stay in the foreground while b is queued and to leave it only
        // after the last download.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Each file must sit directly in the cache directory and hold its own URI path as content.
        for (String uri : new String[] {a, b}) {
            File file = new File(service.getPath(uri));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(uri.substring(base.length()).getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
            assertTrue(service.getItem(uri).flag);
        }
        assertEquals("[/audio/a.mp3=QUEUED, /audio/b.mp3=QUEUED, /audio/a.mp3=DOWNLOADING, /audio/a.mp3=DOWNLOADED,"
                + " /audio/b.mp3=DOWNLOADING, /audio/b.mp3=DOWNLOADED]", statuses.toString());
        assertEquals(b, last(CACHE + "broadcast.DOWNLOADING").getStringExtra(AudioCacheService.FROM_URI));
        Intent downloaded = last(CACHE + "broadcast.DOWNLOADED");
        assertEquals(b, downloaded.getStringExtra(AudioCacheService.FROM_URI));
        assertEquals(service.getPath(b), downloaded.getStringExtra(AudioCacheService.TO_PATH));
    }

    @Test
    public void refusedDownloadsEndInError() {
        record(CACHE + "broadcast.ERROR");
        // /page is refused for its HTML type, and /missing.mp3 matches no server context, so the
        // server answers 404.
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            service.onStartCommand(download(base + path), 0, 1);
            // The target path is read before the downloader runs, so the test can check afterwards
            // that no partial file was left.
            File file = new File(service.getPath(base + path));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + path).status);
            assertFalse(file.exists());
        }
        // The ERROR broadcasts come in loop order, and each FILE extra carries the reason for its
        // refusal.
        assertTrue(broadcasts.get(0).getStringExtra(AudioCacheService.FILE).contains("text/html"));
        assertTrue(broadcasts.get(1).getStringExtra(AudioCacheService.FILE).contains("404"));
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        record(CACHE + "broadcast.ALREADY_IN_CACHE");
        File file = File.createTempFile("cached", ".mp3");
        service.setStatus(base + "/audio/a.mp3", CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath(base + "/audio/a.mp3", file.getPath());
        // The item is DOWNLOADED and its path points to an existing file, so no FileDownloader is
        // expected; the service answers ALREADY_IN_CACHE and sets the item to READY.
        service.onStartCommand(download(base + "/audio/a.mp3"), 0, 1);
        idle();
        assertEquals(file.getPath(), last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(AudioCacheService.TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem(base + "/audio/a.mp3").status);
        assertNull(shadowOf(app).getNextStartedService());
        // download returns false for an empty URI, and no foreground notification is posted during
        // the whole test.
        assertFalse(service.download(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        record(CACHE + "broadcast.DELETED");
        String uri = base + "/audio/a.mp3";
        File file = File.createTempFile("cached", ".mp3");
        service.setFlag(uri, true);
        service.cacheMap.setPath(uri, file.getPath());
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(AudioCacheService.FROM_URI, uri), 0, 1);
        // Deletion runs on a background thread, so the test waits for the DELETED broadcast before
        // checking the file.
        await(() -> !broadcasts.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).flag);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(uri, broadcasts.get(0).getStringExtra(AudioCacheService.FROM_URI));
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(AudioCacheService.TO_PATH));

        // a delete that ends after the service stopped.
        service.cacheMap.setPath(uri, file.getPath());
        // The && stops here if the file could not be recreated, so delete runs only with a file in
        // place.
        assertTrue(file.createNewFile() && service.delete(uri));
        // The service is destroyed right after the delete starts; a second DELETED broadcast must
        // still arrive and the file must still be removed.
        service.onDestroy();
        await(() -> broadcasts.size() == 2);
        assertFalse(file.exists());
    }
}
