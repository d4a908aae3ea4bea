/*
 * Tests the playlist manager, an IntentService, by calling onHandleIntent directly on one instance
 * and checking the last local broadcast it sends. Before each test a one-track playlist with id
 * "recitations" is built with PlaylistExpander and set as current, so SAVE has something to write
 * and EXPAND something to extend. The manager also stores a load status, which the static
 * readStatus reads back without a manager instance; statusOutlivesTheManager relies on this after
 * destroying the manager. All broadcast and action names are built from getActionPrefix.
 */
package com.dralano.manshawi.jezaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;

/** Loading, expanding, saving and cancelling playlists through the manager. */
public class PlaylistManagerTest extends ServiceTestBase {

    private static final String PREFIX = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.getActionPrefix();
    private static final String FILENAME = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_FILENAME;
    private static final String STATUS = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_STATUS;
    private static final String PLAYLIST_ID = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_PLAYLIST_ID;

    /**
     * The controller is kept so a test can destroy the manager; create() has already run onCreate.
     */
    private final IntentServiceController<Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager> controller =
            Robolectric.buildIntentService(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.class).create();
    private final Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager manager = controller.get();

    @Before
    public void startFromAPlaylist() {
        record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        // The id and name given here are what the later PLAYLIST_ID and name checks expect.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("recitations", "Recitations");
        expander.description = "All of them";
        Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.setCurrentPlaylist(
                expander.expand(new String[] {"one.mp3"}, new String[] {"One"}, new String[] {"First"}, new String[] {"audio"}).build());
    }

    /**
     * Runs the intent on the test thread and then idles so its broadcasts arrive; if no broadcast
     * was recorded, the index -1 throws.
     */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(FILENAME, filename);
    }

    /**
     * Builds an EXPAND request from four resource arrays, with the result to be saved as
     * expanded13 if the caller asks for it.
     */
    private Intent expand() {
        return action("EXPAND", "expanded13")
                .putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private static LoadStatus status() {
        // readStatus takes only a context, so the status can be read even when no manager exists.
        return Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.readStatus(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void load() throws Exception {
        handle(action("SAVE", "saved12"));
        // Clearing the current playlist makes the later checks prove that it came from the saved
        // file.
        Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.createLoadIntent(app, "saved12"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved12", loaded.getStringExtra(FILENAME));
        assertEquals("recitations", loaded.getStringExtra(PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, status());
        Playlist playlist = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.getCurrentPlaylist();
        // A loaded playlist is also handed to AudioService.playlist as the same object.
        assertSame(playlist, AudioService.playlist);
        assertEquals("All of them", playlist.description);
        assertEquals("One", playlist.tracks.get(0).title);

        Thread.sleep(5);
        // After a 5 ms pause the file is at least 5 ms old, above the 1 ms limit, so the load is
        // refused as STALE.
        Intent stale = handle(action("LOAD", "saved12").putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(STATUS));
        assertEquals("NOT_FOUND", handle(action("LOAD", "missing12")).getStringExtra(STATUS));
        // An empty file name ends in ERROR with ERROR_LOADING, unlike an unknown name, which gives
        // NOT_FOUND.
        Intent error = handle(action("LOAD", ""));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(STATUS));
    }

    @Test
    public void contentThatIsNoPlaylistIsNotLoaded() throws Exception {
        FileOutputStream out = app.openFileOutput("broken12", Context.MODE_PRIVATE);
        // This is valid JSON but has no id and no tracks; the test expects PLAYLIST_NOT_LOADED
        // with status LOADING.
        out.write("{\"name\": \"no id, no tracks\"}".getBytes("UTF-8"));
        out.close();
        Intent notLoaded = handle(action("LOAD", "broken12"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("LOADING", notLoaded.getStringExtra(STATUS));
    }

    @Test
    public void expandAndSave() {
        // With EXTRA_SAVE_AFTER_EXPANDING, the last broadcast is PLAYLIST_SAVED, sent after
        // PLAYLIST_EXPANDED.
        Intent saved = handle(expand().putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("recitations", last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(PLAYLIST_ID));
        Playlist expanded = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("Recitations", expanded.name);
        assertEquals("All of them", expanded.description);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("https://example.com/audio/track2.mp3", expanded.tracks.get(1).file);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("expanded13", saved.getStringExtra(FILENAME));

        // Reloading the saved file checks that descriptions and track types survive the save.
        handle(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.createLoadIntent(app, "expanded13"));
        Playlist loaded = Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.getCurrentPlaylist();
        assertEquals("Second track", loaded.tracks.get(1).description);
        assertEquals("audio", loaded.tracks.get(1).trackType);
    }

    @Test
    public void expandWithoutAPlaylistOrWithArraysThatDoNotLineUp() {
        // A platform array replaces the track types; the test expects ERROR_EXPANDING while the
        // playlist id is still reported.
        Intent mismatched = handle(expand().putExtra(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", mismatched.getStringExtra(STATUS));
        assertEquals("recitations", mismatched.getStringExtra(PLAYLIST_ID));
        // With no current playlist there is nothing to expand, so the result is a plain ERROR
        // broadcast.
        Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.setCurrentPlaylist(null);
        Intent error = handle(expand());
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(STATUS));
    }

    @Test
    public void saveNeedsAFileName() {
        Intent saved = handle(action("SAVE", "saved14"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved14", saved.getStringExtra(FILENAME));
        // SAVE without a FILENAME extra must fail with ERROR_SAVING.
        Intent error = handle(new Intent(PREFIX + "action.SAVE"));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(STATUS));
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansions() {
        handle(action("SAVE", "saved15"));
        // Cancel arrives through onStartCommand rather than onHandleIntent, and the test expects
        // it to affect the intents handled after it.
        manager.onStartCommand(new Intent(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.ACTION_CANCEL), 0, 1);
        Intent load = handle(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.createLoadIntent(app, "saved15"));
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(STATUS));
        // Clearing the list lets the count show that a cancelled expand sends exactly one
        // broadcast.
        broadcasts.clear();
        handle(expand());
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(STATUS));
        // The cancellation is also stored as the load status, not only broadcast.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusOutlivesTheManager() {
        // Before the manager has done anything, the stored status is UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, status());
        handle(action("SAVE", "saved16"));
        // The status is read after the manager is destroyed, so it must be stored outside the
        // instance.
        controller.destroy();
        assertEquals(LoadStatus.SAVED, status());
        assertFalse(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.isSavingOrExpanding(app));
        try {
            // a manager that stops while it expands leaves EXPANDING behind.
            handle(action("EXPAND", ""));
        } catch (RuntimeException expected) {
            // no array has the resource id 0.
        }
        // The failed expand left the status at EXPANDING, so all three queries report true.
        assertTrue(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1593948864_fd9c7eb8c6_PlaylistManager.isSavingOrExpanding(app));
    }
}
