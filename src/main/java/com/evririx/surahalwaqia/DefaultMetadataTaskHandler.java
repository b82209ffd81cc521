package com.evririx.surahalwaqia;

/**
 * Receives a metadata task's result on the main thread. This one ignores it; callers override
 * updateMetadata.
 */
public class DefaultMetadataTaskHandler {
    /** source is the path or URL the task read, null for an asset; streamInfo is never null. */
    public void updateMetadata(String source, StreamInfo streamInfo) {
    }
}
