package com.evririx.surahalwaqia;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a file path or URL with MediaMetadataRetriever; the title is the stream
 * title. A source that cannot be read, or has no title tag, gives StreamInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(DefaultMetadataTaskHandler handler) {
        super(handler);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL (it has a scheme) goes through the variant that fetches it; a path is opened.
            if (Uri.parse(source).getScheme() != null) {
                // The header map is empty; this overload is the one that accepts network URLs.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return StreamInfo.fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                // Runs whether or not reading succeeded. release() is declared to throw
                // IOException here, hence the inner catch.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
