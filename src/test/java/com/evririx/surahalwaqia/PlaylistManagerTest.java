/*
 * Checks how the playlist manager's load and expand work reaches the screen. Each test starts a
 * fresh Host, which clears the static state and routes every started service, and a receiver that
 * records the manager's local broadcasts as short strings in heard. The tests drive the activity
 * or send intents to the manager, call host.run() to finish all queued work, and then compare
 * heard, the number of list rows and the saved JSON file. Only the order of the broadcasts is
 * checked, not the order of the work behind them.
 */
package com.evririx.surahalwaqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the manager's broadcasts. The extra keys below use a different prefix,
     * which has no Audio528802 segment.
     */
    private static final String PREFIX = "com.evririx.surahalwaqia.Audio528802.PlaylistManager.";
    private static final String EXTRA = "com.evririx.surahalwaqia.PlaylistManager.extra.";
    private Host host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Covers every broadcast the tests compare, so an unexpected broadcast from this set shows
        // up in heard.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops PREFIX plus the 10 characters of "broadcast.". For example,
                // PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
                // NOT_FOUND", and a broadcast without a status keeps only its name.
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio528802> launch() {
        ActivityController<Audio528802> controller = Robolectric.buildActivity(Audio528802.class).setup();
        // Runs the services the activity started while it was being set up, and delivers their
        // broadcasts, so the list is filled before the test reads it.
        host.run();
        return controller;
    }

    private int rows(Audio528802 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private File playlistFile() {
        return new File(host.app.getFilesDir(), "Audio528802_playlist.json");
    }

    @Test
    public void firstLaunchExpandsTheArraysAndSavesThePlaylist() {
        Audio528802 activity = launch().get();
        // Only the first three entries are compared, because more broadcasts may follow them.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.subList(0, 3).toString());
        assertEquals(3, rows(activity));
        assertEquals("Audio528802/playlist_3", Audio528802_PlaylistManager.getCurrentPlaylist().folder);
        assertTrue(playlistFile().exists());
    }

    @Test
    public void laterLaunchLoadsTheSavedFileAndStopSavesIt() {
        // Stopping the screen saves the playlist. The run that follows delivers PLAYLIST_SAVED as
        // the last broadcast, and the saved file lets the next launch load it instead of
        // expanding.
        launch().pause().stop().destroy();
        host.run();
        assertEquals("PLAYLIST_SAVED", heard.get(heard.size() - 1));
        heard.clear();
        Audio528802 activity = launch().get();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, rows(activity));
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShownUntilExpanded() {
        ActivityController<Audio528802> launchController = launch();
        Audio528802 activity = launchController.get();
        heard.clear();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item stays expanded while the expand is queued, and collapses only once
        // PLAYLIST_EXPANDED has been heard.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals("PLAYLIST_EXPANDED", heard.get(0));
        assertFalse(refresh.isActionViewExpanded());

        // A refresh that ends after the screen has stopped still gives the service its tracks.
        activity.onOptionsItemSelected(refresh);
        // The manager's worker has begun expanding when the screen stops, so the stop saves nothing.
        host.managerStatus(PlaylistStatus.EXPANDING);
        launchController.pause().stop();
        host.run();
        AudioService service = host.service(AudioService.class);
        // Every track lasts 3000 ms under Host's media info, so moving the clock on by 3 s ends
        // the first track. The second run then handles whatever that starts, which leaves track 2
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        host.run();
        assertEquals("Track 2", service.getNowPlayingText());
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        launch();
        // Ages the saved file past the 1 ms maximum age passed below, so the load reports STALE
        // rather than loading it.
        Thread.sleep(5);
        heard.clear();
        Intent load = Audio528802_PlaylistManager.createLoadIntent(host.app, "Audio528802_playlist.json");
        host.app.startService(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.run();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.subList(0, 3).toString());

        // A file that is not valid JSON gives ERROR_LOADING, and the manager falls back to
        // expanding and saving again.
        try (FileOutputStream out = new FileOutputStream(playlistFile())) {
            out.write("{not json".getBytes());
        }
        heard.clear();
        host.app.startService(Audio528802_PlaylistManager.createLoadIntent(host.app, "Audio528802_playlist.json"));
        host.run();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.subList(0, 3).toString());
    }

    @Test
    public void cancelStopsALoadAndNoPlaylistFailsTheExpand() {
        Intent load = Audio528802_PlaylistManager.createLoadIntent(host.app, "Audio528802_playlist.json");
        IntentServiceController<Audio528802_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio528802_PlaylistManager.class, load).create();
        // The cancel is delivered through onStartCommand before handleIntent runs the queued load.
        // The load therefore ends with only the cancel error and no NOT_LOADED or LOADED
        // broadcast.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.handleIntent();
        host.run();
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());

        heard.clear();
        // A non-null playlist, so the expand that follows fails through the cancel and not through
        // the missing playlist checked last.
        Audio528802_PlaylistManager.setCurrentPlaylist(new Playlist());
        manager = Robolectric.buildIntentService(Audio528802_PlaylistManager.class, expandIntent()).create();
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.handleIntent();
        host.run();
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());

        heard.clear();
        Audio528802_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(expandIntent());
        host.run();
        assertEquals("[ERROR ERROR_EXPANDING]", heard.toString());
    }

    /**
     * Explicit expand intent for the manager that carries the resource ids of the four track
     * arrays.
     */
    private Intent expandIntent() {
        return new Intent(PREFIX + "action.EXPAND", null, host.app, Audio528802_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528802_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528802_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528802_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528802_track_types);
    }
}
