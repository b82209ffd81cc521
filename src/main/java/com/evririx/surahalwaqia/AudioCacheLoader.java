package com.evririx.surahalwaqia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME in the app's files into a new map and leaves it in
 * AudioCacheService.putCacheMap under that name, where the service's LOADED receiver picks it up.
 * Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed through.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evririx.surahalwaqia.extra.FILENAME");
        // Loading a file with more items than the default capacity evicts its first items and
        // deletes their downloaded files. With no listener, nothing is told of it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result;
        try {
            map.load(getFileStreamPath(filename));
            // The map is put only after the whole file is read, so no half-loaded map is left for
            // the service.
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast =
                new Intent("com.evririx.surahalwaqia.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);
        broadcast.putExtra("com.evririx.surahalwaqia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evririx.surahalwaqia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
