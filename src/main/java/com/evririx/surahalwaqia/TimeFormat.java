package com.evririx.surahalwaqia;

import java.util.Locale;

public final class TimeFormat {

    /**
     * Milliseconds as minutes and seconds, for example 75000 gives "1:15".
     */
    public static String format(int milliseconds) {
        // Negative input shows 0:00. Minutes never roll into hours, so 3723000 gives "62:03".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
