package com.evririx.surahalwaqia;

import android.os.AsyncTask;

// SKELETON
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    protected final DefaultMetadataTaskHandler handler;

    protected MetadataTask(DefaultMetadataTaskHandler handler) { this.handler = handler; }
}
