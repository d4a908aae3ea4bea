package com.dralano.manshawi.jezaam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in another cache than the current one that KEY is downloaded at PATH: in the map
 * registered under AUDIO_CACHE_FILENAME, else in its index file, which it then saves. Broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dralano.manshawi.jezaam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // started with startForegroundService, so it must enter the foreground soon after it starts.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.KEY);
        String path = intent.getStringExtra(AudioCacheService.PATH);
        Intent broadcast = new Intent("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // no index yet: it starts with this item.
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);

            broadcast = new Intent("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(AudioCacheService.PATH, path);
            broadcast.putExtra(AudioCacheService.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
            broadcast.putExtra(AudioCacheService.AUTOPLAY_INTENT,
                    (PendingIntent) intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
