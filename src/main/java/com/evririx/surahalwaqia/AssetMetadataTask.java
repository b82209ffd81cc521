package com.evririx.surahalwaqia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title tag with MediaMetadataRetriever; the title is the stream title. A file
 * that cannot be read, or has no title tag, gives StreamInfo.empty(). The task closes the
 * descriptor it is given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(DefaultMetadataTaskHandler handler) {
        super(handler);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever keeps its own copy of the descriptor, so it is closed once set.
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                descriptor.close();
            }
            // extractMetadata gives null when the file has no title tag, and fromTitle receives
            // that null.
            return StreamInfo.fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException | IOException e) {
            // Reached when setDataSource rejects the file with IllegalArgumentException or closing
            // the descriptor throws IOException.
            return StreamInfo.empty();
        } finally {
            // release runs whether or not the read worked. It is declared to throw IOException,
            // which is only printed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
