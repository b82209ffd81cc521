/*
 * Shows one playlist of audio tracks in a list and drives playback through a bound AudioService,
 * with a second binding to AudioCacheService for downloaded copies. onCreate builds the playlist
 * from string-array resources or, when Playlist.isExpandable says so, asks
 * Audio528802_PlaylistManager to load or expand it; that result arrives later through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves an expandable playlist, cancels the cache refresh, unbinds and unregisters them, so
 * the two methods must stay paired. Playback state comes back as local broadcasts into
 * AudioServiceReceiver, which updates the seek bar, title and play/pause buttons while the service
 * plays this activity's playlist. Track info (progress dialog 3, then dialog 2) and ringtone
 * setting (write-settings screen, then storage permission) are multi-step flows whose pending
 * state lives in fields.
 */
package com.evririx.surahalwaqia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as both item-click listener and
 * context-menu creator for PlaylistAdapter rows; setUpPlaylistView passes this activity to the
 * adapter in all three roles.
 */
public class Audio528802 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    // Instance state keys
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Each key below pairs a write in onSaveInstanceState with a read in onCreate; changing a key
     * on one side drops that value when the activity is recreated.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Stores the AudioItem, as a Parcelable, whose metadata was still being fetched, so onCreate
     * can mark track info as pending and the progress dialog can restart the fetch.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    // List position preference keys
    private static final String LIST_INDEX = "listIndex";
    /**
     * Written next to LIST_INDEX into the activity's own private preferences by saveListPosition;
     * restoreListPosition reads back LIST_INDEX alone.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private static boolean initialState = true;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable
     * queries it with the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver, and both share paths pass
     * it when they look up the app name for a fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingPosition this remembers a sound request across the rationale dialog,
     * the system permission prompt and the write-settings screen; -1 in either means nothing is
     * pending. The type is the context-menu group 1, 2 or 3, which also serves as the permission
     * request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item while needRefreshAction is set;
     * until then the refresh animation methods leave the menu alone.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; cleared by that dialog's OK and
     * cancel handlers and saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance when isSameAs matches, so later index changes land on the object the service plays.
     */
    private Playlist currentPlaylist;
    private CacheStatusListener cacheStatusListener;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references are looked up lazily and cached; onStop nulls seekBar and trackTitleView so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of one still on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Initial values until applyToolbarColors runs at the end of onCreate and again from
     * onToolbarSwatchReady; primary tints buttons and main text, secondary tints the inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;    // Text that stands out
    private int secondaryColor = 0xdfffffff;    // Text that is less important
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing, so state
     * saving and the no_track comparisons see it.
     */
    private String statusText;

    /**
     * serviceBinding is true from bindService until onStop; onStart checks both flags to avoid a
     * second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; a disconnect or unbind
     * changes only the flags, so audioService != null checks can still pass after onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags gate the context-menu entries and the toolbar share action; all start true and
     * no code in this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink runnable; its value decides whether the next tick shows or hides the
     * current time.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; metadata callbacks use it to
     * change dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2, read from the view while it shows and restored
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings feed onPrepareDialog; setTrackInfo fills title, stream block and description
     * and blanks artist, album and year, while onCreate restores all six from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while progress dialog 3 is waiting for metadata on this item; saved as a Parcelable
     * so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, if any; cancelled by the progress dialog's cancel handler and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * A path equal to this value makes isNewHtml false, so onPrepareDialog shows a live item's
     * info without a remote fetch; declared volatile and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from the playlist manager; decides saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not started from a notification, and consumed by the
     * first auto-play check in onServiceConnected or setUpPlaylistView.
     */
    private boolean autoStartPending;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once checked, whether or not it played.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service; the connected callback is where the two playlists are reconciled
     * and pending auto-play is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a holder whose get() yields the service instance; the flag is set
            // before any UI code reads it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Ensure current UI state is correct
            updatePlaybackUi();

            // A service already paused on this playlist starts the blinking time so the paused
            // state shows as soon as the activity binds.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            // Reconciles playlists: a non-empty service playlist that isSameAs ours replaces
            // currentPlaylist so both share one object, an empty or missing one is replaced by
            // ours, and a different non-empty one is left as it is. Both handovers reset
            // trackOffset and turn auto-play off.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.trackOffset = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                }
                // Any requested auto-play runs only after the playlist has been synced above,
                // because playTrack needs both the service and currentPlaylist. An explicit
                // AutoPlayTrack index takes priority over the default start at track 0. Audio that
                // plays, or is paused on this playlist, is left alone.
                if (autoPlayTrack >= 0) {
                    if (isFreeToAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when the service was busy, so a later reconnect does not start
                    // this track.
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (isFreeToAutoPlay()) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
            // With no readable preferences the indicators may fall back to the service's modes, so
            // they are refreshed after binding.
            updatePlaylistModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, switches it to the shared cache file, merges this activity's own
     * cache file into it and starts a refresh of the cache entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // A non-null currentMap means some cache is open. Another open file is saved and
            // closed before "audio_cache.dat" is selected with false; with no file name recorded
            // it is selected with true; with no map open it is selected with false.
            if (cacheService.currentMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                        cacheService.selectCache("audio_cache.dat", true);
                    } else {
                        // Save the currently open cache before switching to this one
                        cacheService.startSaving(cacheService.currentFileName);
                        cacheService.closeCache(cacheService.currentFileName);
                        cacheService.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.selectCache("audio_cache.dat", false);
            }
            // Merge this activity's own cache file into the shared cache file.
            if (!AudioCacheService.isCacheLoading(cacheService, "Audio528802_cache.dat")
                    && !"Audio528802_cache.dat".equals(cacheService.currentFileName)) {
                // Sent to AudioCacheLoader through the cache service, with the flag asking it to
                // merge the file and delete it.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evririx.surahalwaqia.extra.FILENAME", "Audio528802_cache.dat");
                intent.putExtra("com.evririx.surahalwaqia.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new task per connection; it keeps this activity in its audio field and is
            // cancelled in onStop.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.audio = Audio528802.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache listener is dropped together with the binding.
            cacheStatusListener = null;
        }

    };

    // Blinks the current time while playback is paused
    private DelayedRunner delayedRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            // Until some lookup has found the current-time view, a tick changes nothing,
            // titleVisible included.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and current time, and reposts itself every 1000
     * ms while the service reports playing; the chain ends on the first tick that finds it not
     * playing. updatePlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known, and the time text falls
                    // back to 0:00 in that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title with whatever artist, album and year exist in parentheses,
     * e.g. title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone
     * gives "Song (B)". For a URL item the path follows after a space. Without a title the path
     * alone is used, and with neither an empty text is passed on; the result is always the
     * listening_to format string with that text filled in.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three details the title stays bare, without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a URL item the path follows the title after a space, so "Song (A)" and path
                // p give "Song (A) p".
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.path : title;
            } else {
                String path = item.path;
                if (path != null && path.length() > 0) {
                    text = item.path;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry for ringtone, notification and alarm sounds once write-settings access is settled;
     * requestCode 1, 2 or 3 selects the type. With storage write permission already granted it
     * sets the sound at once; otherwise it asks, first showing a rationale dialog when the
     * platform says one is due, and onRequestPermissionsResult finishes from the stored pending
     * values.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(Audio528802.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio528802.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                switch (position) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending type is reused as request code so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio528802.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request so a
                                        // later result does not act on it.
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio528802.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here, but the pending values below are
            // cleared in every case.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis bounds how
     * old the saved copy may be. The callers pass a day, DateUtils.DAY_IN_MILLIS, or 0. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Uses the same JSON file name as expandPlaylist and savePlaylistToFile, so the load finds
        // what those wrote.
        Intent intent = new Intent("com.evririx.surahalwaqia.Audio528802.PlaylistManager.action.LOAD",
                null, this, Audio528802_PlaylistManager.class);
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.FILENAME",
                "Audio528802_playlist.json");
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields onPrepareDialog reads for dialog 2. With stream info the title gains the
     * stream title after two line separators, and the stream block lists online state, current and
     * unique listeners, peak, maximum and bitrate on five lines; otherwise the title is the item's
     * and the block is empty.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // The comparison is by reference against the object StreamInfo.empty() returns, so that
        // value, like null, takes the plain branch.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Blanked here, so the dialog hides the artist, album and year sections after a fresh
        // fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from metadata callbacks and after failures. Task and pending item are cleared at once
     * so the progress dialog's cancel handler and onSaveInstanceState see no fetch in progress;
     * the dialog swap is posted to the main-thread handler, which removes progress dialog 3, fills
     * the fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio528802.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio528802.this.showDialog(2);
                    isNewHtml(item.path);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary color and SHUFFLE tints the current
     * icon with the primary color; any other value gets the plain icon and secondary tint and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's, persists it under PLAYLIST_MODE
     * in the playlist preferences for readShuffleMode, and updates the indicator; switching to
     * SHUFFLE reshuffles the local playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order in the service's playlist if it fits
                boolean copied = false;
                // Copies the local order when the service playlist has no items or the same item
                // count, so both show one order; e.g. 10 local order entries and 10 service items
                // are copied, while 12 service items make the service shuffle on its own. The copy
                // is a new list, so later changes to one order do not reach the other.
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null
                        && (playlist.items == null || playlist.items.size() == 0
                        || currentPlaylist.shuffleOrder.size() == playlist.items.size())) {
                    playlist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit updates the stored mode before returning, so the next getShuffleMode
                // already reads it.
                editor.commit();
            }
        }
        // The options-menu paths pass null, so those changes show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color; any other value gets the repeat icon
     * and secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, persists it under REPEAT_MODE for
     * readRepeatMode and updates the indicator; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * dismissing without a button reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause shows only when playing and the service is playing this activity's playlist, otherwise
     * play shows; when both buttons are found exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks the file path the cache
     * service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null path or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String httpSource) {
        return !(httpSource == null || httpSource.equals(lastBadHtml));
    }

    /**
     * Stores the pending request and explains why the system write-settings screen is needed; OK
     * opens that screen for this package with request code 50, handled in onActivityResult, and
     * declining or dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        switch (position) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evririx.surahalwaqia"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist playlist) {
        // With no service or no playlist nothing happens. When the activity's playlist is neither
        // the service's object nor equal to it field by field, the new playlist must be isSameAs
        // the service's or it is not handed over, and the service's current track is then located
        // in the new playlist so playback keeps its place.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                boolean same = true;
                if (currentPlaylist != servicePlaylist) {
                    if (currentPlaylist != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.title, currentPlaylist.title)
                                || !ObjectUtils.areEqual(servicePlaylist.id, currentPlaylist.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, currentPlaylist.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, currentPlaylist.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.lastModified, currentPlaylist.lastModified)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.version, currentPlaylist.version)
                                || !ObjectUtils.areEqual(servicePlaylist.items, currentPlaylist.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A different playlist would replace what the service plays, so the method
                    // returns and leaves the service untouched.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the item is searched in the new playlist,
                    // first with equals and then by a case-insensitive path match, and -1 remains
                    // when neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; ++i) {
                                    if (item.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String path = item.path;
                                if (playlist.items != null && path != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; ++i) {
                                        if (path.equalsIgnoreCase(playlist.items.get(i).path)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index the new playlist cannot hold, such as -1, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's state so the list shows the right
                // playing or paused marker.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A themeColor of -1 takes the primary color from the toolbar theme's primary text color and
     * keeps the old primary when no toolbar theme resolves. The secondary color is derived from
     * the toolbar theme with the primary as input, and equals the primary without one. Play,
     * pause, prev, next, title and both times get the primary color; the two indicators get the
     * secondary.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, theme));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
        }
        // Set the UI colors
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at a valid position, a
     * non-live item, and for the ringtone type a phone radio; the first failure shows a long
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int type) {
        if (canAccessExternalStorage()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    // Live items are refused with a message naming the sound type.
                    if (!item.type.isLive()) {
                        // Without a phone radio only the ringtone type is refused; notification
                        // and alarm sounds still go ahead.
                        if (!isPhoneRadioAvailable() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evririx.surahalwaqia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evririx.surahalwaqia.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.evririx.surahalwaqia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first, even with no service, so the list marks the choice.
     * Playback starts only when the adapter has an item at that position and the service is known:
     * the service gets the playlist, then a play intent carrying the index. Clearing
     * trackTitleView makes the next title update look the view up again, and when not bound the
     * same intent is used to bind, leaving the UI update to onServiceConnected.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.trackOffset = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evririx.surahalwaqia.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the three sound types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so it is kept even while the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a placeholder playlist with the path, stored modes and this class's name as id,
     * publishes it through the manager's static setter, then asks the manager to expand it from
     * the four track resource arrays and save it to the JSON file afterwards. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
     * PlaylistManagerReceiver, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evririx.surahalwaqia.Audio528802.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio528802_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio528802/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio528802_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528802_track_files);
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528802_track_titles);
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528802_track_descriptions);
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528802_track_types);
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.FILENAME",
                "Audio528802_playlist.json");
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate has found the recycler view. The first call creates the adapter
     * with this activity in its three listener roles, later calls swap the playlist in; after
     * restoring the scroll position it runs pending auto-play only when the playlist and service
     * are both present, leaving it to onServiceConnected otherwise.
     */
    private void setUpPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                if (isFreeToAutoPlay()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No explicit track and no pending start: nothing to play.
                if (!autoStartPending) {
                    return;
                }
                if (isFreeToAutoPlay()) {
                    playTrack(0);
                }
            }
            // Reached after an explicit track or a default start, so the start request is consumed
            // either way.
            autoStartPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.evririx.surahalwaqia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatMode returns null only when no preferences object is available, and an unset key
     * reads as OFF, so the fallbacks to the playlist, then the service, then OFF apply in that
     * case alone.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored mode with SEQUENTIAL as default, and only without
     * preferences the playlist's, the service's, or SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
     * constant; the same holds for readShuffleMode below.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * With nothing saved it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index; commit completes before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.state.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Auto-play may start only when the service is stopped, or paused on another playlist, so audio
     * that plays, or is paused on this playlist, is not interrupted.
     */
    private boolean isFreeToAutoPlay() {
        // Both currentPlaylist and audioService must be non-null; both callers check them first.
        // && binds tighter than ||, so the test reads as stopped, or paused on another playlist.
        boolean same = currentPlaylist.isSameAs(audioService.getPlaylist());
        return audioService.isStopped() || audioService.isPaused() && !same;
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneRadioAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag keeps a second post from being scheduled while one blink is pending; the
     * post goes through the runner's own handler and delay.
     */
    private void startTitleBlink() {
        if (delayedRunner != null) {
            DelayedRunner runner = delayedRunner;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.delay);
                runner.running = true;
            }
        }
    }

    /**
     * Requires storage mounted read-write; MEDIA_MOUNTED_READ_ONLY fails here.
     */
    private static boolean canAccessExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; before onCreateOptionsMenu has run, the flag defers
     * the request to it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't created yet; start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is dropped too, so a menu created later does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing without the seek bar, which is looked up on each call. When the service plays
     * this playlist the bar is enabled, a ready service sets its maximum to the duration and fills
     * title, position and times, polling starts if it is playing, and a listener sends user drags
     * to the service. Otherwise the bar is disabled and zeroed, times read 0:00, the title shows
     * no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is taken only when no title view is cached, no status
                    // exists or the status is the no_track text, so an error or other status set
                    // by the receivers is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; setProgress calls from
                        // code arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static holder, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.evririx.surahalwaqia.Audio528802.PlaylistManager.action.SAVE",
                null, this, Audio528802_PlaylistManager.class);
        intent.putExtra("com.evririx.surahalwaqia.PlaylistManager.extra.FILENAME",
                "Audio528802_playlist.json");
        Audio528802_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updatePlaylistModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Without a found current-time view nothing is cancelled; otherwise the view is left visible
     * so it does not stay hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (delayedRunner != null && currentTimeView != null) {
            delayedRunner.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the action in the group id and the row position in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && isPhoneRadioAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528802_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker, with the "material" tag, whether a parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; if writing is now allowed the
     * pending sound request moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from the system's write settings screen
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play the current track
            if (audioService != null) {
                // Plays the playlist's current index, or 0 without a playlist; PLAYER_TYPE 0
                // matches the value onStart binds with.
                audioService.setPlaylist(currentPlaylist);
                audioService.trackOffset = 0;
                Intent intentStartService =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intentStartService.putExtra("com.evririx.surahalwaqia.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intentStartService.putExtra("com.evririx.surahalwaqia.extra.PLAYER_TYPE", 0);
                startService(intentStartService);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause the current track
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop the current track
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Move to the previous track.
            if (isPlayingCurrentPlaylist()) {
                // When the service plays this playlist it changes the track; otherwise only the
                // local index moves and the list is redrawn to show it.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Move to the next track.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Change the playlist shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between the two shuffle modes, starting from the stored mode.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle the playlist repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row position; an item id of -1, or a
     * group with no case, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean adapterChanged;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroupId = item.getGroupId();
        Intent intent;
        switch (menuGroupId) {
            // Sound requests settle write-settings access first; the storage permission step
            // follows in setRingtoneWithPermission.
            case 1: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            }
            // Shares the row's now-playing text as plain text through ACTION_SEND.
            case 4: {
                if (showShareMenu) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // If no text is generated above, just fill in something generic.
                            if (text.length() == 0) {
                                text =
                                        getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // onPrepareDialog for dialog 3 picks up pendingTrackInfoItem and starts the fetch.
            case 6: {
                // Show track info for track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // For downloadable, non-live items: builds a play request carrying the index, playlist
            // id, manager action prefix, optional title and a PendingIntent that reloads the saved
            // playlist, then asks the cache to download the file and fire that request. Both
            // PendingIntents get fresh request codes from UniqueIdGenerator so they are not
            // matched with earlier ones for the same intent.
            case 11: {
                // Play track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = UniqueIdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evririx.surahalwaqia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evririx.surahalwaqia.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.evririx.surahalwaqia.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.evririx.surahalwaqia.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.evririx.surahalwaqia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528802_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evririx.surahalwaqia.extra.TITLE", title);
                        }
                        intent = Audio528802_PlaylistManager.createLoadIntent(this, "Audio528802_playlist.json");
                        playIntent.putExtra("com.evririx.surahalwaqia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIdGenerator.nextId(), intent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache bound the call goes direct; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same request.
                            if (cacheService != null) {
                                cacheService.download(audioItem.path, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.evririx.surahalwaqia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evririx.surahalwaqia.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.evririx.surahalwaqia.extra.AUTOPLAY", true);
                                intent.putExtra("com.evririx.surahalwaqia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without auto-play, directly when the cache is bound or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Download track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        Intent downloadIntent;
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.path);
                        } else {
                            downloadIntent = new Intent("com.evririx.surahalwaqia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evririx.surahalwaqia.extra.FROM_URI", audioItem.path);
                            downloadIntent.putExtra("com.evririx.surahalwaqia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancels only queued or downloading items, telling FileDownloader the URL, the
            // current time and the cache file name; needs the cache service bound.
            case 13: {
                // Cancel track download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        String url = audioItem.path;
                        if (cacheService.currentMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = cacheService.currentMap.get(url).status;
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.evririx.surahalwaqia.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evririx.surahalwaqia.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.evririx.surahalwaqia.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.evririx.surahalwaqia.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups start the row's track.
            case 14:
            case 15: {
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case 16: {
                // Pause playback
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(menuItemIndex)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop playback
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(menuItemIndex)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Deleting the current track first rewinds it to 0 and turns off auto-play; the cache
            // entry is removed by the playlist's item key. With no cache service and a row that is
            // not current, nothing changes and the list is not redrawn.
            case 18: {
                // Delete from device
                if (audioService != null && currentPlaylist != null) {
                    adapterChanged = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(menuItemIndex)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.deleteItem(currentPlaylist.getItemKey(menuItemIndex));
                        }
                        adapterChanged = true;
                    } else if (cacheService != null) {
                        cacheService.deleteItem(currentPlaylist.getItemKey(menuItemIndex));
                        adapterChanged = true;
                    }
                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Here the entry is removed by path, through the bound cache or a DELETE intent.
            case 19: {
                // Cancel download and delete
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.path);
                        } else {
                            intent = new Intent("com.evririx.surahalwaqia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evririx.surahalwaqia.extra.FROM_URI", audioItem.path);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Order matters: controls are inflated before listeners are attached, the list is set up
     * before a playlist can be shown, saved state is restored before auto-play is decided, and
     * then the playlist is built locally or requested from the manager. Theme colors are applied
     * last, after the views are in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528802_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(NO_ID) keeps whatever id the inflated layout's root declares.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null inflate result hides the stub.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Try to find the widget now that the inflate is done
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            // Try to find the widget now that the inflate is done
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist; setHasFixedSize tells it item changes do not resize the
        // view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout adapter
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeResolver.getThemeColor(this);
        }

        // True if the track info dialog is showing or its info is still being fetched
        boolean trackInfoPending;
        // Restores track info, status text and refresh flags; an item still waiting for metadata
        // also counts as pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status back into the title before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default auto-start only on a fresh launch that did not come from a notification.
        autoStartPending = savedInstanceState == null && !fromNotification;
        if (!Audio528802_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded by the playlist manager; otherwise it is
            //  built here from the track resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved copy up to a day old is accepted normally; 0 is passed instead when
                // track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist here from the four track arrays, one AudioItem per index, so
                // three files with three titles, descriptions and types give three items in that
                // order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio528802/playlist_3";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio528802_track_files);
                String[] titles = resources.getStringArray(R.array.Audio528802_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio528802_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio528802_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
                expand:
                {
                    // Arrays of unequal length leave items null, but the block still stamps the
                    // playlist as expanded.
                    if (files != null && titles != null && descriptions != null && trackTypes != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == trackTypes.length) {
                        expander.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            // A CANCELLED state leaves the labeled block at once, skipping the
                            // timestamp and the EXPANDED mark.
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String file = files[i];
                            // valueOf throws IllegalArgumentException for a type string naming no
                            // AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.path = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            expander.items.add(audioItem);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                }
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                currentPlaylist = expander.build();
                // Shows the new playlist; auto-play waits for the service if it is not bound yet.
                setUpPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist; after recreation the flags come from saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio528802_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the metadata task and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(layout);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            Audio528802.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The share item becomes an always-shown action when showShareAction is set. The refresh item
     * is kept only while needRefreshAction is set, and a refresh animation requested before this
     * point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
    }

    /**
     * Cancels a running metadata fetch, drops the pending item and releases the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first and then re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String shareText = "";
            // A ready service supplies the text: listening_to around its now-playing text unless
            // that is empty or no_track, then the path of a URL item after a space. Without a
            // ready service the playlist's current item is described by buildNowPlayingText, and
            // an empty result falls back to the app name.
            if (audioService != null && audioService.isReady()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0
                        && !track.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, track);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.path;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText =
                        getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // Scrolls to the current track of the service's playlist when it is this one, else of
            // the local playlist; -1 or no playlist shows a toast.
            Playlist playing = isPlayingCurrentPlaylist() ? audioService.getPlaylist() : currentPlaylist;
            if (playing != null && playing.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playing.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // Submenu shuffle choices show no toast and also reach the superclass handler.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices need a playlist; without one they go to the superclass unchanged.
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves list position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the list position
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields: artist, album, year, stream block and
     * description each show heading, divider and text only when non-empty, and hide all three
     * otherwise. Dialog 3 starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (v != null) {
                            // An empty or null title shows track_has_no_title.
                            v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoArtist);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        v = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoAlbum);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        v = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoYear);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoShoutcast);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        v = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoDescription);
                                v.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's layout,
                                    // when the scroll view knows its content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Chooses the fetch by item kind: live items are queried remotely unless their path
            // equals lastBadHtml, assets are read through an AssetFileDescriptor, and other items
            // go to StreamMetadataTask; each callback ends in showTrackInfo.
            case 3: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLive()) {
                        if (isNewHtml(item.path)) {
                            DefaultMetadataTaskHandler metadataTaskHandler = new DefaultMetadataTaskHandler() {

                                @Override
                                public void updateMetadata(String httpSource, StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                            };

                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataTaskHandler);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.path});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        DefaultMetadataTaskHandler metadataTaskHandler = new DefaultMetadataTaskHandler() {

                            @Override
                            public void updateMetadata(String path, StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataTaskHandler);
                            metadataTask = assetTask;
                            try {
                                String file = item.path;
                                String path = currentPlaylist != null ? currentPlaylist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "tracks" and
                                // path "a.mp3" open "tracks/a.mp3" from the assets.
                                if (path != null && !"".equals(path)) {
                                    file = path + "/" + file;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(file);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio528802.this.removeDialog(3);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                                // Leaves the switch with no task kept.
                                break;
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataTaskHandler);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.path});
                        }
                    }
                } else {
                    // A progress dialog prepared without a pending item is removed on the next
                    // main-thread turn and the fetch fields are cleared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                pendingTrackInfoItem = null;
                                metadataTask = null;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        Playlist.ShuffleMode shuffleMode;
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.RepeatMode repeatMode;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types used as request codes; an empty result array means the
     * request was cancelled. The pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, coming back re-expands a playlist the manager reports as EXPANDED
     * and reloads one reported as SAVED with a one-day age limit; the ad banner is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio528802_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read from the live view only while dialog 2 shows;
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The audio service is bound unless a binding exists or is in progress; the cache service is
     * bound each time, matching the unconditional unbind in onStop. Receivers are created and
     * registered only when their field is null, and the UI is refreshed from whatever service
     * state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evririx.surahalwaqia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evririx.surahalwaqia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.evririx.surahalwaqia.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evririx.surahalwaqia.broadcast.STATE_CHANGED");
            filter.addAction("com.evririx.surahalwaqia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evririx.surahalwaqia.broadcast.POSITION_CHANGED");
            filter.addAction("com.evririx.surahalwaqia.broadcast.TRACK_CHANGED");
            filter.addAction("com.evririx.surahalwaqia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evririx.surahalwaqia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evririx.surahalwaqia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, then releases what
     * onStart acquired: the cache refresh, both bindings and the three receivers. Cached views are
     * dropped so the next onStart looks them up again, and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio528802_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // The refresh task is cancelled before the unbind so it stops working against the cache
        // service.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A dominant color of -1 leaves the control bar background unchanged; the theme color goes on
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int themeColor) {
        // Colorize the background
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evririx.surahalwaqia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evririx.surahalwaqia.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored modes, reconcile it with the service and rebuild the list;
     * NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service exists and
                // either has no playlist or one isSameAs the old playlist.
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio528802_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    // Stored modes override those that came with the playlist.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateServicePlaylist(currentPlaylist);
                    setUpPlaylistView();
                    updatePlaylistModeIndicators();
                    // Only the LOADED path writes the file back here; the expand request already
                    // carried SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();

                    // A service that was playing the old playlist is given the new object so both
                    // keep sharing one.
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackOffset = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Maybe we need to force a fresh playlist download.
                expandPlaylist();
            } else if ("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio528802_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    currentPlaylist = expanded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateServicePlaylist(currentPlaylist);
                    setUpPlaylistView();
                    updatePlaylistModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackOffset = 0;
                    }
                }
                // Runs whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException.
                String value = intent.getStringExtra("com.evririx.surahalwaqia.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Local broadcasts from the audio service are ignored unless it is playing this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evririx.surahalwaqia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.evririx.surahalwaqia.extra.STATE");
                // STATE values are enum names; a name matching no constant throws
                // IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and a zeroed position before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Redrawn on each state change so the rows' playing markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evririx.surahalwaqia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    // Same units as the seek bar progress; 0 when the extra is absent.
                    int position =
                            intent.getIntExtra("com.evririx.surahalwaqia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evririx.surahalwaqia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.evririx.surahalwaqia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while stopped blanks the title
                // unless it reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.evririx.surahalwaqia.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.evririx.surahalwaqia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }

    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set by cacheServiceConnection before execute; the background work reads this activity's
         * playlist and services through it.
         */
        Audio528802 audio;

        /**
         * With the service bound, each non-null item is matched to the service's current item by
         * normalized, case-insensitive path. A downloaded flag whose file is missing or whose
         * storage is unavailable is cleared; a DOWNLOADED status without the flag becomes the flag
         * or NONE depending on the file. Queued items are queued on Wi-Fi, PLAYING or STREAMING
         * entries not current become STOPPED, and the current entry takes STREAMING, PLAYING or
         * PAUSED. Without the service only download flags are reconciled; the result says whether
         * anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            Playlist playlist = audio.currentPlaylist;
            if (playlist != null && audio.cacheService != null) {
                String status = Environment.getExternalStorageState();
                // Read-only storage counts as available here, unlike in canAccessExternalStorage.
                boolean external = (Environment.MEDIA_MOUNTED.equals(status)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status));
                boolean onWifi = NetworkChecker.isOnWifi();
                if (audio.audioService != null) {
                    boolean isPlaying = audio.currentPlaylist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem current;
                    // When the service plays another playlist, current is AudioItem.empty() and
                    // isPlaying stays false, so the status updates for the current entry do not
                    // apply.
                    if (isPlaying) {
                        current = audio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.path;
                            boolean sameStream;
                            if (current != null && item.path != null && current.path != null) {
                                sameStream = AudioItem.normalizePath(item.path)
                                        .equalsIgnoreCase(AudioItem.normalizePath(current.path));
                            } else {
                                sameStream = false;
                            }
                            if (audio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(external && audio.cachedFileExists(cacheItem.filename))) {
                                        audio.cacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (external && audio.cachedFileExists(cacheItem.filename)) {
                                        audio.cacheService.setItemFlag(url, true);
                                    } else {
                                        audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued downloads resume only on Wi-Fi and only for downloadable,
                                // non-live items.
                                if (onWifi && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audio.cacheService.enqueueDownload(item.path);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isPlaying || !sameStream)) {
                                    audio.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                            if (isPlaying && sameStream) {
                                CacheItem.Status newStatus;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    newStatus = CacheItem.Status.PAUSED;
                                } else {
                                    // Neither playing nor paused: the entry keeps its status and
                                    // does not mark the result as changed.
                                    continue;
                                }
                                audio.cacheService.setItemStatus(url, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.path;
                            if (audio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file still exists needs no change.
                                    if (external && audio.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    audio.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (external && audio.cachedFileExists(cacheItem.filename)) {
                                        audio.cacheService.setItemFlag(url, true);
                                    } else {
                                        audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
