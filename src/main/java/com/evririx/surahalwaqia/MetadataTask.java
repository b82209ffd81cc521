package com.evririx.surahalwaqia;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands the result, StreamInfo.empty() when
 * nothing could be read, to its handler on the main thread. A cancelled task never calls the
 * handler.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    protected final DefaultMetadataTaskHandler handler;
    /** The path or URL the metadata was read from, passed on to the handler; null for an asset. */
    protected String source;

    /**
     * The handler is called unchecked in onPostExecute.
     */
    protected MetadataTask(DefaultMetadataTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // source is read here on the main thread, so a subclass sets it before execute or in
        // doInBackground.
        handler.updateMetadata(source, streamInfo);
    }
}
