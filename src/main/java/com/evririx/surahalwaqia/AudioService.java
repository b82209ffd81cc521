package com.evririx.surahalwaqia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer: asset tracks from the playlist's folder in
 * the app's assets, other tracks from their path or URL. Screens drive it with started intents
 * (PLAY with a track index, PAUSE, STOP, PREVIOUS, NEXT) and follow it through local broadcasts.
 * While a track plays the service runs in the foreground with a notification that reopens the
 * audio screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String EXTRA_TRACK_INDEX = "com.evririx.surahalwaqia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.evririx.surahalwaqia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evririx.surahalwaqia.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id serves every track, so each startForeground replaces the notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so that the playlist manager's static callbacks can reach it.
     */
    private static AudioService instance;

    /**
     * Added to a PLAY's track index. Screens whose rows are the playlist's indexes set it to 0.
     */
    public int trackOffset;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    // While true, the track awaitedIndex of the playlist awaitedPlaylistId plays once it arrives
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return "com.evririx.surahalwaqia.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.evririx.surahalwaqia.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.evririx.surahalwaqia.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.evririx.surahalwaqia.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.evririx.surahalwaqia.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the playlist; what plays goes on until the next action.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False drops a PLAY still waiting for its playlist, as a screen does when it hands over its
     * own.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    /**
     * True once the track is prepared, so its position and duration are known.
     */
    public boolean isReady() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    public int getPosition() {
        // -1 while preparing or stopped, when the player has nothing to report.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and tells the screens the new position.
     */
    public void seekTo(int position) {
        if (isReady()) {
            // MediaPlayer.seekTo is asynchronous, so the broadcast carries the position asked for,
            // not one already reached.
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent("com.evririx.surahalwaqia.broadcast.POSITION_CHANGED")
                    .putExtra("com.evririx.surahalwaqia.extra.SEEK_POSITION", position));
        }
    }

    /**
     * The track last given to the player; it stays current after a stop.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its path when it has none; empty with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.path;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not kept, and getRepeatMode answers OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager on its worker thread, so the running service takes the
     * playlist on the main thread, where its player lives.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If the service is destroyed before the post runs, the playlist is dropped.
                if (instance != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any start or bind, so playlists posted afterwards reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The START action a screen binds with does nothing here. A PLAY that names a playlist this
     * service does not hold sends that playlist's load intent and waits for onPlaylistLoaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system never restarts the service with a null intent, so the
        // intent here is not null.
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // The offset is added when the PLAY comes, not when an awaited playlist arrives. Row 2
            // with trackOffset 1 plays track 3.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0) + trackOffset;
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // A later PLAY for another playlist replaces the awaited one, so only the last
                // request is kept.
                autoPlay = true;
                awaitedPlaylistId = id;
                awaitedIndex = index;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    // The loader is gone, so the playlist never comes and nothing plays
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while preparing is ignored, and the track starts once it is prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The new current index is played only when the playlist actually moves.
            if (playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This runs on the main thread when prepareAsync completes. isReady is true from here on.
        mp.start();
        setState(State.Playing);
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        fail();
        return true;
    }

    /**
     * A new copy of the held playlist replaces it, keeping the track that plays current. The
     * awaited playlist starts its track.
     */
    private void takePlaylist(Playlist copy) {
        // autoPlay is set only together with awaitedPlaylistId, so the id is not null here. A copy
        // that is neither awaited nor isSameAs the held playlist is dropped.
        if (autoPlay && awaitedPlaylistId.equals(copy.id)) {
            autoPlay = false;
            playlist = copy;
            play(awaitedIndex);
        } else if (copy.isSameAs(playlist)) {
            // indexOf compares with AudioItem.equals, which checks every field. If the playing
            // track differs in any field, the copy keeps its own current index.
            int index = copy.items.indexOf(currentItem);
            if (index != -1) {
                copy.setCurrentIndex(index);
            }
            // The copy takes the service's state, as the held playlist had it.
            copy.state = state;
            playlist = copy;
        }
    }

    /**
     * Resumes the paused track when it is the one asked for, otherwise prepares the track afresh;
     * onPrepared starts it.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Without a playlist, or with no item at the index, nothing changes, not even the current
        // index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // isSameTrack compares paths only, so a PLAY of the paused track resumes where it stopped
        // instead of restarting.
        if (state == State.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before the new one is made, so only one player holds the
        // audio.
        releasePlayer();
        // currentItem is set before setState, so the foreground notification already names the new
        // track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcastManager.sendBroadcast(new Intent("com.evririx.surahalwaqia.broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(new Intent("com.evririx.surahalwaqia.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.evririx.surahalwaqia.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The descriptor may be closed once setDataSource returns, because the player
                // keeps its own reference.
                descriptor.close();
            } else {
                player.setDataSource(item.path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Stops and then reports the error, so the screen's stop handling does not blank the message.
     */
    private void fail() {
        stop();
        broadcastManager.sendBroadcast(new Intent("com.evririx.surahalwaqia.broadcast.ERROR")
                .putExtra("com.evririx.surahalwaqia.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the playlist and broadcasts it. Preparing and playing keep the service
     * in the foreground; a pause leaves its notification, a stop removes it and lets the service
     * end once no screen is bound.
     */
    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        broadcastManager.sendBroadcast(new Intent("com.evririx.surahalwaqia.broadcast.STATE_CHANGED")
                .putExtra("com.evririx.surahalwaqia.extra.STATE", state.name()));
        if (state == State.Preparing || state == State.Playing) {
            // startForeground is called again on every track, updating the notification text under
            // the same id.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // On a pause, false takes the service out of the foreground but keeps the notification
            // shown.
            stopForeground(state == State.Stopped);
            if (state == State.Stopped) {
                stopSelf();
            }
        }
    }

    /**
     * A tap on the notification reopens the audio screen, marked so that it does not start the
     * first track again.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio528802.class);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }
}
