package com.dranelix.LaguRhomaIramaOffline;

/**
 * Formats a playback time as "m:ss", for example 75000 ms gives "1:15". Minutes are not wrapped
 * into hours, and a negative time counts as zero.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        int totalSeconds = Math.max(0, millis) / 1000;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
