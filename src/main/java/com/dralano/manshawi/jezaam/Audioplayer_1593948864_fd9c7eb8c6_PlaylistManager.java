package com.dralano.manshawi.jezaam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists, and passes the results back by broadcasting custom intents.
 */
public class Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the last status. readStatus reads the same file, so the
     * status outlives this service instance and can be queried from elsewhere.
     */
    private static final String PREFERENCES_NAME = "com.dralano.manshawi.jezaam.Audioplayer_1593948864_fd9c7eb8c6.PlaylistManager";

    /*** Broadcast actions ***/
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /*** Intent parameters ***/
    public static final String EXTRA_FILENAME = "com.dralano.manshawi.jezaam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dralano.manshawi.jezaam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dralano.manshawi.jezaam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dralano.manshawi.jezaam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralano.manshawi.jezaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralano.manshawi.jezaam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.dralano.manshawi.jezaam.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dralano.manshawi.jezaam.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralano.manshawi.jezaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance. The next EXPAND or SAVE works on whatever the
     * last successful load or expansion left here.
     */
    private static Playlist currentPlaylist; // The currently loaded or expanded playlist

    /**
     * Sets the currently loaded and expanded playlist
     *
     * @param currentPlaylist The playlist to set as the current one
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Gets the currently loaded and expanded playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager() {
        super("Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unless we're SAVING the playlist, stop the loader if it's still working
        if (this.status != LoadStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING
                        || playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // stop the expander if it's still working
        if ((this.playlistExpander != null)
                && (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                || this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches a
     * load or expansion already running in onHandleIntent. The CANCEL intent is still queued and
     * later ignored there. Once set, cancelled stays true for this instance, so LOAD and EXPAND
     * intents already queued behind it also end as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour default. createLoadIntent passes 0, which
            // loadPlaylist treats as no age limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            // A null or empty filename ends with ERROR_LOADING. The error broadcast carries the
            // filename only when it isn't null.
            if ((filename == null) || "".equals(filename)) {
                this.setStatus(LoadStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist = this.loadPlaylist(filename, maxAgeMillis);
            // check if they haven't requested cancellation
            if (this.cancelled || (this.playlistLoader != null) && this.playlistLoader.isCancelled()
                    || (this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                this.setStatus(LoadStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                this.broadcastPlaylistLoaded(playlist, filename);
            } else {
                // A null playlist covers stale, not found, failed and I/O error. The broadcast
                // carries the status loadPlaylist set, so receivers can tell these apart.
                this.broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(LoadStatus.EXPANDING);
            // Read once, so the whole expansion works on one playlist even if currentPlaylist is
            // replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (sourcePlaylist != null) {
                final String playlistId = sourcePlaylist.id;
                // All four resource IDs must be supplied. The default 0 names no resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // test, but savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        this.playlistExpander.description = sourcePlaylist.description;
                        this.playlistExpander.artwork = sourcePlaylist.artwork;
                        this.playlistExpander.category = sourcePlaylist.category;
                        this.playlistExpander.copyright = sourcePlaylist.copyright;
                        expandedPlaylist = this.playlistExpander
                                .expand(
                                        res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId)
                                ).build();
                    }
                }
                // Cancellation is checked before the result. An expansion cancelled part-way is
                // reported as CANCELLED_EXPANDING even if build() returned a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    this.setStatus(LoadStatus.EXPANDED);
                    // AudioService gets the expanded playlist. The broadcast below then makes it
                    // current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    this.broadcastPlaylistExpanded(expandedPlaylist);
                    // The save follows the broadcast, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(LoadStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(LoadStatus.SAVING);
            // May be null, in which case savePlaylist ends with ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
        }
    }

    /**
     * Loads the specified playlist file into a Playlist object, (provided it's not
     * older than maxAgeMillisecs milliseconds)
     *
     * @param filename        The filename of the playlist
     * @param maxAgeMillisecs Maximum age in milliseconds; zero or less accepts a playlist of any age
     * @return The Playlist object, or null if it couldn't be loaded or is too old
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before loading, so time spent loading doesn't count toward the
            // playlist's age.
            long startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!this.playlistLoader.isCancelled()
                    && this.playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
                long age = startTime - this.playlistLoader.timestamp;
                // Example: with a limit of 86,400,000 ms (one day), a playlist stamped
                // 90,000,000 ms before the start is STALE. A timestamp after the start gives a
                // negative age and is also STALE. A limit of zero or less skips the check.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    this.setStatus(LoadStatus.STALE);
                } else {
                    playlist = new Playlist(this.playlistLoader, this);
                    this.setStatus(LoadStatus.FRESH);
                }
                // Only a fresh playlist reaches AudioService.
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This must be caught before IOException, because FileNotFoundException is a
            // subclass of it.
            this.setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the specified playlist to the file specified by filename
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            // The saving loader replaces playlistLoader. Since the status is SAVING, onDestroy
            // won't cancel it.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                this.setStatus(LoadStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // Returning here skips the error path below, which is reached only on IOException
                // or invalid input.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Sets this.status to status, and also remembers it across device restarts.
     *
     * @param status The status to set
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // Every transition is written with commit(), which writes synchronously. readStatus
        // anywhere then sees it at once.
        this.persistStatus("STATUS", status);
    }

    /**
     * Remembers the specified status, using a key, to SharedPreferences to persist it.
     *
     * @param key    The key to use when storing status
     * @param status The status
     */
    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Determines the status of the last operation using the PlaylistManager service
     *
     * @param context A context, to be able to read from (shared) preferences
     * @return The LoadStatus of the last operation that used this service
     */
    @NonNull
    static LoadStatus readStatus(ContextWrapper context) {
        // UNKNOWN until any status has been stored.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Checks if the last operation using the PlaylistManager service was playlist expansion
     *
     * @param context A context, so we can read the status from preferences
     * @return true if the last operation using the PlaylistManager service was playlist expansion
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last stored status. It stays at EXPANDING if the process ends before
        // expansion finishes.
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Checks if the last operation using the PlaylistManager service was playlist loading or expansion
     *
     * @param context A context, so we can read the status from preferences
     * @return true if the last operation using the PlaylistManager service was playlist loading or expansion
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * Checks if the last operation using the PlaylistManager service was expansion or saving expanded playlist
     *
     * @param context A context, so we can read the status from preferences
     * @return true if the last operation using the PlaylistManager service was playlist expansion or save
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so this intent loads a playlist of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.dralano.manshawi.jezaam.Audioplayer_1593948864_fd9c7eb8c6.PlaylistManager.";
    }

    /**
     * Broadcasts an Intent telling that the playlist was not loaded
     *
     * @param filename The filename of the playlist
     */
    private void broadcastPlaylistNotLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
        // if the loader failed without throwing.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an Intent telling that the playlist was loaded
     *
     * @param playlist The playlist that was loaded
     * @param filename The filename of the playlist
     */
    private void broadcastPlaylistLoaded(@NonNull Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before sending, so receivers calling getCurrentPlaylist see
        // it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an Intent telling that the playlist was saved
     *
     * @param filename The filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an Intent telling that the playlist was expanded
     *
     * @param playlist The playlist that was expanded
     */
    private void broadcastPlaylistExpanded(@NonNull Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one before receivers are told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error status and optional playlistId or Filename
     *
     * @param filename   Optional filename
     * @param playlistId Optional playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included. The filename and playlist ID are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
