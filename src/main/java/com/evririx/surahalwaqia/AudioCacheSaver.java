package com.evririx.surahalwaqia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.putCacheMap holds under FILENAME to that file in the app's
 * files, and answers SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must enter the
     * foreground; the notification goes when the service stops.
     */
    static void enterForeground(Service service) {
        service.startForeground(UniqueIdGenerator.nextId(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This must come first. A service started with startForegroundService that does not call
        // startForeground in time is stopped by the system.
        enterForeground(this);
        String filename = intent.getStringExtra("com.evririx.surahalwaqia.extra.FILENAME");
        // With no map under that name, the answer is ERROR and the file is left as it is.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock, so other threads using the map wait until the file is
                // written.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // Answered as ERROR
            }
        }
        Intent broadcast =
                new Intent("com.evririx.surahalwaqia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evririx.surahalwaqia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
