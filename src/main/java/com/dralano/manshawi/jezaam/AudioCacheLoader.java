package com.dralano.manshawi.jezaam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into the cache map registered under that name, registering
 * a new map where there is none, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            AudioCacheService.registerMap(filename, map);
        }

        String result = "ERROR";
        try {
            map.load(this, filename);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME, filename);
        broadcast.putExtra(AudioCacheService.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
