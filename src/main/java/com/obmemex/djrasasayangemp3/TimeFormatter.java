package com.obmemex.djrasasayangemp3;

import java.util.Locale;

/** Formats a play position as the screens show it. */
public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour up; a negative position shows as "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
