package com.elsatec.pd;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata, the base URL its tracks are served from (source) and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String source;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The file holds
     * a header (a magic number and the time it was saved) followed by the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { READY, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * This is the file marker that open() checks. A file with any other first int is not read.
         */
        private static final int MAGIC = 0x504c5354;

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile LoaderState state = LoaderState.READY;
        /** When the file that was opened, or written, was saved. */
        public long timestamp;

        private final Playlist playlist;
        private DataInputStream in;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header. A missing file throws FileNotFoundException; a
         * header that cannot be read leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            // The state is set before the header is read, so a bad header ends as FAILED through
            // close(). A missing file throws earlier and leaves the state as it was.
            state = LoaderState.READING;
            try {
                if (in.readInt() != MAGIC)
                    throw new IOException("not a playlist: " + filename);
                timestamp = in.readLong();
            } catch (IOException ex) {
                // The header error is not thrown, so callers must check hasFailed().
                close(LoaderState.FAILED);
            }
        }

        /**
         * Reads the rest of the opened file. Returns null once cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Also returns null when open failed, when the loader was cancelled, or when the file
            // was already read.
            if (in == null || state != LoaderState.READING)
                return null;
            try {
                Playlist result = new Playlist();
                result.id = in.readUTF();
                result.title = in.readUTF();
                result.description = in.readUTF();
                result.author = in.readUTF();
                result.image = in.readUTF();
                result.source = in.readUTF();
                // A negative count reads no tracks.
                int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Arguments are evaluated left to right, so the four strings are read in the
                    // order save() wrote them: file, title, description, trackType.
                    result.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                close(LoaderState.DONE);
                // A cancel that arrives just after the loop still gives null.
                return isCancelled() ? null : result;
            } catch (IOException ex) {
                close(LoaderState.FAILED);
                throw ex;
            }
        }

        /**
         * Writes the header, with the current time, and the playlist to the file.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The time is taken only once the file is open. openFileOutput in MODE_PRIVATE
                // replaces the old contents.
                timestamp = System.currentTimeMillis();
                out.writeInt(MAGIC);
                out.writeLong(timestamp);
                // This field order must match readPlaylist().
                for (String s : new String[] { playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.image, playlist.source })
                    writeString(out, s);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    for (String s : new String[] { item.file, item.title, item.description, item.trackType })
                        writeString(out, s);
                }
                // DONE is set before the stream closes. A failure while flushing on close still
                // lands in the catch and gives FAILED.
                state = LoaderState.DONE;
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // A null is written as an empty string, so it reads back as "". writeUTF throws
            // UTFDataFormatException, an IOException, past 65535 encoded bytes.
            out.writeUTF(s == null ? "" : s);
        }

        /** Closes the input; a cancelled loader stays cancelled. */
        private void close(LoaderState end) {
            try {
                in.close();
            } catch (IOException ex) {
                // Nothing is left to read.
            }
            in = null;
            // Keeps CANCELLED so that a cancel during a read is not hidden by DONE or FAILED.
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }

    /**
     * Builds a playlist with the given metadata and one track per file of string arrays.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { READY, RUNNING, DONE, CANCELLED }

        public String description;
        public String author;
        public String image;
        public String source;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.READY;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes one track per file; a shorter titles, descriptions or types array gives empty
         * strings. A cancel stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A second call appends more tracks and leaves a DONE state as it is.
            if (state == ExpanderState.READY)
                state = ExpanderState.RUNNING;
            // A cancel before expand adds no tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.DONE;
            return this;
        }

        private static String at(String[] values, int i) {
            // A null array also gives empty strings.
            return values != null && i < values.length ? values[i] : "";
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist getPlaylist() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.source = source;
            // The playlist gets a new list that holds the same AudioItem objects.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public boolean isStarted() {
            return state != ExpanderState.READY;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Works from any state, even DONE, after which getPlaylist returns null.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }
    }
}
