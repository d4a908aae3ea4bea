/*
 * Runs an Android service that keeps an index of downloaded audio files in an AudioCacheMap keyed
 * by URI, and coordinates separate worker services that download files, save and load that index,
 * and update other indexes. Requests arrive as start intents handled in onStartCommand or as
 * direct calls through the binder. Results come back as local broadcasts to four inner receivers,
 * which update the current map, adjust the active-download counter and send AudioCache broadcasts
 * of their own. Shared state includes the current map and its file name, a static registry of maps
 * by file name, the names of the save and load in flight, and change and save timestamps that
 * decide whether a save is needed. The receivers are registered in onCreate and must be in place
 * before a worker reports back; onDestroy unregisters them and then attempts a final save.
 */
package com.dralano.manshawi.jezaam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Extra keys used both in start intents to the worker services and in the broadcasts exchanged
     * with them; sender and reader must use the same string, so changing a value breaks the
     * exchange without any compile error.
     */
    final static String ERROR_MESSAGE = "com.dralano.manshawi.jezaam.extra.ERROR_MESSAGE";
    final static String FILENAME = "com.dralano.manshawi.jezaam.extra.FILENAME";
    final static String FILE = "com.dralano.manshawi.jezaam.extra.FILE";
    final static String KEY = "com.dralano.manshawi.jezaam.extra.KEY";
    final static String FROM_URI = "com.dralano.manshawi.jezaam.extra.FROM_URI";
    final static String TO_PATH = "com.dralano.manshawi.jezaam.extra.TO_PATH";
    final static String PATH = "com.dralano.manshawi.jezaam.extra.PATH";
    final static String STATUS = "com.dralano.manshawi.jezaam.extra.STATUS";

    /**
     * Carries the name of the index a download was started for; FileDownloaderReceiver compares it
     * with currentFileName to tell downloads for the current index from downloads for another one.
     */
    final static String AUDIO_CACHE_FILENAME = "com.dralano.manshawi.jezaam.extra.AUDIO_CACHE_FILENAME";
    final static String TIMESTAMP = "com.dralano.manshawi.jezaam.extra.TIMESTAMP";
    /**
     * When true on a loader result, the loaded index is merged into the current map and its file
     * removed, instead of being made current.
     */
    final static String MERGE_AND_DELETE = "com.dralano.manshawi.jezaam.extra.MERGE_AND_DELETE";
    /**
     * Read by SAVE_CACHE: when true the save is skipped unless isDirty reports a change after the
     * last completed save.
     */
    final static String ONLY_IF_CHANGED = "com.dralano.manshawi.jezaam.extra.ONLY_IF_CHANGED";
    final static String PROGRESS_BYTES = "com.dralano.manshawi.jezaam.extra.PROGRESS_BYTES";
    final static String TOTAL_BYTES = "com.dralano.manshawi.jezaam.extra.TOTAL_BYTES";
    final static String ACCEPT_HEADER = "com.dralano.manshawi.jezaam.extra.ACCEPT_HEADER";
    final static String AUTOPLAY = "com.dralano.manshawi.jezaam.extra.AUTOPLAY";
    final static String AUTOPLAY_INTENT = "com.dralano.manshawi.jezaam.extra.AUTOPLAY_INTENT";
    final static String OVERWRITE = "com.dralano.manshawi.jezaam.extra.OVERWRITE";
    /**
     * Sent to the downloader as a list of MIME types to refuse; enqueueDownload sends text/html
     * only.
     */
    final static String UNACCEPTABLE_MIME_TYPES = "com.dralano.manshawi.jezaam.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The map served by the getters and setters below. selectCache and the merge branch of the
     * loader receiver replace it, and onDestroy sets it to null, which every accessor checks.
     */
    AudioCacheMap cacheMap;
    /**
     * At most one external listener; statusListener forwards each change to it after broadcasting,
     * and setting null stops forwarding.
     */
    private CacheServiceApi.Listener listener;

    /**
     * current file name.
     */
    String currentFileName = "";

    /**
     * file name of the cache index currently being saved.
     */
    private String savingFileName;

    /**
     * file name of the cache index currently being loaded.
     */
    private String loadingFileName;

    /**
     * next file that we want to load, and we will load as soon as the current saving is finished.
     */
    private String pendingFileName = "";

    /**
     * Used for every broadcast this service sends and receives, so the events stay inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate behind a null check, and
     * unregistered and set back to null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Both stamps are System.currentTimeMillis values, and the index is dirty while
     * lastChangedTime is later than lastSavedTime. Example: a change at 5000 after a save stamped
     * 4000 makes isDirty true; a save that starts at 6000 and succeeds sets lastSavedTime to 6000
     * and clears it.
     */
    private long lastChangedTime;
    private long lastSavedTime;

    /**
     * time the save in flight started. Changes made after it are not in that save.
     */
    private long savingStartTime;

    /**
     * Static, so registered maps outlive one service instance. It is created lazily as a
     * ConcurrentHashMap keyed by index file name, and startSave puts the map here before starting
     * the saver, whose intent carries only the name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * URIs whose download this service has started or seen begin and not yet seen end. The set is
     * created on first use and set back to null when emptied, so null and empty both mean no
     * tracked downloads.
     */
    private Set<String> queuedDownloads;

    /**
     * Counts foreground starts not yet matched by a finish, cancel or error. When it reaches zero
     * the service saves if dirty and leaves the foreground, and it is clamped at zero so an
     * unmatched end event cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotificationBuilder and reused, so values set on it carry from one
     * build to the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the cache map's delete results into broadcasts: DELETED with key and path on success,
     * ERROR with a localized message naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        // called by the cache map after it tried to delete a cached file.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                notifyDeleted(key, path);
            }
            else {
                notifyFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * called by the cache maps whenever the status of an item changes.
     */
    private CacheServiceApi.Listener statusListener = new CacheServiceApi.Listener() {

        // Stamps the change time first so isDirty sees it, then broadcasts STATUS_CHANGE, then
        // forwards to the external listener if one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {

            // update last changed time stamp.
            lastChangedTime = System.currentTimeMillis();

            // broadcast STATUS message.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum's name() string, so receivers get text rather than
            // the enum value.
            broadcastIntent.putExtra(AudioCacheService.STATUS, status.name());
            broadcastIntent.putExtra(AudioCacheService.FILE, key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * default max entries set for each cache.
     * @return number of entries.
     */
    static int getDefaultCacheSize() {
        // Entry limit given to each AudioCacheMap this service creates, in onCreate and in
        // selectCache.
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent){
        // Returns a new binder holding this service, through which bound clients call its public
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // get local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // get notification manager instance.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id audio_cache must match the one
        // used by getDownloadNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no lights, vibration or badge, and hidden on the lock screen, so
            // download progress stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create initial map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // get default cache size in number of items
            int cacheSize = getDefaultCacheSize();
            // Reached when there is no map or only the shared EMPTY placeholder, so the service
            // works on a map of its own rather than the shared placeholder.
            cacheMap = new AudioCacheMap(cacheSize, deleteListener);
        }

        // attach status listener.
        cacheMap.statusListener = statusListener;

        // register file downloader local broadcast receiver.
        if (downloaderReceiver == null) {
            // Subscribes to all five downloader outcomes; the null check keeps a second pass
            // through onCreate on the same instance from registering the same receiver twice.
            IntentFilter broadcastFilter = new IntentFilter("com.dralano.manshawi.jezaam.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.dralano.manshawi.jezaam.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.dralano.manshawi.jezaam.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.dralano.manshawi.jezaam.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.dralano.manshawi.jezaam.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }

        // register audio cache saver local broadcast receiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Resets the in-flight save name so the first startSave for any key goes ahead.
            savingFileName = "";
        }

        // register audio cache loader local broadcast receiver.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Resets the in-flight load name so the first startLoad for any key goes ahead.
            loadingFileName = "";
        }

        // register audio cache updater local broadcast receiver.
        if (updaterReceiver == null) {
            // Updater results concern downloads that were written into an index other than the
            // current one.
            IntentFilter updaterFilter = new IntentFilter("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on fixed action strings; an unknown action falls through with no effect and
        // still returns START_NOT_STICKY.
        String action = intent.getAction();
        // START needs no handling here: starting the service is enough to run onCreate, which
        // registers the receivers and creates the map.
        if (action.equals("com.dralano.manshawi.jezaam.AudioCache.action.START")) {
            // nothing to do: the service is running.
        }
        else if (action.equals("com.dralano.manshawi.jezaam.AudioCache.action.SAVE_CACHE")) {

            // save cache index immediately
            String filename = intent.getStringExtra(FILENAME);
            // A missing or empty FILENAME falls back to the current index name; if both are empty,
            // saveCache gets an empty or null name and startSave does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // only save index if changed?
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save always runs; with it, only when a status change
            // came after the last completed save.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dralano.manshawi.jezaam.AudioCache.action.LOAD_CACHE")) {
            // load cache (if action is LOAD_CACHE) ...
            String filename = intent.getStringExtra(FILENAME);
            // Same fallback to the current index name as for SAVE_CACHE.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // startLoad ignores the request if the same name is already loading.
            startLoad(filename);
        }
        else if (action.equals("com.dralano.manshawi.jezaam.AudioCache.action.SET_ITEM")) {
            // not handled.
        }
        else if (action.equals("com.dralano.manshawi.jezaam.AudioCache.action.DOWNLOAD")) {
            // download item (if action is DOWNLOAD) ...
            // get info from the intent.
            String uri = intent.getStringExtra(FROM_URI);
            // OVERWRITE makes enqueueDownload fetch the file again even when the cached file still
            // exists.
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            // Optional PendingIntent that the receivers fire after the download when AUTOPLAY is
            // true.
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dralano.manshawi.jezaam.AudioCache.action.DELETE")) {
            // delete item (if action is DELETE) ...
            String uri = intent.getStringExtra(FROM_URI);
            // The boolean result, which says whether the map had a path for the URI, is not used
            // for start intents.
            delete(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver this command.
        return START_NOT_STICKY;
    }

    /**
     * display persistent notification to show download in progress.
     */
    private void startForegroundNotification(Notification notification) {
        // One increment per download start; each start is expected to be matched by one decrement
        // in a receiver when that download ends.
        activeDownloads++;
        // The progress updates in FileDownloaderReceiver reuse this id, so they replace this
        // notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * save the current cache to disk if it has changed since the last save.
     */
    private void saveIfDirty() {
        // Saves under currentFileName, so nothing is saved while no index name is set, because
        // startSave rejects an empty key.
        if (isDirty()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /*
    Actions
     */
    /**
     * save current cache onto disk.
     */
    final void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFileName, so
        // the same map can be written to another index file.
        startSave(filename, cacheMap);
    }

    /**
     * start worker service to save map.
     * @param key key (filename) of the map being saved.
     * @param map the map being saved.
     */
    private void startSave(String key, AudioCacheMap map) {
        // A null or empty key, or a null map, makes this a no-op.
        if( key != null && key.length() > 0 && map != null){
            // check saving status to test if not in progress already.
            if (!key.equals(savingFileName)) {
                // start service action.
                Intent startSaver = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, so getMap(key) returns this map while the
                // save runs; the intent itself carries only the name.
                registerMap(key, map);
                startSaver.putExtra(FILENAME, key);
                // Blocks a second save of the same key until SAVED, CANCELLED or ERROR clears the
                // name. Starting a save of a different key replaces the name, and the saver
                // receiver then ignores the earlier key's result.
                savingFileName = key;
                // Stamped before the worker starts, so a successful save sets lastSavedTime to
                // this moment and changes made while it runs still count as dirty.
                savingStartTime = System.currentTimeMillis();

                // Started as a foreground service so it may start from the background on Android O
                // and later, where the worker has to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, startSaver);
            }
        }
    }

    /**
     * start worker service to load map contents.
     * @param key key (filename) of the map to be loaded.
     */
    final void startLoad(String key) {
        // A null or empty key is ignored, and a key already loading is not started again until a
        // loader result clears loadingFileName.
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFileName)) {

                // set up load action.
                Intent startLoading = new Intent(this, AudioCacheLoader.class);
                startLoading.putExtra(FILENAME, key);
                loadingFileName = key;
                startService(startLoading);

                // if this was a pending load, then clear flag.
                if (key.equals(pendingFileName)) {
                    // Clears the pending name when this load is the one that was waiting for a
                    // save to finish.
                    pendingFileName = "";
                }
            }
        }
    }

    /*
    Cache Maps
    */
    public static void registerMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored. A null map removes the key, so registerMap(key, null)
        // unregisters.
        if (key != null && key.length() > 0) {
            // The registry is created on first registration; getMap returns null until then.
            if (cacheMaps == null) {

                // create map.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {

                // register map.
                cacheMaps.put(key, map);
            }
            else {
                // remove map.
                cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getMap(String key) {
        // Null for a null or empty key, before any registration, or for an unknown key.
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    /**
     * Makes the map registered under key current, or creates, registers and starts loading a new
     * one when none is registered. With resetFlags, the previous current map is merged into the
     * registered one, since the call is registeredMap.mergeFrom(cacheMap). currentFileName becomes
     * key in both branches. Example: selectCache(name, false) with nothing registered under name
     * registers a fresh map under it and starts a load; the later LOADED for name calls
     * selectCache(name, true), which now finds that map.
     */
    final void selectCache(String key, boolean resetFlags) {
        // load indexed cache if it exists.
        AudioCacheMap registeredMap = getMap(key);

        if (registeredMap == null) {

            // create new cache map and make it the current map.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The delete listener comes through the constructor and the status listener is set on
            // the field, so status changes made on the new map raise STATUS_CHANGE.
            cacheMap.statusListener = statusListener;

            // register cache map for cache ID (or filename)
            registerMap(key, cacheMap);

            // load its contents from disk.
            startLoad(key);
        }
        else {
            // reset listeners.
            registeredMap.deleteListener = deleteListener;
            // Reattached because a map stays in the static registry after onDestroy has set both
            // listeners to null on it.
            registeredMap.statusListener = statusListener;

            // merge current to this one if flag set and not the same as currentMap.
            if (resetFlags && cacheMap != null && registeredMap != cacheMap) {
                // Skipped when the registered map already is the current one, so a map is never
                // merged into itself.
                registeredMap.mergeFrom(cacheMap);
            }

            // make this map into the current map.
            cacheMap = registeredMap;
        }

        // set current filename to the new key.
        currentFileName = key;
    }


    /*
    Dirty? Subroutine
     */
    private boolean isDirty() {
        // Strict comparison, so equal stamps count as clean. lastChangedTime is set by status
        // changes and by successful loads.
        return (lastChangedTime > lastSavedTime);
    }

    /*
    Downloads
     */
    private void markQueued(String uri) {
        // Adding a URI that is already present leaves a single entry.
        if (queuedDownloads == null) {
            queuedDownloads = new ArraySet<>();
        }
        queuedDownloads.add(uri);
    }

    final boolean isDownloadQueued(String uri) {
        // False for a null URI or when no set exists.
        return (queuedDownloads != null && uri != null && queuedDownloads.contains(uri));
    }

    public final void setListener(CacheServiceApi.Listener listener) {
        // Replaces any earlier listener.
        this.listener = listener;
    }

    public final boolean download(String uri) {
        // Shortcut for a plain download: no overwrite, no autoplay, no PendingIntent.
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * get notification builder for download notification.
     * @return notification builder.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // Created once; later callers set only the content text and progress, so values from an
        // earlier build stay on the builder.
        if(notificationBuilder == null) {
            // The channel id must match the one created in onCreate. Ongoing keeps the user from
            // dismissing it while downloads run, and alerting only once keeps progress updates
            // silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * enqueue a file download operation.
     * @param uri uri to download.
     * @param overwrite download again even if the file is already cached.
     * @param autoplay automatically play file once it is downloaded.
     * @param autoplayIntent autoplay pending intent once file is downloaded.
     * @return returns true if download task is successfully enqueued.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already tracked returns true without a second download or a second count in
        // activeDownloads.
        if (isDownloadQueued(uri)) {
            return true;
        }

        // test to see if this audio cache is already downloaded and that the file still exists.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // The cached file is reused only when not overwriting, the map has a path for the URI
            // and that file still exists on disk; otherwise the code goes on to download.
            if (!overwrite && cacheMap.hasPath(uri)) {
                String toPath = cacheMap.getPath(uri);
                if (new File(toPath).exists()) {
                    // Reported as ALREADY_IN_CACHE instead of DOWNLOADED, and activeDownloads is
                    // not touched on this path.
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    // broadcast message and finish.
                    notifyAlreadyInCache(uri, toPath);
                    return true;
                }
            }

            // Not found or it does not exist... Download it ...
            // check network connection.
            if (NetworkChecker.isOnline()) {

                // start persistent notification
                startForegroundNotification(getDownloadNotificationBuilder()
                        .setContentText("")
                        .build());

                // set status to queued and start downloading service for this item.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // make sure all directories are present
                new File(cacheMap.getDirectory()).mkdirs();

                // createPath gives the target file path for the URI; the mkdirs call before it
                // ensures the map's directory exists, and its result is not checked.
                String toPath = cacheMap.createPath(uri);
                cacheMap.setPath(uri, toPath);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(FROM_URI, uri);
                downloader.putExtra(TO_PATH , cacheMap.getPath(uri));
                downloader.putExtra(ACCEPT_HEADER, "audio/*");
                downloader.putExtra(AUTOPLAY, autoplay);
                // Tags the download with the index it belongs to, so FileDownloaderReceiver can
                // route the result even if the current index changes before it finishes.
                downloader.putExtra(AUDIO_CACHE_FILENAME, currentFileName);
                downloader.putExtra(TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra(AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite choice was already
                // made above when deciding whether to download at all.
                downloader.putExtra(OVERWRITE, false);
                // reject responses that are html pages instead of audio.
                ArrayList<String>unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                startService(downloader);
                // Marked after the start request, so later calls for the same URI return early at
                // the top of this method.
                markQueued(uri);

                return true;
            }
        }
        // False when there is no current map, the URI is null or empty, or NetworkChecker reports
        // offline; in the offline case no foreground notification is started.
        return false;
    }

    /*
    Delete
     */
    public final boolean delete(final String uri) {

        // flag
        boolean handled = false;

        // uri and map exist
        if (cacheMap != null && uri != null && uri.length() > 0) {

            // check cached path: deleting a local file needs no network.
            if (cacheMap.hasPath(uri)) {

                // A recorded path that is null or empty still counts as handled, though nothing is
                // deleted.
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // callback to this service to manage the deletion. It updates the map the
                        // item is in, which stays even when the service has stopped meanwhile.
                        final AudioCacheMap map = cacheMap;
                        // The deletion runs in FileDeleteTask and this method returns before it
                        // ends; the outcome arrives in onFinished.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {

                            @Override
                            public final void onFinished(boolean success) {
                                if (success) {
                                    // Undoes what a DOWNLOADED event sets: flag false, status
                                    // READY.
                                    map.setFlag(uri, false);
                                    map.setStatus(uri, CacheItem.Status.READY);

                                    // general on delete broadcast.
                                    notifyDeleted(uri, path);
                                }
                                else {
                                    notifyFileError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The path is the task's only argument.
                        task.execute(path);
                    }
                    else {
                        // When the file is already missing, the entry is reset the same way at
                        // once, with no DELETED broadcast.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                // True whenever the map had a path for the URI, whether a file was deleted, was
                // already missing, or fails to delete later.
                handled = true;
            }
        }
        return handled;
    }

    public final String getCacheDirectory() {
        // Empty when no map is current, as after onDestroy.
        String cacheDirectory = "";
        if (cacheMap != null) {
            cacheDirectory = cacheMap.getDirectory();
        }
        return cacheDirectory;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else {
            // Falls back to CacheItem.empty() rather than returning null.
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean contains(String key) {
        // False when no map is current.
        boolean contains = false;
        if (cacheMap != null) {
            contains = cacheMap.contains(key);
        }
        return contains;
    }

    public final boolean hasCachedPath(String key) {
        boolean hasPath = false;
        if (cacheMap != null) {
            hasPath = cacheMap.hasPath(key);
        }
        return hasPath;
    }

    /**
     * This setter and the three below do nothing when no map is current.
     */
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final String getPath(String key) {
        // Empty when no map is current; otherwise whatever the map returns for the key.
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getPath(key);
        }
        return value;
    }

    public final String getFileName(String key) {
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getFileName(key);
        }
        return value;
    }

    /*
    File Downloader Receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles each downloader event for one URI. Events for the current index, or for URIs the
         * current map contains, update the current map; a DOWNLOADED for another index also starts
         * AudioCacheUpdater so that index records the file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get action from intent.
            String action = intent.getAction();

            // check whether the download belongs to the current cache.
            boolean isCurrent = false;
            String audioCacheFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // isCurrent is false when the extra is missing, and such events then depend on
            // cacheMap.contains alone.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFileName)) {
                isCurrent = true;
            }

            if ("com.dralano.manshawi.jezaam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // set status.
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra(TO_PATH);

                        // update status.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Also marks URIs this service did not enqueue, so their end event passes
                        // isDownloadQueued; the zero clamp on activeDownloads absorbs a decrement
                        // that has no matching start.
                        markQueued(uri);

                        // general broadcast.
                        notifyDownloading(uri, toPath);
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // set status.
                String uri = intent.getStringExtra(FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra(TO_PATH);

                        // update flag.
                        cacheMap.setFlag(uri, true);

                        // set status.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when the downloader sends back AUTOPLAY and the
                        // PendingIntent; a cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {  }
                            }
                        }

                        // download service for this key can end.
                        boolean decrementCounter = isCurrent || isDownloadQueued(uri);

                        // decrementCounter was taken before this removal, because isDownloadQueued
                        // is false once the URI is gone. Removing it also lets a later
                        // enqueueDownload start the URI again.
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(uri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        // broadcast message to whoever is using the service as a utility.
                        notifyDownloaded(uri, toPath);

                        // end foreground service if counter reaches zero.
                        if (decrementCounter) {
                            // Example: two downloads running gives 2; the first DOWNLOADED leaves
                            // 1 and the notification stays; the second reaches 0, saves the index
                            // if dirty and removes the foreground notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }

                    // schedule an update through the cache updater for the cache the download was made for.
                    if (!isCurrent) {
                        // Runs whether or not the current map was updated above; the path and the
                        // index name must both be present for the updater to start.
                        String toPath = intent.getStringExtra(TO_PATH);
                        // schedule an update by starting a foreground service to update the other cache.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.dralano.manshawi.jezaam.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    // add payload
                                    if (intent != null) {
                                        // Copies every downloader extra, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, before the explicit keys below, which
                                        // override entries with the same names.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra(AUDIO_CACHE_FILENAME, audioCacheFilename);
                                    updaterIntent.putExtra(KEY, uri);
                                    updaterIntent.putExtra(PATH, toPath);
                                    // Started as a foreground service, as for the saver, so it may
                                    // start while the app is in the background.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update download status ...
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {

                        // Both byte counts default to 0 when the extra is absent.
                        long progressBytes = intent.getLongExtra(PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(TO_PATH);
                        String fileName = "";
                        if (toPath != null) {
                            // Takes the text after the last forward slash, or after the last
                            // backslash if there is none, else the whole path. Example: a path
                            // ending in dir/track.mp3 shows track.mp3.
                            int slashAt = toPath.lastIndexOf('/');
                            if (slashAt < 0) {
                                slashAt = toPath.lastIndexOf('\\');
                            }
                            if (slashAt >= 0) {
                                fileName = toPath.substring(slashAt + 1);
                            }
                            else {
                                fileName = toPath;
                            }
                        }

                        // update the persistent download notification.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The casts to int in setProgress keep only the low 32 bits, so byte
                        // counts above Integer.MAX_VALUE change sign.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // update download status ...
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // CANCELLED is set whenever the URI belongs here, but the counter drops
                        // only for a download this service tracked or one for the current index.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isDownloadQueued(uri)) {
                            if (queuedDownloads != null) {
                                queuedDownloads.remove(uri);
                                if (queuedDownloads.isEmpty()) {
                                    queuedDownloads = null;
                                }
                            }

                            // end foreground service if counter reaches zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.FileDownloader.broadcast.ERROR".equals(action)) {
                // update status ... and broadcast error message
                String uri = intent.getStringExtra(FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                        // broadcast ERROR message ...
                        String error = intent.getStringExtra(ERROR_MESSAGE);
                        // A downloader message goes out under FILE, not under ERROR_MESSAGE as
                        // notifyFileError sends it; with no message, notifyError sends FILE as an
                        // empty string.
                        if (error != null && error.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.FILE, error);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            notifyError();
                        }

                        // Same queue and counter bookkeeping as for CANCELLED.
                        if (isCurrent || isDownloadQueued(uri)) {
                            if (queuedDownloads != null) {
                                queuedDownloads.remove(uri);
                                if (queuedDownloads.isEmpty()) {
                                    queuedDownloads = null;
                                }
                            }

                            // end foreground service if counter reaches zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
    Audio Cache Loader Receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // get action from intent.
            String action = intent.getAction();

            // Without MERGE_AND_DELETE a LOADED broadcast only makes its key current when it is the
            // current file. Any other key was read ahead: its map stays registered for a later
            // selectCache. Either way the load has ended, so loadingFileName is cleared.
            if ("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra(FILENAME);

                if (key != null && key.length() > 0) {
                    boolean keepLoadedCache = !intent.getBooleanExtra(MERGE_AND_DELETE, false);

                    if (keepLoadedCache) {
                        // set current cache.
                        if (key.equals(currentFileName)) {
                            // Passing true merges the previous current map into the registered one
                            // when they are different objects, so entries added while the load ran
                            // are kept.
                            selectCache(key, true);

                            // clear caches pending load.
                            if (key.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // general broadcast.
                            lastChangedTime = System.currentTimeMillis();

                            notifyLoaded(key);
                        }
                        loadingFileName = "";
                    }
                    else {
                        // merge the loaded cache into the current one and delete its index.
                        boolean success = false;

                        // Only a key other than the current file is merged; a MERGE_AND_DELETE
                        // result for the current file does nothing and sends no broadcast. This
                        // branch leaves loadingFileName unchanged.
                        if (key != null && key.length() > 0 && !key.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getMap(key);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    // The loaded map receives the current map's entries and then
                                    // becomes current under currentFileName, so the other index's
                                    // entries now belong to the current file.
                                    loadedCache.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedCache;
                                registerMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves key to a file in the app's private
                                // files directory; that file is deleted in the background when
                                // present.
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // nothing to do once the index file is deleted.
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // Records in preferences that this index is gone, then drops it
                                // from the registry so getMap(key) returns null.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                success = true;
                            }
                        }

                        if(success) {
                            lastChangedTime = System.currentTimeMillis();
                            notifyLoaded(key);
                        }
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // general broadcast.
                String filename = intent.getStringExtra(FILENAME);
                // Only a cancel for the load in flight is reported; a cancel for any other key is
                // ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    notifyCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra(FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                // In merge mode a missing index is only recorded as not found; otherwise a missing
                // file for the load in flight sends a general ERROR and ends that load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                }
                else {
                    // general broadcast.
                    if (key != null && key.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // general broadcast
                String key = intent.getStringExtra(FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                // Merge-mode errors and errors for a key other than the load in flight send
                // nothing.
                if (!mergeAndDelete && key != null && key.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }

    private static void markNotFound(Context context, String key) {
        // remember no cache entry could be found.
        if (key != null && key.length() > 0) {
            // Writes notfound_ plus the key as true to the private preferences file named
            // AudioCacheService, and apply stores it asynchronously. Example: key index2 sets
            // notfound_index2.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /*
    Audio Cache Saver Receiver
    */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each outcome counts only when it names the save in flight. All three branches then clear
         * savingFileName and start any load that was waiting for the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get action from intent.
            String action = intent.getAction();

            if ("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // update time-stamp: changes made while the save ran stay dirty.
                    lastSavedTime = savingStartTime;

                    // general broadcast.
                    notifySaved(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        // Reset after startLoad as well, because startLoad leaves the pending name
                        // set when that key is already loading and so it skips the call.
                        pendingFileName = "";
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // general broadcast.
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSavedTime is left as it was, so the changes stay dirty and a later
                    // saveIfDirty writes them.
                    notifyCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // general broadcast.
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // As with a cancel, the index stays dirty after a failed save.
                    notifyError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /*
    Audio Cache Updater Receiver
    */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Finishes downloads handed to AudioCacheUpdater. SAVED always broadcasts DOWNLOADED and
         * fires autoplay when asked; CANCELLED and ERROR only do queue and counter bookkeeping,
         * and only for URIs still tracked here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // get action from intent.
            String action = intent.getAction();

            if ("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // get key.
                String key = intent.getStringExtra(KEY);

                // update map
                if (key != null && key.length() > 0) {
                    // The path is passed on as received and may be null.
                    String path = intent.getStringExtra(PATH);

                    // autoplay.
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {  }
                        }
                    }

                    // general broadcast
                    if (isDownloadQueued(key)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        notifyDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                    else {
                        notifyDownloaded(key, path);
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get key.
                String key = intent.getStringExtra(KEY);

                if (key != null && key.length() > 0 && isDownloadQueued(key)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }

            if ("com.dralano.manshawi.jezaam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // get key.
                String key = intent.getStringExtra(KEY);

                if (key != null && key.length() > 0 && isDownloadQueued(key)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /*
    Broadcast Methods
    */
    final void notifyDownloaded(String key, String path) {
        // DOWNLOADED carries the URI under FROM_URI and the local path under TO_PATH;
        // ALREADY_IN_CACHE, DOWNLOADING and DELETED below use the same two extras.
        Intent broadcast = new Intent();
        broadcast.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FROM_URI, key);
        broadcast.putExtra(AudioCacheService.TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void notifyAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FROM_URI, key);
        broadcast.putExtra(AudioCacheService.TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void notifyDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FROM_URI, key);
        broadcast.putExtra(AudioCacheService.TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void notifyDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FROM_URI, key);
        broadcastIntent.putExtra(AudioCacheService.TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED, SAVED and CANCELLED carry only the index name under FILENAME.
     */
    final void notifyLoaded(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void notifySaved(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void notifyCancelled(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic ERROR with FILE set to an empty string; notifyFileError sends the same action with
     * the key under FILE and the text under ERROR_MESSAGE, so receivers tell them apart by the
     * extras.
     */
    final void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void notifyFileError(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dralano.manshawi.jezaam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ERROR_MESSAGE, message);
        broadcastIntent.putExtra(AudioCacheService.FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
    Service Destruction
     */
    @Override
    public void onDestroy() {
        // unregister any receivers that were registered.
        if (downloaderReceiver != null) {
            // Once unregistered, worker results that arrive later are not handled by this
            // instance; the in-flight names are cleared together with their receivers.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // attempt - save cache map
        saveIfDirty();

        // detach map and listeners from the service.
        if (cacheMap != null) {
            // Runs after saveIfDirty, which needs the current map and name; the map stays in the
            // static registry without listeners, and selectCache reattaches them.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on the accessors see null and return their defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        // This and onLowMemory only defer to the base class.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

}
