/*
 * Drives Audio528802 and the AudioService it starts under Robolectric. Each launch sets up the
 * screen and calls host.run() before returning the service, and each click or menu pick calls
 * host.run() again before anything is asserted. A MediaPlayer create listener keeps the newest
 * player in player, so a test can tell a reused player from a new one. A receiver records the
 * STATE extra of every STATE_CHANGED broadcast in order. Tests that save no playlist see three
 * tracks, "Track 1" to "Track 3", and idling three seconds runs one to its end.
 */
package com.evririx.surahalwaqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.evririx.surahalwaqia.extra.";
    /**
     * The name saved() writes the playlist under, and the name the load intent names.
     */
    private static final String FILE = "Audio528802_playlist.json";
    /**
     * Only what reaches the player is checked; nothing connects to this URL.
     */
    private static final String STREAM = "http://127.0.0.1:9/live.mp3";
    private Host host;
    private Audio528802 activity;
    private MediaPlayer player;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        // Called for each MediaPlayer created, so player always holds the latest one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        host = new Host();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, new IntentFilter("com.evririx.surahalwaqia.broadcast.STATE_CHANGED"));
    }

    private AudioService launch(Intent intent) {
        activity = Robolectric.buildActivity(Audio528802.class, intent).setup().get();
        host.run();
        return host.service(AudioService.class);
    }

    private AudioService launch() {
        return launch(null);
    }

    /** A playlist of this screen saved where the playlist manager loads it from. */
    private Playlist saved(String... paths) throws Exception {
        // The id is the screen's class name, so the screen takes the saved playlist as its own.
        Playlist playlist = new Playlist();
        playlist.id = Audio528802.class.getName();
        playlist.folder = "Audio528802/playlist_3";
        for (String path : paths) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.path = path;
            // Paths starting with "http" become URL tracks titled "Stream"; the rest are asset
            // tracks titled by their path.
            item.title = path.startsWith("http") ? "Stream" : path;
            item.type = path.startsWith("http") ? AudioItem.Type.URL : AudioItem.Type.ASSET;
            playlist.items.add(item.build());
        }
        new Playlist.PlaylistFile(playlist).save(host.app, FILE);
        return playlist;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        host.run();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void finishTrack() {
        // Three seconds of main looper time runs a track to its end and the next step begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        host.run();
    }

    private String shared() {
        // The share's text, read from the activity it started.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchPlaysTheFirstTrack() {
        AudioService service = launch();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void notificationReopensTheScreenWithoutPlaying() {
        AudioService service = launch();
        assertFalse(shadowOf(service).isForegroundStopped());
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        menu(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());

        assertEquals(Audio528802.class.getName(), reopen.getComponent().getClassName());
        launch(reopen);
        assertTrue(service.isStopped());
    }

    @Test
    public void freshLaunchLeavesPlaybackStartedElsewhere() {
        AudioService service = launch();
        click(row(2));
        // On a device the connection may reach a fresh screen only after its playlist has loaded;
        // the test holds it back and hands it over then.
        shadowOf(host.app).declareActionUnbindable("com.evririx.surahalwaqia.audio.action.START");
        launch(null);
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        bound.get(bound.size() - 2).onServiceConnected(new ComponentName(host.app, AudioService.class),
                service.onBind(new Intent()));
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getNowPlayingText());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        launch();
        click(row(1));
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("\u25B6 Track 2", ((TextView) row(1)).getText().toString());
    }

    @Test
    public void pauseBlinksTheClockAndResumeNextPreviousStopFollow() {
        AudioService service = launch();
        MediaPlayer first = player;
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertSame(first, player);

        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekMovesTheClock() {
        AudioService service = launch();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user-made move to 2000 ms seeks the player, within 100 ms, and shows "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void repeatOneReplaysAndOffStopsAfterTheLast() {
        AudioService service = launch();
        // One click on the repeat indicator repeats the current track, so its end builds a new
        // player and Track 1 plays again; with repeat off, the last row's end stops playback.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        MediaPlayer first = player;
        finishTrack();
        assertNotSame(first, player);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getNowPlayingText());

        menu(R.id.repeat_mode_off);
        click(row(2));
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysInShuffleOrder() {
        AudioService service = launch();
        // Track 1 was already playing when shuffle came on, so the order starts with index 0; each
        // track's end plays the next in that order, and the third end stops.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        assertEquals(0, (int) playlist.shuffleOrder.get(0));
        for (int i = 1; i < 3; i++) {
            finishTrack();
            assertEquals("Track " + (playlist.shuffleOrder.get(i) + 1), service.getNowPlayingText());
        }
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void sharesCarryTheTrack() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Track 1", shared());
        // Item id 2 in group 4 shares row 2, which is Track 3.
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        activity.onContextItemSelected(rowShare);
        assertEquals("Listening to Track 3", shared());
    }

    @Test
    public void urlTrackStreamsAndItsShareAddsTheUrl() throws Exception {
        // A URL track is streamed and its share text has the URL appended.
        saved(STREAM);
        AudioService service = launch();
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
        menu(R.id.share);
        assertEquals("Listening to Stream " + STREAM, shared());
    }

    @Test
    public void gotoCurrentTrackScrollsToIt() {
        launch();
        click(row(2));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // One pixel of height leaves room for a single row, so after the jump row 2 must be the
        // first visible, with no toast.
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        menu(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, activity.layoutManager.findFirstVisibleItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void playNamingAnUnheldPlaylistLoadsItThenPlays() throws Exception {
        Playlist playlist = saved("track1.wav", "track2.wav");
        AudioService service = host.service(AudioService.class);
        // The play request names a playlist the service does not hold, plus a PendingIntent that
        // loads FILE; index 1 gives track2.wav.
        Intent load = Audio528802_PlaylistManager.createLoadIntent(host.app, FILE);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getNowPlayingText());

        // Once the loaded playlist expands, the service takes that object and sets its current
        // index to 1.
        AudioService.onPlaylistExpanded(playlist);
        host.run();
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() throws Exception {
        Playlist playlist = saved("a", "b", "c");
        // From the last of three tracks, an automatic advance with repeat off fails; ONE_TRACK
        // repeats index 2 automatically yet refuses a manual step; ALL_TRACKS wraps 2 to 0 and
        // previous wraps back to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        List<Integer> order = playlist.shuffleOrder;
        // Manual steps in shuffle follow shuffleOrder from the position of track 2, wrapping
        // modulo 3; for the order [1, 2, 0] the steps give 0, 1, 2, 0.
        int start = order.indexOf(2);
        for (int i = 0; i < 4; i++) {
            assertEquals(order.get((start + 1 + i) % 3), played.get(i));
        }
    }

    @Test
    public void stateBroadcastsKeepPlaylistStateAndRowMark() {
        AudioService service = launch();
        click(R.id.pause);
        // Launch and pause broadcast Preparing, Playing and Paused; the playlist keeps Paused and
        // the row shows the pause mark.
        assertEquals("[Preparing, Playing, Paused]", states.toString());
        assertEquals(AudioService.State.Paused, service.getPlaylist().state);
        assertEquals("\u2016 Track 1", ((TextView) row(0)).getText().toString());
    }

    @Test
    public void errorMessageShowsAsTheTitle() {
        AudioService service = launch();
        // A player error stops the service and shows the failure as the title.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 1", text(R.id.track_title));
    }
}
