package com.dralano.manshawi.jezaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The service, its binder and its cache index. */
public class AudioCacheServiceTest extends ServiceTestBase {

    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @Test
    public void startBindAndListen() {
        record(CACHE + "broadcast.STATUS_CHANGE");
        controller.withIntent(new Intent(CACHE + "action.START")).startCommand(0, 1);
        CacheServiceApi api = bind();
        assertSame(controller.get(), api);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        final List<String> heard = new ArrayList<>();
        api.setListener(new CacheServiceApi.Listener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                heard.add(key + "=" + status);
            }
        });
        api.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        api.setProgress("http://host/a.mp3", 10, CacheItem.Status.DOWNLOADING);
        idle();
        assertEquals("[http://host/a.mp3=QUEUED, http://host/a.mp3=DOWNLOADING]", heard.toString());
        assertEquals(2, broadcasts.size());
        assertEquals("DOWNLOADING", last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(AudioCacheService.STATUS));
        assertEquals("http://host/a.mp3", broadcasts.get(0).getStringExtra(AudioCacheService.FILE));
    }

    @Test
    public void itemsThroughTheBinder() {
        CacheServiceApi api = bind();
        String[] uris = {"http://host/a.mp3", "http://host/b.mp3"};
        for (String uri : uris) {
            api.setStatus(uri, CacheItem.Status.DOWNLOADED);
            api.setFlag(uri, true);
            api.setProgress(uri, 50);
            controller.get().cacheMap.setPath(uri, api.getCacheDirectory() + "/" + uri.substring(12));
        }
        for (String uri : uris) {
            CacheItem item = api.getItem(uri);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.flag);
            assertEquals(50, item.progress);
            assertTrue(api.contains(uri) && api.hasCachedPath(uri));
            assertEquals(uri.substring(12), api.getFileName(uri));
            assertEquals(new File(api.getCacheDirectory(), uri.substring(12)).getPath(), api.getPath(uri));
        }
        String unknown = "http://host/c.mp3";
        assertFalse(api.contains(unknown) || api.hasCachedPath(unknown) || api.getItem(unknown).flag);
        assertEquals("", api.getPath(unknown) + api.getFileName(unknown));
        controller.destroy();
        assertEquals(CacheItem.Status.READY, api.getItem(uris[0]).status);
        assertEquals("", api.getCacheDirectory());
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        record(CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");
        AudioCacheService service = bind();
        File file = File.createTempFile("evicted", ".mp3");
        File directory = new File(file.getParentFile(), "undeletable" + System.nanoTime());
        assertTrue(new File(directory, "inside").mkdirs());
        service.setStatus("first", CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath("first", file.getPath());
        service.setStatus("second", CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath("second", directory.getPath());
        service.setStatus("kept", CacheItem.Status.DOWNLOADED);
        service.getItem("first");
        service.getItem("second");
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++) {
            service.setStatus("uri" + i, CacheItem.Status.READY);
        }
        assertTrue(service.contains("first") && service.contains("second") && !service.contains("kept"));
        service.setStatus("one more", CacheItem.Status.READY);
        service.setStatus("and another", CacheItem.Status.READY);
        idle();
        assertFalse(service.contains("first") || service.contains("second"));
        assertFalse(file.exists());
        Intent deleted = last(CACHE + "broadcast.DELETED");
        assertEquals("first", deleted.getStringExtra(AudioCacheService.FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.TO_PATH));
        Intent error = last(CACHE + "broadcast.ERROR");
        assertEquals("second", error.getStringExtra(AudioCacheService.FILE));
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()),
                error.getStringExtra(AudioCacheService.ERROR_MESSAGE));
    }
}
