package com.pelrenor.iptv.playercontrolview;

import java.util.Locale;

public class Util {

    /**
     * Formats a playing position in milliseconds as "h:mm:ss" when it reaches an hour, else "m:ss".
     */
    public static String formatTime(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
