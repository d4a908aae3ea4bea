package com.dralano.manshawi.jezaam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING as it starts, PROGRESS as it
 * reads, then DOWNLOADED, or ERROR with ERROR_MESSAGE, leaving nothing at TO_PATH, where the fetch
 * fails or the content type is one of UNACCEPTABLE_MIME_TYPES.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra(AudioCacheService.TO_PATH));
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.ACCEPT_HEADER));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES);
                if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra(AudioCacheService.PROGRESS_BYTES, progressBytes)
                                .putExtra(AudioCacheService.TOTAL_BYTES, totalBytes));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            file.delete();
            broadcastManager.sendBroadcast(broadcast(intent, "ERROR")
                    .putExtra(AudioCacheService.ERROR_MESSAGE, e.getMessage()));
            return;
        }
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED")
                .putExtra(AudioCacheService.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false))
                .putExtra(AudioCacheService.AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT)));
    }

    /**
     * a broadcast of the given name carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the start intent.
     */
    private static Intent broadcast(Intent start, String name) {
        Intent broadcast = new Intent("com.dralano.manshawi.jezaam.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FROM_URI, start.getStringExtra(AudioCacheService.FROM_URI));
        broadcast.putExtra(AudioCacheService.TO_PATH, start.getStringExtra(AudioCacheService.TO_PATH));
        broadcast.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, start.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
        return broadcast;
    }
}
