package com.evririx.surahalwaqia;

// SKELETON
public class DefaultMetadataTaskHandler {
    public void updateMetadata(String source, StreamInfo streamInfo) { }
}
