/*
 * Drives the playlist manager service through its expand, save, load and cancel intents inside
 * Robolectric. Each test checks two results: the status the service leaves behind, read back
 * through readStatus, and the ordered broadcasts that a receiver registered in setUp records. The
 * service holds the playlist statically, so setUp clears it and each test sets it explicitly
 * before saving or expanding. The helper handle runs one intent to completion and then idles the
 * main looper, so queued broadcasts arrive before the assertions.
 */
package com.privinor.ostpes2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * These prefixes must match the service's action, broadcast and extra names exactly, or
     * intents go unrecognised and the receiver stays silent; EXTRA has no Audio227071 segment,
     * unlike the other two.
     */
    private static final String ACTION = "com.privinor.ostpes2011.Audio227071.PlaylistManager.action.";
    private static final String BROADCAST = "com.privinor.ostpes2011.Audio227071.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.privinor.ostpes2011.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    // Each broadcast as NAME or NAME:STATUS, where it carries a status.
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The static playlist outlives a test, so without clearing it a playlist set earlier would
        // reach the save-and-expand failure test.
        Audio227071_PlaylistManager.setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts tagged with the default category as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action BROADCAST + "ERROR" with status ERROR_SAVING is recorded as
                // "ERROR:ERROR_SAVING", and a broadcast without a status as just "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private static Intent intent(String action) {
        return new Intent(ACTION + action);
    }

    /** Does the host's part: creates the service, hands it the intent, delivers the broadcasts. */
    private PlaylistStatus handle(Intent intent) {
        // handleIntent runs the service's work on the test thread, so it has finished before the
        // looper is idled.
        Robolectric.buildIntentService(Audio227071_PlaylistManager.class, intent).create().handleIntent();
        // Broadcasts the service sends are queued on the main looper; idling it delivers them to
        // the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return Audio227071_PlaylistManager.readStatus(app);
    }

    private static Playlist playlist() {
        // All four arrays are empty, so the playlist starts with no tracks and every track later
        // comes from expansion; info is null so the round trip can show a null field survives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-7", "Evening");
        expander.location = "Oslo";
        expander.creator = "Privinor";
        expander.title = "Evening songs";
        expander.info = null;
        String[] none = {};
        return expander.expand(none, none, none, none).build();
    }

    @Test
    public void expandedPlaylistSavedThenLoadedComesBackWhole() {
        Audio227071_PlaylistManager.setPlaylist(playlist());
        // SAVE_AFTER_EXPANDING makes one intent both expand and save, giving status SAVED and two
        // broadcasts, expanded then saved.
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(PlaylistStatus.SAVED, handle(expand));

        // Clearing the in-memory playlist makes the load prove it reads the file rather than
        // reusing the static instance.
        Audio227071_PlaylistManager.setPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "playlist.dat")));
        assertFalse(Audio227071_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);

        Playlist loaded = Audio227071_PlaylistManager.getPlaylist();
        assertEquals(List.of("pl-7", "Evening", "Oslo", "Privinor", "Evening songs"),
                List.of(loaded.id, loaded.name, loaded.location, loaded.creator, loaded.title));
        assertNull(loaded.info);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The last track's four fields must line up with the same index in the four resource
        // arrays, showing they are read in parallel.
        assertEquals(titles.length, loaded.tracks.size());
        Playlist.Track last = loaded.tracks.get(titles.length - 1);
        assertEquals(List.of(app.getResources().getStringArray(R.array.playlist_files)[titles.length - 1],
                        titles[titles.length - 1],
                        app.getResources().getStringArray(R.array.playlist_descriptions)[titles.length - 1],
                        app.getResources().getStringArray(R.array.playlist_track_types)[titles.length - 1]),
                List.of(last.file, last.title, last.description, last.type));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        // A file never written gives NOT_FOUND and a NOT_LOADED broadcast, but no ERROR broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.dat")));

        Audio227071_PlaylistManager.setPlaylist(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.dat"));
        // Waiting 20 ms makes the saved file older than the 10 ms maximum age passed next, so the
        // load reports STALE.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        // Three arbitrary bytes are not a saved playlist, so loading them fails with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.dat")));
        // By the broadcast order, the unreadable file gives a NOT_LOADED broadcast while the empty
        // name gives only an ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING"), broadcasts);
    }

    @Test
    public void saveAndExpandWithoutAPlaylistFail() {
        // With the playlist cleared in setUp, both calls fail and report only through the ERROR
        // broadcast.
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "playlist.dat")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(intent("EXPAND")));
        assertEquals(List.of("ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void cancelStopsALoadAndTheService() {
        // Built with get instead of handleIntent, so the test can call onStartCommand and
        // onHandleIntent itself, in that order.
        Audio227071_PlaylistManager service =
                Robolectric.buildIntentService(Audio227071_PlaylistManager.class, intent("CANCEL")).create().get();
        // CANCEL arrives through onStartCommand before the LOAD is handled, so the load ends as
        // CANCELLED_LOADING and the service stops itself.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        service.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "playlist.dat"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio227071_PlaylistManager.readStatus(app));
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts);
        assertEquals(true, shadowOf(service).isStoppedBySelf());
    }
}
