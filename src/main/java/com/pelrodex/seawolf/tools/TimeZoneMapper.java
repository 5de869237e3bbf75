package com.pelrodex.seawolf.tools;

import java.util.Locale;

/**
 * Maps a point to its time zone. Without a table of the zones' borders it uses the nautical
 * time zone of the longitude: one hour every 15 degrees from Greenwich.
 */
public class TimeZoneMapper {

    /**
     * @return a time zone id such as "GMT+02:00", that java.util.TimeZone reads
     */
    public static String latLngToTimezoneString(double lat, double lng) {
        long hours = Math.round(Math.max(-180, Math.min(180, lng)) / 15.0);
        return String.format(Locale.US, "GMT%+03d:00", hours);
    }
}
