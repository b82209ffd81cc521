package com.evririx.surahalwaqia;

import android.content.res.AssetFileDescriptor;

// SKELETON
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(DefaultMetadataTaskHandler handler) { super(handler); }

    @Override
    protected StreamInfo doInBackground(String... params) { return StreamInfo.empty(); }
}
