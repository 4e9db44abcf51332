/*
 * Drives Audioplayer_Service_PlaylistManager under Robolectric by starting it with SAVE, LOAD,
 * EXPAND and CANCEL intents. After each start it checks the broadcast the service sends back, the
 * playlist held in static state and the status read back through readStatus. setUp clears both
 * managers' static playlists and registers a Host.Broadcasts for the five result actions under the
 * action prefix. The start helper clears what was received, starts the service and asserts that
 * the named broadcast arrived, so a test's steps run strictly in order and each waits on its own
 * result. The last test runs the same flow against
 * Audioplayer_1587964870_ae4d8940b8_PlaylistManager, which has its own prefix and its own
 * current-playlist field.
 */
package com.elsatec.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named by appending to this prefix, e.g. PREFIX +
     * "broadcast.ERROR", while extras use the fixed EXTRA string, which the last test also uses
     * with the other manager.
     */
    private static final String PREFIX = Audioplayer_Service_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.elsatec.pd.PlaylistManager.extra.";
    /**
     * Rebuilt before each test; start clears its received list again before every service start.
     */
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Both managers keep their playlist in static fields that outlive a test, so they are
        // cleared here to keep one test's playlist from leaking into the next.
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1587964870_ae4d8940b8_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = new Host.Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Fixed metadata plus the given number of tracks named s0.wav, s1.wav and so on; e.g.
     * playlist(3) gives descriptions about 0 to about 2, and the load test reads about 2 back
     * after a save and reload.
     */
    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist();
        playlist.id = "board";
        playlist.title = "Board";
        playlist.description = "Sounds";
        playlist.author = "Elsa";
        playlist.image = "board.png";
        playlist.source = "http://localhost/sounds/";
        for (int i = 0; i < tracks; i++)
            playlist.tracks.add(new AudioItem("s" + i + ".wav", "Sound " + i, "about " + i, "sfx"));
        return playlist;
    }

    /**
     * Explicit intent aimed at the service class, with the action under PREFIX and the filename as
     * an extra; a null or empty filename goes through unchanged so the error paths can be reached.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + action, null, Host.app(), Audioplayer_Service_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Clearing before the start means the await can only match a broadcast from this start; the
     * broadcast name is the assertion message, so a missing result names itself.
     */
    private Intent start(Intent intent, String broadcast) throws InterruptedException {
        broadcasts.received.clear();
        Host.start(Audioplayer_Service_PlaylistManager.class, intent);
        Intent result = broadcasts.await(PREFIX + "broadcast." + broadcast, 5000);
        assertNotNull(broadcast, result);
        return result;
    }

    private static PlaylistStatus status() {
        return Audioplayer_Service_PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void saveThenLoadReadsThePlaylistBackWhole() throws Exception {
        // SAVE writes the loaded playlist, so one must be set first.
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(playlist(3));
        start(intent("action.SAVE", "board.pl"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the loaded playlist before LOAD shows that the fields checked below come from
        // the file and not from memory.
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(null);
        Intent loaded = start(Audioplayer_Service_PlaylistManager.createLoadIntent(Host.app(), "board.pl"), "PLAYLIST_LOADED");
        assertEquals("board", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load replaces the SAVED status with FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audioplayer_Service_PlaylistManager.getLoadedPlaylist();
        assertEquals("http://localhost/sounds/", playlist.source);
        assertEquals("board.png", playlist.image);
        assertEquals(3, playlist.tracks.size());
        assertEquals("about 2", playlist.tracks.get(2).description);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A failed load sends PLAYLIST_NOT_LOADED with a STATUS extra naming the reason as a
        // string.
        Intent missing = start(Audioplayer_Service_PlaylistManager.createLoadIntent(Host.app(), "none.pl"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(playlist(1)).save(Host.app(), "old.pl");
        // The 20 ms sleep makes the file older than the 10 ms MAX_AGE_MILLISECS given below, so
        // the load reports STALE instead of loading it.
        Thread.sleep(20);
        Intent stale = start(intent("action.LOAD", "old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // An empty file has no header, so reading it ends in ERROR_LOADING, and afterwards the
        // service must no longer report loading or expanding.
        Host.app().openFileOutput("bad.pl", 0).close(); // no header
        Intent bad = start(Audioplayer_Service_PlaylistManager.createLoadIntent(Host.app(), "bad.pl"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_Service_PlaylistManager.isLoadingOrExpanding(Host.app()));

        // An empty filename gets the generic ERROR broadcast instead of PLAYLIST_NOT_LOADED, and
        // the stored status records which operation failed.
        start(intent("action.LOAD", ""), "ERROR");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // No playlist is loaded at this point, and SAVE answers with ERROR and ERROR_SAVING.
        start(intent("action.SAVE", "x.pl"), "ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    /**
     * Stock Android string arrays serve as the resources; the test relies on emailAddressTypes,
     * used for titles, being shorter than phoneTypes, used for files. SAVE_AFTER_EXPANDING makes
     * the service also write the result to filename.
     */
    private Intent expandIntent(String filename) {
        return intent("action.EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSaves() throws Exception {
        String[] files = Host.app().getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = Host.app().getResources().getStringArray(android.R.array.emailAddressTypes);
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(playlist(0));
        // The loaded playlist's metadata is kept while its tracks are rebuilt from the arrays, one
        // per file entry.
        Intent expanded = start(expandIntent("expanded.pl"), "PLAYLIST_EXPANDED");
        assertEquals("board", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_Service_PlaylistManager.getLoadedPlaylist();
        assertEquals("Elsa", playlist.author);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(titles[1], playlist.tracks.get(1).title);
        // Titles run out before files, so the last track gets an empty title rather than failing.
        assertEquals("", playlist.tracks.get(files.length - 1).title);
        // PLAYLIST_SAVED is awaited without clearing, since the save follows the expansion.
        assertNotNull(broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED", 5000));
        assertTrue(Host.app().getFileStreamPath("expanded.pl").exists());

        // Expanding needs a loaded playlist to fill; without one the service answers ERROR and
        // ERROR_EXPANDING.
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(null);
        start(expandIntent("expanded.pl"), "ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        // 20000 tracks make the load long enough for the CANCEL sent right after to find it still
        // running.
        new Playlist.PlaylistLoader(playlist(20000)).save(Host.app(), "big.pl");
        // onStartCommand is called directly on one instance with start ids 1 and 2, so both
        // commands reach the same object back to back with no wait in between.
        Audioplayer_Service_PlaylistManager service = Host.service(Audioplayer_Service_PlaylistManager.class);
        service.onStartCommand(Audioplayer_Service_PlaylistManager.createLoadIntent(Host.app(), "big.pl"), 0, 1);
        service.onStartCommand(intent("action.CANCEL", null), 0, 2);
        assertNotNull(broadcasts.await(PREFIX + "broadcast.ERROR", 5000));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load must leave no partial playlist loaded.
        assertEquals(null, Audioplayer_Service_PlaylistManager.getLoadedPlaylist());

        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(playlist(0));
        // Expanding with an empty filename after the cancel above is expected to end as
        // CANCELLED_EXPANDING.
        start(expandIntent(""), "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusPredicatesReadTheStoredStatus() {
        Context context = Host.app();
        // Each status is written straight into the manager's preferences under STATUS. LOADING and
        // EXPANDING then count as loading-or-expanding, SAVING and EXPANDING as
        // saving-or-expanding, and only EXPANDING as expanding.
        for (PlaylistStatus stored : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING }) {
            context.getSharedPreferences("com.elsatec.pd.Audioplayer_1587964482_d4afb60075.PlaylistManager", 0)
                    .edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            assertEquals(stored != PlaylistStatus.SAVING, Audioplayer_Service_PlaylistManager.isLoadingOrExpanding(Host.app()));
            assertEquals(stored != PlaylistStatus.LOADING, Audioplayer_Service_PlaylistManager.isSavingOrExpanding(Host.app()));
            assertEquals(stored == PlaylistStatus.EXPANDING, Audioplayer_Service_PlaylistManager.isExpanding(Host.app()));
        }
    }

    @Test
    public void theSecondCopyExpandsSavesAndLoadsThroughTheSameClasses() throws Exception {
        // This manager has its own action prefix, so it gets its own listener, while extras keep
        // the EXTRA names.
        String prefix = Audioplayer_1587964870_ae4d8940b8_PlaylistManager.getActionPrefix();
        Host.Broadcasts copy = new Host.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        Audioplayer_1587964870_ae4d8940b8_PlaylistManager.setCurrentPlaylist(playlist(0));
        // Reuses the expand intent's extras but retargets both its class and its action to this
        // manager.
        Intent expand = expandIntent("copy.pl").setClass(Host.app(), Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class)
                .setAction(prefix + "action.EXPAND");
        Host.start(Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class, expand);
        // PLAYLIST_SAVED is awaited first and PLAYLIST_EXPANDED checked with a zero limit, so it
        // must already have been received.
        assertNotNull(copy.await(prefix + "broadcast.PLAYLIST_SAVED", 5000));
        assertNotNull(copy.await(prefix + "broadcast.PLAYLIST_EXPANDED", 0));

        Audioplayer_1587964870_ae4d8940b8_PlaylistManager.setCurrentPlaylist(null);
        Host.start(Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class,
                Audioplayer_1587964870_ae4d8940b8_PlaylistManager.createLoadIntent(Host.app(), "copy.pl"));
        assertNotNull(copy.await(prefix + "broadcast.PLAYLIST_LOADED", 5000));
        Playlist playlist = Audioplayer_1587964870_ae4d8940b8_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost/sounds/", playlist.source);
        assertEquals("board.png", playlist.image);
        assertEquals("Board", playlist.title);
        // Only non-empty is checked, since the track count comes from the phoneTypes array.
        assertFalse(playlist.tracks.isEmpty());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587964870_ae4d8940b8_PlaylistManager.readStatus(Host.app()));

        Host.app().openFileOutput("bad.pl", 0).close(); // no header
        Host.start(Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class,
                Audioplayer_1587964870_ae4d8940b8_PlaylistManager.createLoadIntent(Host.app(), "bad.pl"));
        assertEquals("ERROR_LOADING", copy.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 5000).getStringExtra(EXTRA + "STATUS"));
        // Clearing here makes the size check below count only what follows the cancel.
        copy.received.clear();
        // CANCEL is sent before EXPAND, yet the expansion still ends as CANCELLED_EXPANDING with a
        // single ERROR broadcast.
        Host.start(Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class, new Intent(prefix + "action.CANCEL"));
        Host.start(Audioplayer_1587964870_ae4d8940b8_PlaylistManager.class, expand);
        assertNotNull(copy.await(prefix + "broadcast.ERROR", 5000));
        // Sleeping and idling give late broadcasts time to arrive, so a count of one shows the
        // cancelled expansion sent neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
        Thread.sleep(100);
        Host.idle();
        assertEquals(1, copy.received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1587964870_ae4d8940b8_PlaylistManager.readStatus(Host.app()));
    }
}
