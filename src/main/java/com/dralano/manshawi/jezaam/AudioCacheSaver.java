package com.dralano.manshawi.jezaam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR where no map is registered or the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started with startForegroundService, so it must enter the foreground soon after it starts.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
