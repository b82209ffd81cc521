/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast and is recorded as a status in shared preferences,
 * which other components read through the static query methods. A successful load or expand makes
 * the result the static current playlist, and save and expand requests then work from that
 * playlist. Cancel requests are handled in onStartCommand on the main thread, so they reach the
 * volatile file and expander objects while onHandleIntent is still busy with an earlier request.
 */
package com.evririx.surahalwaqia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528802_PlaylistManager extends IntentService
{
    /**
     * File object for the latest load or save. It is volatile because onStartCommand and onDestroy
     * set its state from the main thread while the worker thread reads it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by a cancel request. Nothing in this class clears it, so once set it affects every later
     * request this instance handles.
     */
    private volatile boolean               cancelled;
    /**
     * Builder for the running expand. It is kept in a field so a cancel on the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus. Error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus        status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. It is replaced only by
     * createSpecificIntent or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The same preferences file that readStatus uses, so callers can see the status without
     * binding to the service.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.evririx.surahalwaqia.Audio528802.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.evririx.surahalwaqia.Audio528802.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process hear them.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio528802." part
    private static final String EXTRA_PREFIX = "com.evririx.surahalwaqia.PlaylistManager.";

    static final String EXTRA_FILENAME         = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCR_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPAND= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLIS   = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static String getActionPrefix () { return ACTION_PREFIX; }

    public Audio528802_PlaylistManager ()
    {
        super("Audio528802_PlaylistManager");
    }


    public void onCreate ()
    {
        super.onCreate();
        // Broadcasts depend on this field, so none can be sent before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy ()
    {
        // An unfinished load is marked cancelled, but the file is left alone while the status is
        // SAVING, so a write in progress is not interrupted.
        if ( PlaylistStatus.SAVING != status && null != playlistFile &&
            ( Playlist.PlaylistFile.FileState.PENDING == playlistFile.state
                || Playlist.PlaylistFile.FileState.RUNNING == playlistFile.state ))
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (null != expander && ( Playlist.PlaylistExpander.ExpanderState.PENDING == expander.state
                || Playlist.PlaylistExpander.ExpanderState.RUNNING == expander.state))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // This runs before the intent is queued, so a cancel takes effect at once instead of
        // waiting behind the request in progress.
        if (null != intent &&  ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (null != playlistFile)
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (null != expander)
            {
                expander.cancel();
            }
            stopSelf();
        }

        // A cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent (Intent intent)
    {
        if (null != intent){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge     = intent.getLongExtra( EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS );
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if ( null != filename && !"".equals(filename) ){
                    final Playlist playlist = loadPlaylist( filename, maxAge );
                    // Cancellation is checked after loading because it may arrive during the read.
                    // A playlist that was loaded is then not broadcast, although loadPlaylist has
                    // already set FRESH and notified AudioService.
                    if ( ! cancelled && (null == playlistFile || ! playlistFile.isCancelled())
                            && (null == expander || ! expander.isCancelled()) ){
                        if ( null != playlist ) {
                            Intent broadcastPlaylistLoaded = createSpecificIntent( playlist, BROADCAST_PLAYLIST_LOADED );
                            if ( null != broadcastPlaylistLoaded ) {
                                broadcastPlaylistLoaded.putExtra( EXTRA_FILENAME, filename );
                                broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
                            }
                        } else {
                            // A null playlist here leaves the status as STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING if the file ended in the FAILED
                            // state, because loadPlaylist sets no status in that case. The status
                            // name lets receivers tell these cases apart.
                            Intent broadcastPlaylistNotLoaded = new Intent();
                            broadcastPlaylistNotLoaded.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcastPlaylistNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                            broadcastPlaylistNotLoaded.putExtra( EXTRA_STATUS, status.name() );
                            broadcastPlaylistNotLoaded.putExtra( EXTRA_FILENAME, filename );
                            broadcastManager.sendBroadcast( broadcastPlaylistNotLoaded );
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus( PlaylistStatus.EXPANDING );
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // the playlist partway through the expand.
                final Playlist current = currentPlaylist;
                if ( null != current ) {
                    final String id = current.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. Callers must
                    // therefore supply all four ids.
                    final int filesResId    = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId   = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descrResId    = intent.getIntExtra( EXTRA_DESCR_RES_ID, 0 );
                    final int typesResId    = intent.getIntExtra( EXTRA_TYPES_RES_ID, 0 );
                    final String filename   = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty filename disables the save. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ! "".equals(filename) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPAND, false );

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, current.id );
                    } else if ( null != current ) {
                        final Resources resources = getResources();
                        if ( null != resources ) {
                            // Assigned before building so that onStartCommand or onDestroy can
                            // cancel it mid-build.
                            expander = new Playlist.PlaylistExpander( current.id,
                                    current.name );
                            if ( null != expander ){
                                final String[] files        = resources.getStringArray( filesResId );
                                final String[] titles       = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descrResId );
                                final String[] trackTypes   = resources.getStringArray( typesResId );
                                // Carry the current playlist's metadata over to the expanded one
                                expander.title = current.title;
                                expander.description= current.description;
                                expander.subtitle= current.subtitle;
                                expander.category= current.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a playlist built just before a
                    // cancel is dropped and not made current.
                    if ( null != expander && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    } else if ( null != playlist ) {
                        setStatus( PlaylistStatus.EXPANDED );

                        // The service is told about the expanded playlist, which becomes current
                        // through createSpecificIntent below.
                        AudioService.onPlaylistExpanded( playlist );

                        Intent broadcastPlaylistExpanded = createSpecificIntent( playlist, BROADCAST_PLAYLIST_EXPANDED );
                        if ( null != broadcastPlaylistExpanded ) {
                            broadcastManager.sendBroadcast( broadcastPlaylistExpanded );
                        }
                        // The save runs after the expanded broadcast, so receivers hear EXPANDED
                        // before SAVED or an ERROR_SAVING error.
                        if ( saveAfter ) {
                            savePlaylist( playlist, filename );
                        }
                    } else if ( ! cancelled ) {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, id );
                    }
                } else {
                    // An expand needs a loaded playlist. Without one, only the status is reported,
                    // with no filename or id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals(action) ){
                // This status is written before savePlaylist checks its inputs, so a null current
                // playlist moves it from SAVING to ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME) );
            } else if ( ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a null playlist or for any other action. Making the playlist current is a
     * side effect, so it happens only when a loaded or expanded broadcast is built.
     */
    private Intent createSpecificIntent (Playlist playlist, String action)
    {
        Intent intent = null;
        if (null != playlist) {
            if (BROADCAST_PLAYLIST_LOADED.equals(action) || BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                intent = new Intent();
                intent.setAction(action);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }
        }
        return intent;
    }

    private Playlist loadPlaylist (String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                        ! (Playlist.PlaylistFile.FileState.FAILED == playlistFile.state)) {
                    final long age = now - playlistFile.timestamp;
                    // For example, maxAge of one day (86,400,000 ms) and a file 25 hours old gives
                    // an age of 90,000,000, which exceeds maxAge, so the file is STALE. A negative
                    // age, from a timestamp later than now, is also treated as stale.
                    if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist (Playlist playlist, String filename)
    {
        // Invalid input and a failed write both fall through to the ERROR_SAVING report at the
        // end. Only a successful save returns early.
        if ( null != playlist && null != filename && !"".equals(filename) ){
            setStatus( PlaylistStatus.SAVING );
            // Replaces any earlier file object. The save-state exemption in onDestroy then applies
            // to this object.
            playlistFile = new Playlist.PlaylistFile( playlist );
            if ( null == playlistFile ) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved( filename );
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Updates the field and the stored copy together, so broadcasts and readStatus report the same
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastError (String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( null != filename ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( null != playlistId ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( intent );
    }

    private void persistStatus (String key, PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if ( null != preferences ) {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if ( null != prefsEditor ) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a reader sees the new status as soon as
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(PREF_STATUS) ) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent (Context context, String filename)
    {
        // A max age of 0 means this load accepts a file of any age.
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio528802_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLIS, 0L );
        return intent;
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        // This reads the stored status, which reflects the last setStatus from any instance,
        // including one that has already been destroyed.
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Lets other components make a playlist current without going through a load, so a later save
     * or expand acts on it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }
}
