package com.evririx.surahalwaqia;

// SKELETON
public interface CacheStatusListener {
}
