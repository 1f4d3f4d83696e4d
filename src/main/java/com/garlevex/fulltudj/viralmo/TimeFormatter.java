package com.garlevex.fulltudj.viralmo;

public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour; 0 and negative values give "0:00".
     */
    public static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        final String ss = two(seconds % 60);
        return hours > 0 ? hours + ":" + two(seconds / 60 % 60) + ":" + ss : seconds / 60 + ":" + ss;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
