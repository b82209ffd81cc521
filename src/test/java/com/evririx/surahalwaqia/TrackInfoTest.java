/*
 * Drives Audio528802's "Track info" action under Robolectric for an asset track and a live stream.
 * Most tests put a one-item playlist on screen and pick the row's menu entry. That shows a
 * progress dialog and queues the metadata work in tasks instead of running it. finishTasks then
 * runs that work and the main looper, and the test reads the resulting info dialog. Live items
 * point at a local HTTP server that returns whatever page holds, and the last test calls
 * StreamInfo.parse directly.
 */
package com.evririx.surahalwaqia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info from the row context menu, through Audio528802's own code. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio528802/playlist_3";
    /**
     * Runnables handed to the AsyncTask executor, kept here so each test chooses when the
     * background work runs.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, so it is volatile to
     * make the handler see the page each test sets.
     */
    private volatile String page;
    private Host host;
    private ActivityController<Audio528802> controller;

    @Before
    public void setUp() throws Exception {
        // Metadata tasks wait here until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Port 0 lets the system pick a free port, and live() reads it back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /7.html gets a 200 response with the current page as UTF-8; no other
        // path is registered.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new Host();
        // setup() takes the activity through create, start and resume before any test drives it.
        controller = Robolectric.buildActivity(Audio528802.class).setup();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Fills the builder's fields directly, so any field left out stays at its default when build()
     * runs.
     */
    private AudioItem item(AudioItem.Type type, String path, String title, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.path = path;
        builder.title = title;
        builder.description = description;
        return builder.build();
    }

    private AudioItem asset() {
        return item(AudioItem.Type.ASSET, "track1.wav", "Track 1", "First placeholder track");
    }

    /**
     * The stream URL uses this test's server host and port, so the live item's status lookup
     * reaches the handler set up in setUp.
     */
    private AudioItem live() {
        return item(AudioItem.Type.LIVE_STREAM,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live radio", "On air");
    }

    /** Shows a one-item playlist and chooses "Track info" on its row; returns the progress dialog. */
    private Dialog chooseTrackInfo(AudioItem item) {
        Playlist playlist = new Playlist();
        playlist.id = "TrackInfoTest";
        playlist.folder = FOLDER;
        playlist.items.add(item);
        Audio528802_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        host.run();
        // Drops anything queued while the playlist was shown, so finishTasks runs only the work
        // started by "Track info".
        tasks.clear();
        RoboMenuItem menuItem = new RoboMenuItem(0);
        // Group id 6 is the row's "Track info" entry in onContextItemSelected; the item id stays
        // 0.
        menuItem.setGroupId(6);
        controller.get().onContextItemSelected(menuItem);
        host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Runs the metadata tasks queued since "Track info" was chosen; returns the latest dialog. */
    private Dialog finishTasks() {
        // Iterates over a copy, so a task that queues more work does not break the loop, and work
        // added during the loop is not run.
        for (Runnable task : new ArrayList<>(tasks)) {
            task.run();
        }
        // Results posted back to the main thread, such as the dialog swap, run only once the
        // paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog showInfo(AudioItem item) {
        chooseTrackInfo(item);
        Dialog info = finishTasks();
        // Robolectric keeps managed dialogs itself; its removeDialog drops one without dismissing.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // The test treats id 2 as the info dialog and id 3 as the progress dialog, which must
        // already be removed.
        assertSame(info, shadowOf(controller.get()).getDialogById(2));
        assertTrue(info.isShowing());
        return info;
    }

    private static TextView text(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void assetTrackShowsTitleTagAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.reset();
        // Maps a file descriptor to a string key from its offset, so the data source built here
        // and the one the app builds from the same asset fd match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + "/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        Dialog info = showInfo(asset());
        // Item title "Track 1", then a blank line, then the tag "Tagged title" from the retriever.
        assertEquals("Track 1\n\nTagged title", text(info, R.id.title_text).getText().toString());
        assertEquals("First placeholder track", text(info, R.id.description_text).getText().toString());
    }

    @Test
    public void liveStreamShowsServerStatus() {
        // The fields are listeners 12, online 1, peak 40, max 100, unique 9 and bitrate 128. The
        // rest, commas included, is the title "Artist - Song, Part 2".
        page = "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";
        Dialog info = showInfo(live());
        assertEquals("Live radio\n\nArtist - Song, Part 2", text(info, R.id.title_text).getText().toString());
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void unparsableStatusPageShowsItemOnly() {
        page = "<html><body>Server is down</body></html>";
        Dialog info = showInfo(live());
        assertEquals("Live radio", text(info, R.id.title_text).getText().toString());
        // When the page cannot be parsed, the status view is hidden and the description shows the
        // item's own text.
        assertEquals(View.GONE, text(info, R.id.shoutcast_text).getVisibility());
        assertEquals("On air", text(info, R.id.description_text).getText().toString());
    }

    @Test
    public void cancellingProgressCancelsTask() {
        Dialog progress = chooseTrackInfo(asset());
        MetadataTask task = controller.get().metadataTask;
        // Cancelling the progress dialog must cancel the queued task, so that running it later
        // shows no info dialog.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // The task still runs, but the latest dialog stays the dismissed progress dialog.
        assertSame(progress, finishTasks());
        assertFalse(progress.isShowing());
    }

    @Test
    public void infoDialogSurvivesRotation() {
        showInfo(asset());
        // Rebuilds the activity, so the info dialog must come back from saved state, not from the
        // old instance.
        controller.recreate();
        host.run();
        // Android shows a saved managed dialog again (Activity.restoreManagedDialogs); Robolectric
        // keeps no such dialogs, so the test does it.
        controller.get().showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", text(info, R.id.title_text).getText().toString());
        assertEquals("First placeholder track", text(info, R.id.description_text).getText().toString());
    }

    @Test
    public void progressSurvivesRotationWhileThePlaylistLoads() {
        chooseTrackInfo(asset());
        // The playlist manager is still loading when the screen turns.
        host.managerStatus(PlaylistStatus.LOADING);
        controller.recreate();
        // Brings back the progress dialog on the new activity, and the queued task must then show
        // the info dialog there.
        controller.get().showDialog(3);
        Dialog info = finishTasks();
        assertEquals("Track 1", text(info, R.id.title_text).getText().toString());
    }

    @Test
    public void statusLineParsing() {
        // Case and attributes on the body tag are accepted; field 1 gives online 0 and field 4
        // gives unique 2. The title is trimmed and has &amp; decoded.
        StreamInfo info = StreamInfo.parse("<BODY class=x> 3 , 0,5,50,2,64,A &amp; B, C </BODY>");
        assertEquals(0, info.online);
        assertEquals(2, info.uniqueListeners);
        assertEquals("A & B, C", info.getStreamTitle());
        // Six fields, a field that is not a number, no body: nothing.
        assertSame(StreamInfo.empty(), StreamInfo.parse("<body>3,1,5,50,2,64</body>"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("<body>3,1,five,50,2,64,Song</body>"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("3,1,5,50,2,64,Song"));
    }
}
