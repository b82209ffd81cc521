/*
 * A callback handed a cached file's name and its new status.
 */
package com.evririx.surahalwaqia;

public interface StatusListener {
    void triggered(String filename, CacheItem.Status status);
}
