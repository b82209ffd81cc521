package com.evririx.surahalwaqia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied into
 * the matching public folder of external storage through a new MediaStore entry flagged with its
 * kind, and that entry becomes the default. The outcome is broadcast locally as RINGTONE_SET, or
 * as ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The source is opened before the MediaStore entry is made, so a missing asset or a failed
     * request leaves no empty entry behind. MediaStore takes the MIME type from the name's
     * extension.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry AUDIO_ITEM; AUDIO_FOLDER is read only when the item is an asset.
        AudioItem item = intent.getParcelableExtra("com.evririx.surahalwaqia.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evririx.surahalwaqia.SetRingtoneService.AUDIO_FOLDER");
        // Without a type, the track becomes the ringtone.
        int type = intent.getIntExtra("com.evririx.surahalwaqia.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is replaced only when the copy fails.
        Intent result = new Intent("com.evririx.surahalwaqia.SetRingtoneService.RINGTONE_SET");
        // An asset lies in the playlist's folder; any other track is fetched from its URL.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.path)
                : new URL(item.path).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.path).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            // At most one kind flag is true. An unknown type sets none of them but still lands in
            // Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The output is closed before the entry is made the default, so the default never
            // names a partly written file.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result = new Intent("com.evririx.surahalwaqia.SetRingtoneService.ERROR");
            result.putExtra("com.evririx.surahalwaqia.extra.ERROR_MESSAGE", e.toString());
        }
        // Exactly one broadcast per request, whether it succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The public folder of external storage for a RingtoneManager type: Notifications, Alarms,
     * or Ringtones for a plain ringtone.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
