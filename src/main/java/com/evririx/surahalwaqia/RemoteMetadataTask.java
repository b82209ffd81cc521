package com.evririx.surahalwaqia;

import android.content.res.AssetFileDescriptor;

// SKELETON
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(DefaultMetadataTaskHandler handler) { super(handler); }

    @Override
    protected StreamInfo doInBackground(String... params) { return StreamInfo.empty(); }
}
