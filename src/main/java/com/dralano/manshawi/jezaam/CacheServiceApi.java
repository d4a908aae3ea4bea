package com.dralano.manshawi.jezaam;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface CacheServiceApi {

    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setListener(Listener listener);

    boolean download(String uri);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String uri);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean hasCachedPath(String key);

    void setFlag(String key, boolean flag);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    String getPath(String key);

    String getFileName(String key);
}
