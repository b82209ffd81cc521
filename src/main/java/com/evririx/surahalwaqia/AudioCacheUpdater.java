package com.evririx.surahalwaqia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one. The file's map in memory is used when there is one, else the file
 * is read (a missing file starts empty); the map is then written back. Answers SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String filename =
                intent.getStringExtra("com.evririx.surahalwaqia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evririx.surahalwaqia.extra.KEY");
        String path = intent.getStringExtra("com.evririx.surahalwaqia.extra.PATH");
        File file = getFileStreamPath(filename);
        // When the service holds a map for this file, that map is used, so the change also shows
        // in memory. A map read here is dropped after saving.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent broadcast = new Intent("com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.SAVED");
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            // The file is written once, after all three changes.
            map.setItemFile(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            // On success, every extra of the request is copied into the answer. On an error this
            // step is skipped and only KEY goes back.
            broadcast.putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            broadcast.setAction("com.evririx.surahalwaqia.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evririx.surahalwaqia.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
