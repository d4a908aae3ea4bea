package com.dralano.manshawi.jezaam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app's private file holding
 * one JSON object; PlaylistExpander builds one from four parallel string arrays.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public String copyright;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * the playlist that loader has loaded.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.description = loaded.description;
        this.artwork = loaded.artwork;
        this.category = loaded.category;
        this.copyright = loaded.copyright;
        this.tracks.addAll(loaded.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, an app's private file.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile State state = State.PENDING;

        /**
         * when the playlist was saved, in milliseconds.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException where there is no such file.
         * @throws IOException where it can't be read. Content that is no playlist ends FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                text = scanner.hasNext() ? scanner.next() : "";
                if (scanner.ioException() != null) {
                    throw scanner.ioException();
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.copyright = json.optString("copyright", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * writes the playlist, stamped with the time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONObject json;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("category", playlist.category)
                        .put("copyright", playlist.copyright).put("tracks", tracks);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from four parallel string arrays, one track an entry.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile State state = State.PENDING;

        public String description;
        public String artwork;
        public String category;
        public String copyright;

        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * adds one track for each entry of the arrays, which must line up.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = State.FAILED;
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * @return the expanded playlist, or null where expansion did not finish.
         */
        public Playlist build() {
            if (state != State.FINISHED) {
                return null;
            }
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.copyright = copyright;
            return playlist;
        }
    }
}
