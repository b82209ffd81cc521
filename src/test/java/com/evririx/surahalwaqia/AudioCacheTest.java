/*
 * Runs AudioCacheService's download, delete, cancel, save, load and refresh paths under
 * Robolectric against a loopback HTTP server. Each test checks the service's current map, the
 * files on disk, the cache files saved in app storage and the local broadcasts. Async tasks run
 * inline, and host.run() is called after each request before anything is asserted. The screen
 * tests launch Audio528802, hand it a playlist and pick context menu items whose group id selects
 * the action and whose item id selects the row. Every broadcast the receiver collects is kept in
 * order.
 */
package com.evririx.surahalwaqia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs against a loopback HTTP server: "/x.mp3" serves TRACK as audio, "/slow.mp3" waits
 * after its first part until released, "/page" is HTML and "/gone" is 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's actions and extras.
     */
    private static final String P = "com.evririx.surahalwaqia.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * 20000 bytes, more than the 8192 the server sends before /slow.mp3 pauses, so a download is
     * still running when the cancel arrives.
     */
    private static final byte[] TRACK = new byte[20000];

    private final List<Intent> got = new ArrayList<>();
    /**
     * Counted down once /slow.mp3 has flushed its first part; release lets that handler send the
     * rest.
     */
    private final CountDownLatch served = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run on the calling thread, so a task finishes before the call that started it
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is then read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Collects the cache service's outcomes and the downloader's progress and cancel
        // broadcasts; intents sent with the DEFAULT category match only a filter that lists it.
        for (String action : new String[] {
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A /slow.mp3 handler still waiting is released first, so stopping the server does not
        // leave it blocked for up to 5 seconds.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/gone")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Only .mp3 paths are served as audio; "/page" comes back as HTML, which
        // htmlResponseIsRefused depends on.
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
        // The full length is declared up front, so the client sees 20000 as its total even while
        // /slow.mp3 is paused.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(TRACK, 0, 8192);
            // Only /slow.mp3 flushes its first 8192 bytes and then waits, at most 5 seconds, for
            // release.
            if (path.equals("/slow.mp3")) {
                out.flush();
                served.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
            out.write(TRACK, 8192, TRACK.length - 8192);
        } catch (InterruptedException e) {
            // The handler may throw only IOException, so an interrupt while waiting is wrapped.
            throw new IOException(e);
        }
    }

    /** The last broadcast seen whose action is named so, or null. */
    private Intent got(String name) {
        // Each match overwrites the last, so the newest broadcast whose action ends in "." plus
        // the name wins.
        Intent last = null;
        for (Intent intent : got) {
            last = intent.getAction().endsWith("." + name) ? intent : last;
        }
        return last;
    }

    /** Makes the shared cache file the service's current one, as the screen does. */
    private void select() {
        // Registers an empty map under the shared file name, so selectCache makes that map
        // current.
        AudioCacheService.putCacheMap(CACHE, new AudioCacheMap(8, null));
        service.selectCache(CACHE, false);
    }

    private void request(String action, Intent extras) {
        // An explicit intent whose action is the prefixed AudioCache action, carrying the given
        // extras; host.run() lets the service finish it.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtras(extras));
        host.run();
    }

    private Intent uri(String name) {
        return new Intent().putExtra(P + "extra.FROM_URI", base + name);
    }

    private AudioCacheMap read(String filename) throws IOException {
        // Loads a cache file straight from app storage, separate from the service's in-memory map,
        // to prove what was saved.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.load(host.app.getFileStreamPath(filename));
        return map;
    }

    private Playlist playlist(String... names) {
        // Every item is a URL track on the loopback server, titled by its name.
        Playlist playlist = new Playlist();
        playlist.id = "test";
        for (String name : names) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.path = base + name;
            builder.title = name;
            builder.type = AudioItem.Type.URL;
            playlist.items.add(builder.build());
        }
        return playlist;
    }

    /** Launches the screen and hands it the playlist as the playlist manager would. */
    private ActivityController<Audio528802> launch(Playlist playlist) {
        ActivityController<Audio528802> controller =
                Robolectric.buildActivity(Audio528802.class).setup();
        host.run();
        // The playlist is set and PLAYLIST_EXPANDED is broadcast with the DEFAULT category, then
        // host.run() lets the screen react.
        Audio528802_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(P + "Audio528802.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        return controller;
    }

    private static MenuItem menu(int handler, int index) {
        // The item id picks the row and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(handler);
        return item;
    }

    @Test
    public void startLoadsSharedCacheAndMergesScreenCache() throws IOException {
        // The shared file holds a.mp3 as downloaded and the screen's own file holds b.mp3 as
        // queued; after launch both appear in the shared map, the screen's file is gone, and each
        // load is broadcast as LOADED, two in all.
        AudioCacheMap shared = new AudioCacheMap(8, null);
        shared.setItemFlag(base + "a.mp3", true);
        shared.save(host.app.getFileStreamPath(CACHE));
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setItemStatus(base + "b.mp3", CacheItem.Status.QUEUED);
        own.save(host.app.getFileStreamPath("Audio528802_cache.dat"));

        launch(playlist());

        assertEquals(CACHE, service.currentFileName);
        assertTrue(service.currentMap.isDownloaded(base + "a.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.currentMap.get(base + "b.mp3").status);
        assertFalse(host.app.getFileStreamPath("Audio528802_cache.dat").exists());
        assertEquals(2, got.stream().filter(i -> i.getAction().endsWith(".LOADED")).count());
    }

    @Test
    public void downloadCachesTrackSavesCacheAndAutoplays() throws IOException {
        select();
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        request("DOWNLOAD", uri("t.mp3").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));

        String path = service.currentMap.getPath(base + "t.mp3");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(TRACK.length, got("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(path, got("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.currentMap.get(base + "t.mp3").status);
        assertTrue(read(CACHE).isDownloaded(base + "t.mp3"));
        assertEquals("test.PLAY", shadowOf(host.app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackAnswersAlreadyInCacheWithoutNotification() throws IOException {
        select();
        // The file is written where the map places it and flagged, so a DOWNLOAD request answers
        // ALREADY_IN_CACHE without ever posting a notification.
        Files.write(new File(service.currentMap.ensurePath(base + "t.mp3")).toPath(), TRACK);
        service.currentMap.setItemFlag(base + "t.mp3", true);

        request("DOWNLOAD", uri("t.mp3"));

        assertNotNull(got("ALREADY_IN_CACHE"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void screenCancelStopsRunningDownload() throws Exception {
        Audio528802 audio = launch(playlist("slow.mp3")).get();
        audio.onContextItemSelected(menu(12, 0));
        // Android's part: both intents go through one downloader's onStartCommand to its worker.
        FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits until the first part is on the wire, so the cancel lands mid-transfer.
        assertTrue(served.await(5, TimeUnit.SECONDS));

        audio.onContextItemSelected(menu(13, 0));
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Letting the server go on lets the worker resume reading and notice the cancel.
        release.countDown();
        // Polls for up to 100 rounds of 50 ms, idling the main looper so broadcasts posted from
        // the worker thread are delivered.
        for (int i = 0; i < 100 && got("CANCELLED") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.run();

        // The item ends CANCELLED and its partial file is removed.
        assertEquals(CacheItem.Status.CANCELLED, service.currentMap.get(base + "slow.mp3").status);
        assertFalse(new File(service.currentMap.getPath(base + "slow.mp3")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void screenDeleteRemovesFileAndResetsItem() {
        Audio528802 audio = launch(playlist("t.mp3")).get();
        // Group 11 downloads row 0, and host.run() lets the download finish so the file exists;
        // group 18 then deletes it.
        audio.onContextItemSelected(menu(11, 0));
        host.run();
        String path = service.currentMap.getPath(base + "t.mp3");
        assertTrue(new File(path).exists());

        audio.onContextItemSelected(menu(18, 0));
        host.run();

        assertFalse(new File(path).exists());
        assertFalse(service.currentMap.isDownloaded(base + "t.mp3"));
        // Deleting clears the downloaded flag, sets the item back to READY and reports the removed
        // path.
        assertEquals(CacheItem.Status.READY, service.currentMap.get(base + "t.mp3").status);
        assertEquals(path, got("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void saveAndLoadRoundTripTheMap() {
        select();
        service.currentMap.setItemFile(base + "t.mp3", "t.mp3");
        service.currentMap.setItemStatusAndSize(base + "t.mp3", 5, CacheItem.Status.STOPPED);
        request("SAVE_CACHE", new Intent());
        assertNotNull(got("SAVED"));

        service.currentMap = new AudioCacheMap(8, null);
        AudioCacheService.putCacheMap(CACHE, service.currentMap);
        request("LOAD_CACHE", new Intent());

        CacheItem item = service.currentMap.get(base + "t.mp3");
        assertEquals("t.mp3", item.filename);
        assertEquals(5, item.size);
        assertEquals(CacheItem.Status.STOPPED, item.status);
        assertNotNull(got("LOADED"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws IOException {
        AudioCacheService.putCacheMap("other.dat", new AudioCacheMap(8, null));
        // The download starts while other.dat is current, then select() switches to the shared
        // file before host.run() lets the download finish.
        service.selectCache("other.dat", false);
        service.download(base + "t.mp3", false, false, null);
        select();
        host.run();

        // The result lands in other.dat with its file on disk, and the map now current never gets
        // the entry.
        AudioCacheMap other = read("other.dat");
        assertTrue(other.isDownloaded(base + "t.mp3"));
        assertTrue(new File(other.getPath(base + "t.mp3")).exists());
        assertFalse(service.currentMap.containsKey(base + "t.mp3"));
        assertNotNull(got("DOWNLOADED"));
    }

    /** A player that plays the first track of its playlist from a file. */
    public static class Player extends AudioService {
        static Playlist playlist;

        @Override
        public Playlist getPlaylist() {
            return playlist;
        }

        @Override
        public AudioItem getCurrentItem() {
            return playlist.getItem(0);
        }

        @Override
        public boolean isPlaying() {
            return true;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }

    @Test
    public void refreshMarksPlayingTrackAndClearsFlagOfMissingFile() throws IOException {
        // a.mp3 has its file and flag; b.mp3 is flagged but points to a file that does not exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Player.playlist = playlist("a.mp3", "b.mp3");
        AudioCacheMap map = new AudioCacheMap(8, null);
        Files.write(new File(map.ensurePath(base + "a.mp3")).toPath(), TRACK);
        map.setItemFlag(base + "a.mp3", true);
        map.setItemFile(base + "b.mp3", "gone.mp3");
        map.setItemFlag(base + "b.mp3", true);
        AudioCacheService.putCacheMap(CACHE, map);
        ActivityController<Audio528802> controller = launch(Player.playlist);
        // Binding the START intent yields a ServiceBinder holding a Player.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, host.app, AudioService.class),
                new ComponentName(host.app, AudioService.class),
                new ServiceBinder<>(Robolectric.buildService(Player.class).create().get()));

        // Stopping and restarting the screen binds the player again; the playing track is marked
        // PLAYING and keeps its flag, while b.mp3, whose file is missing, loses its flag.
        controller.stop().start();
        host.run();

        assertEquals(CacheItem.Status.PLAYING, service.currentMap.get(base + "a.mp3").status);
        assertTrue(service.currentMap.isDownloaded(base + "a.mp3"));
        assertFalse(service.currentMap.isDownloaded(base + "b.mp3"));
    }

    @Test
    public void httpErrorMarksItemAndReportsMessage() {
        select();
        // A 404 marks the item ERROR, reports "404 Not Found" in FILE, leaves no file and ends the
        // foreground state.
        request("DOWNLOAD", uri("gone"));

        assertEquals(CacheItem.Status.ERROR, service.currentMap.get(base + "gone").status);
        assertEquals("404 Not Found", got("ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(new File(service.currentMap.getPath(base + "gone")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlResponseIsRefused() {
        select();
        // An HTML answer is refused by its content type, even though it is a 200, and no file is
        // kept.
        request("DOWNLOAD", uri("page"));

        assertEquals(CacheItem.Status.ERROR, service.currentMap.get(base + "page").status);
        assertEquals("Refused content type text/html",
                got("ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(new File(service.currentMap.getPath(base + "page")).exists());
    }
}
