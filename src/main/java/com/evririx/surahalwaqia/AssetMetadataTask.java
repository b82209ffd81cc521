package com.evririx.surahalwaqia;

import android.content.res.AssetFileDescriptor;

// SKELETON
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(DefaultMetadataTaskHandler handler) { super(handler); }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) { return StreamInfo.empty(); }
}
