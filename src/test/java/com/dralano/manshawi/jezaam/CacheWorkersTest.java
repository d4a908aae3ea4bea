/*
 * Tests the background workers that the audio cache service hands index work to: a saver that
 * writes a cache map to a file, a loader that reads, selects or merges an index, and an updater
 * that records a finished download in an index other than the current one. Each test drives the
 * service through onStartCommand, selectCache or a broadcast, then runNext runs the started
 * IntentService on the test thread. idle then delivers the local broadcasts, which record
 * captures. Saved files are read back through a new AudioCacheMap, so the checks go through the
 * same load method as the service's own maps.
 */
package com.dralano.manshawi.jezaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/** The saver, loader and updater that AudioCacheService starts. */
public class CacheWorkersTest extends ServiceTestBase {

    /**
     * create() has already run onCreate, and JUnit builds a new test object for each test method,
     * so each test gets its own service instance.
     */
    private final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

    /**
     * Reads an index file that a worker wrote into a new map, built the same way as the other maps
     * in this test.
     */
    private AudioCacheMap savedIndex(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(app, filename);
        return map;
    }

    /**
     * For example, name "SAVE_CACHE" gives the action CACHE + "action.SAVE_CACHE", with the index
     * file name under FILENAME.
     */
    private static Intent action(String name, String filename) {
        return new Intent(CACHE + "action." + name).putExtra(AudioCacheService.FILENAME, filename);
    }

    @Test
    public void saveWritesTheIndexOnlyWhenChanged() throws Exception {
        // Registered before any work starts, so the SAVED broadcast that the saver sends during
        // runNext is captured.
        record(CACHE + "broadcast.SAVED");
        service.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        service.setFlag("http://host/a.mp3", true);
        service.cacheMap.setPath("http://host/a.mp3", "/cache/a.mp3");
        service.setStatus("http://host/b.mp3", CacheItem.Status.ERROR);
        // The start command only starts AudioCacheSaver; runNext checks that the started service
        // is the saver and runs it, and nothing is written before that.
        service.onStartCommand(action("SAVE_CACHE", "index4"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals("index4", last(CACHE + "broadcast.SAVED").getStringExtra(AudioCacheService.FILENAME));
        AudioCacheMap saved = savedIndex("index4");
        assertEquals("/cache/a.mp3", saved.getPath("http://host/a.mp3"));
        assertTrue(saved.getItem("http://host/a.mp3").flag);
        assertEquals(CacheItem.Status.ERROR, saved.getItem("http://host/b.mp3").status);

        // Nothing has changed since the save above, so with ONLY_IF_CHANGED the service is
        // expected to start no saver at all.
        service.onStartCommand(action("SAVE_CACHE", "index4").putExtra(AudioCacheService.ONLY_IF_CHANGED, true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // a change made while a save is written is saved by the next save.
        service.onStartCommand(action("SAVE_CACHE", "index4"), 0, 3);
        // The saver is run by hand without idle, so its SAVED broadcast is still undelivered and
        // the service still sees this save as running.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The pause puts the next change strictly later in wall-clock time than the save that just
        // ran.
        Thread.sleep(2);
        service.setStatus("http://host/c.mp3", CacheItem.Status.QUEUED);
        idle();
        // c.mp3 changed after the earlier save had read the map, so this ONLY_IF_CHANGED save must
        // start a saver; otherwise runNext gets a null intent and fails.
        service.onStartCommand(action("SAVE_CACHE", "index4").putExtra(AudioCacheService.ONLY_IF_CHANGED, true), 0, 4);
        runNext(AudioCacheSaver.class);
        assertEquals(CacheItem.Status.QUEUED, savedIndex("index4").getItem("http://host/c.mp3").status);
    }

    @Test
    public void saverWithoutAMapEndsInError() {
        record(CACHE + "broadcast.ERROR");
        service.onStartCommand(action("SAVE_CACHE", "index4b"), 0, 1);
        // The null map is registered after the start command but before the saver runs, so the
        // saver finds no map to write and is expected to broadcast ERROR.
        AudioCacheService.registerMap("index4b", null);
        runNext(AudioCacheSaver.class);
        assertEquals("", last(CACHE + "broadcast.ERROR").getStringExtra(AudioCacheService.FILE));
    }

    @Test
    public void selectCacheLoadsASavedIndexAndFailsOnMissingOrBrokenOnes() throws Exception {
        // Both actions go into one list, so indices count across them: LOADED at 0, the missing
        // file's ERROR at 1 and the broken file's ERROR at 2.
        record(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://host/a.mp3", "/cache/a.mp3");
        map.setFlag("http://host/a.mp3", true);
        map.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setStatus("http://host/b.mp3", CacheItem.Status.CANCELLED);
        // The index is written with the map's own save method, so the loader reads the same format
        // that the saver writes.
        map.save(app, "index5");

        service.selectCache("index5", false);
        runNext(AudioCacheLoader.class);
        assertEquals("index5", last(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.FILENAME));
        assertEquals("/cache/a.mp3", service.getPath("http://host/a.mp3"));
        assertTrue(service.getItem("http://host/a.mp3").flag);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://host/a.mp3").status);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem("http://host/b.mp3").status);
        // Exactly one broadcast so far shows that the successful load sent no ERROR alongside
        // LOADED.
        assertEquals(1, broadcasts.size());

        service.onStartCommand(action("LOAD_CACHE", "missing5"), 0, 1);
        runNext(AudioCacheLoader.class);
        assertEquals(CACHE + "broadcast.ERROR", broadcasts.get(1).getAction());
        // A file whose content is not an index must end in one ERROR broadcast; the total of 3
        // rules out a second broadcast for this load.
        FileOutputStream out = app.openFileOutput("broken5", Context.MODE_PRIVATE);
        out.write("not an index".getBytes("UTF-8"));
        out.close();
        service.onStartCommand(action("LOAD_CACHE", "broken5"), 0, 1);
        runNext(AudioCacheLoader.class);
        assertEquals(3, broadcasts.size());
        assertEquals(CACHE + "broadcast.ERROR", broadcasts.get(2).getAction());
    }

    @Test
    public void anIndexReadAheadIsReloadedOnceCurrent() throws Exception {
        record(CACHE + "broadcast.LOADED");
        new AudioCacheMap(10, null).save(app, "ahead5");
        service.onStartCommand(action("LOAD_CACHE", "ahead5"), 0, 1);
        // Loaded before it is current, this index is expected to be read without a LOADED
        // broadcast, which the empty list below confirms.
        runNext(AudioCacheLoader.class);
        service.selectCache("ahead5", false);
        assertTrue(broadcasts.isEmpty());
        // A LOAD_CACHE without a FILENAME extra is expected to start the loader for the
        // now-current file, ahead5, as the intent that runNext returns shows.
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 2);
        assertEquals("ahead5", runNext(AudioCacheLoader.class).getStringExtra(AudioCacheService.FILENAME));
        assertEquals("ahead5", last(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.FILENAME));
    }

    @Test
    public void mergeTakesAnotherIndexIntoTheCurrentCache() throws Exception {
        record(CACHE + "broadcast.LOADED");
        // Setting the current file name directly gives the merge a target without going through a
        // load.
        service.currentFileName = "current6";
        service.setStatus("http://host/current.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://host/other.mp3", CacheItem.Status.DOWNLOADED);
        other.save(app, "other6");

        // The loader is started directly rather than through the service, with MERGE_AND_DELETE so
        // the other index is merged in and its file removed.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.FILENAME, "other6")
                .putExtra(AudioCacheService.MERGE_AND_DELETE, true);
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
        idle();
        assertEquals("other6", last(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.FILENAME));
        assertTrue(service.contains("http://host/current.mp3") && service.contains("http://host/other.mp3"));
        // The map registered under current6 must still be the service's own map object, merged
        // into rather than replaced.
        assertSame(service.cacheMap, AudioCacheService.getMap("current6"));
        assertNull(AudioCacheService.getMap("other6"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other6", false));
        // The file is deleted on a background thread, so await polls up to 300 times with 10 ms
        // sleeps, about 3 seconds.
        await(() -> !app.getFileStreamPath("other6").exists());
    }

    @Test
    public void downloadForAnotherCacheUpdatesItsIndex() throws Exception {
        record(CACHE + "broadcast.DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // This broadcast imitates the one FileDownloader sends, but names other7 as the cache,
        // which is not the service's current index.
        Intent downloaded = new Intent("com.dralano.manshawi.jezaam.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.FROM_URI, "http://host/a.mp3")
                .putExtra(AudioCacheService.TO_PATH, "/cache/a.mp3")
                .putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, "other7")
                .putExtra(AudioCacheService.AUTOPLAY, true)
                .putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplay);
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        idle();
        // The current map stays untouched; the service is expected to hand the entry to
        // AudioCacheUpdater instead.
        assertFalse(service.contains("http://host/a.mp3"));
        runNext(AudioCacheUpdater.class);

        AudioCacheMap saved = savedIndex("other7");
        assertEquals("/cache/a.mp3", saved.getPath("http://host/a.mp3"));
        assertTrue(saved.getItem("http://host/a.mp3").flag);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("http://host/a.mp3").status);
        assertEquals("/cache/a.mp3", last(CACHE + "broadcast.DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH));
        // getBroadcastIntents lists the application's global broadcasts, separate from the local
        // ones, so the autoplay PendingIntent is seen being sent here.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
