/*
 * Covers setting a playlist track as ringtone, notification sound or alarm from the activity's
 * context menu. setUp mounts external storage, launches the activity through Host, and records
 * every RINGTONE_SET and ERROR local broadcast. Each test sets the storage and write-settings
 * grants, shows a one-track playlist, picks a menu entry and calls host.run() so the started
 * service copies the file. It then reads RingtoneManager's default URI for that type and the
 * MediaStore row behind it. As the tests use them, menu group 1 is ringtone, 2 is notification
 * sound and 3 is alarm. URL tracks are fetched from an in-process HTTP server.
 */
package com.evririx.surahalwaqia;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String SET = "com.evririx.surahalwaqia.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.evririx.surahalwaqia.SetRingtoneService.ERROR";
    private static final String FOLDER = "Audio528802/playlist_3";
    /**
     * Body the local server returns for /song.mp3; the alarm file fetched from it must hold
     * exactly these bytes.
     */
    private static final byte[] SONG = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final List<Intent> results = new ArrayList<>();
    private Host host;
    private Audio528802 activity;
    /**
     * Set only by serve(), so tearDown stops it only in the tests that started one.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Set before Host and the activity exist, because the copied files are expected under the
        // public folders of external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio528802.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once so its port is freed for later tests.
            server.stop(0);
        }
    }

    @Test
    public void notificationSoundIsCopiedAndBecomesTheDefault() throws Exception {
        grantStorage();
        show(track("track1.wav", AudioItem.Type.ASSET));
        choose(2, 0);
        host.run();
        File file = entry(defaultUri(TYPE_NOTIFICATION), AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS);
        // The copy must match the asset byte for byte, and the asset lies under the playlist's
        // folder joined with the track path.
        assertArrayEquals(activity.getAssets().open(FOLDER + "/track1.wav").readAllBytes(),
                Files.readAllBytes(file.toPath()));
        assertEquals(SET, results.get(0).getAction());
    }

    @Test
    public void ringtoneAndAlarmLandInTheirOwnFolderAndFlag() {
        grantStorage();
        show(track("track2.wav", AudioItem.Type.ASSET));
        choose(1, 0);
        // Both picks are queued before one run, and each must end up as the default for its own
        // type.
        choose(3, 0);
        host.run();
        entry(defaultUri(TYPE_RINGTONE), AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
        entry(defaultUri(TYPE_ALARM), AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void waitsForTheWriteSettingsScreenAndGoesOnWhenGranted() {
        grantStorage();
        // With write settings refused, the notification pick first shows a dialog, and its
        // positive button opens the system screen with request code 50.
        writeSettings(AppOpsManager.MODE_ERRORED);
        show(track("track1.wav", AudioItem.Type.ASSET));
        choose(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals(50, screen.requestCode);
        // Nothing is set while the activity waits for that screen.
        assertNull(defaultUri(TYPE_NOTIFICATION));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A canceled result still leads on to the copy once the grant has been given, so the grant
        // itself, not the result code, decides what happens.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        host.run();
        entry(defaultUri(TYPE_NOTIFICATION), AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        // Storage is not granted here, so the pick asks for the permission, and the denial below
        // must leave no service queued.
        show(track("track1.wav", AudioItem.Type.ASSET));
        choose(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        assertNull(defaultUri(TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamGivesAToastAndStartsNoService() {
        grantStorage();
        // A live stream cannot be saved as a file, so the pick ends in a toast that names the
        // chosen sound type and never starts a service.
        show(track("http://127.0.0.1:9/live", AudioItem.Type.LIVE_STREAM));
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void ringtoneWithoutTelephonyGivesAToastAndStartsNoService() {
        grantStorage();
        // A device without a phone type has no ringtone use, so only this pick is refused with its
        // own toast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        show(track("track1.wav", AudioItem.Type.ASSET));
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void urlTrackIsFetchedOverHttp() throws Exception {
        grantStorage();
        show(track(serve() + "/song.mp3", AudioItem.Type.URL));
        choose(3, 0);
        host.run();
        File file = entry(defaultUri(TYPE_ALARM), AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedFetchBroadcastsTheErrorAndSetsNothing() throws Exception {
        grantStorage();
        // Only /song.mp3 has a handler, so this path gets the server's not-found reply. The error
        // broadcast has to name the missing file and leave the default unset.
        show(track(serve() + "/missing.mp3", AudioItem.Type.URL));
        choose(2, 0);
        host.run();
        assertEquals(ERROR, results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra("com.evririx.surahalwaqia.extra.ERROR_MESSAGE").contains("missing.mp3"));
        assertNull(defaultUri(TYPE_NOTIFICATION));
    }

    /** Starts an HTTP server on 127.0.0.1 that has only /song.mp3; returns its base URL. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port; serve() reads the chosen port back when it
        // builds the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // The declared length equals the body length, so the response is complete once the
            // bytes are written and the exchange is closed.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static AudioItem track(String path, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.path = path;
        builder.title = "Track";
        builder.type = type;
        return builder.build();
    }

    /** Hands A a playlist of these tracks the way the playlist manager does. */
    private void show(AudioItem... items) {
        Playlist playlist = new Playlist();
        playlist.id = "ringtones";
        playlist.folder = FOLDER;
        playlist.items.addAll(List.of(items));
        Audio528802_PlaylistManager.setCurrentPlaylist(playlist);
        // The broadcast the manager sends after an expand; delivering it makes the activity show
        // the playlist set just above.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.evririx.surahalwaqia.Audio528802.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        host.run();
    }

    /** Picks a row's context menu entry; the services it starts are left for host.run(). */
    private void choose(int group, int row) {
        // The item id is the row index and the group id chooses ringtone, notification or alarm.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs the work the pick posts to the main looper, such as a permission request, toast or
        // dialog, but does not run the services it queues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The write-settings grant, as the system settings screen sets it. */
    private void writeSettings(int mode) {
        // Grants or refuses write settings for this app's uid and package only.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private Uri defaultUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** The file of a MediaStore entry that carries the flag and lies in the public folder. */
    private File entry(Uri uri, String flag, String folder) {
        // Looks up the entry behind the default URI, asking for its file path and the flag column
        // of the chosen type.
        try (Cursor cursor = host.app.getContentResolver().query(uri,
                new String[]{MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The flag must be 1 on the entry, and its file must lie directly in that public
            // folder of external storage.
            assertEquals(1, cursor.getInt(1));
            File file = new File(cursor.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            return file;
        }
    }
}
