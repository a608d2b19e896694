/*
 * Reads every key once, in the constructor, so later changes to the map are not seen, and a null
 * map acts as an empty one. A boolean is true only for Boolean.TRUE. Strings are cast and may stay
 * null, except colorFormatName, which has a default. The two durations accept any Number type.
 */
package internal;

import java.util.Collections;
import java.util.Map;

/** The settings map that VexoAnalytics.configure receives, read with its defaults. */
public class RecordingSettings {
    public final boolean sessionReplayEnabled;
    public final boolean recordingBlocked;
    public final String quality;
    public final String colorFormatName;
    public final String captureOption;
    public final String encodingOption;
    public final double minDuration;
    public final double maxDuration;
    public final String expoChannel;
    public final String expoUpdateId;

    public RecordingSettings(Map<String, Object> settings) {
        Map<String, Object> map = settings != null ? settings : Collections.emptyMap();
        sessionReplayEnabled = Boolean.TRUE.equals(map.get("sessionReplayEnabled"));
        recordingBlocked = Boolean.TRUE.equals(map.get("recordingBlocked"));
        // A value here that is not a String makes the constructor throw ClassCastException, and
        // the same holds for every other string key.
        quality = (String) map.get("quality");
        String format = (String) map.get("colorFormatName");
        colorFormatName = format != null ? format : "YUV420SemiPlanar";
        captureOption = (String) map.get("captureOption");
        encodingOption = (String) map.get("encodingOption");
        // An Integer 9 becomes 9.0. A String "9" is not a Number, so the default of 5 is used
        // instead of it.
        minDuration = number(map.get("minDuration"), 5);
        maxDuration = number(map.get("maxDuration"), 300);
        expoChannel = (String) map.get("expoChannel");
        expoUpdateId = (String) map.get("expoUpdateId");
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }
}
