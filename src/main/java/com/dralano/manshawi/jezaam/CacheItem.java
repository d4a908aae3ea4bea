package com.dralano.manshawi.jezaam;

/**
 * One cached uri: where its audio is stored, whether it is downloaded, its progress and status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public volatile String path = "";
    public volatile boolean flag;
    public volatile int progress;
    public volatile Status status = Status.READY;

    /**
     * the item given back where there is no map or no such uri.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
