package com.evririx.surahalwaqia;

// SKELETON
public final class NetworkChecker {
    public static boolean hasPermission() { return false; }

    public static boolean isOnWifi() { return false; }
}
