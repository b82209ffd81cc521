package com.evririx.surahalwaqia;

/**
 * Marks a listener of cache status changes; AudioCacheService is one, and Audio528802 holds one.
 */
public interface CacheStatusListener {
}
