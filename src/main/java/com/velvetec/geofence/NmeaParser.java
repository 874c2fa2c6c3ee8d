package com.velvetec.geofence;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a few NMEA sentence types into a LastFix. The parser is chosen by the first
 * comma-separated field, upper-cased.
 */
public class NmeaParser {

    private static final Map<String, SentenceParser> parsers = new LinkedHashMap<>();

    static {
        parsers.put("$GPGGA", new GgaParser());
        parsers.put("$GPGLL", new GllParser());
        parsers.put("$GPRMC", new RmcParser());
        parsers.put("$GPRMZ", new RmzParser());
        parsers.put("$GPVTG", new VtgParser());
    }

    /**
     * Expects ddmm.mmm, e.g. "4807.038","N" gives 48 + 7.038/60 = 48.1173. Only "S" negates. Any
     * parse failure, including a short or null value, returns Float.MAX_VALUE, which callers treat
     * as failure.
     */
    private static float parseLatitude(String rawValue, String hemisphere) {
        try {
            float latitude = (Float.parseFloat(rawValue.substring(0, 2)) + (Float.parseFloat(rawValue.substring(2)) / 60));
            if (hemisphere.startsWith("S")) {
                latitude *= -1;
            }
            return latitude;
        } catch (Exception ex) {
            return Float.MAX_VALUE;
        }
    }

    /**
     * Same as latitude but with three degree digits, e.g. "01131.000","E" gives 11 + 31/60 =
     * 11.5167. Only "W" negates.
     */
    private static float parseLongitude(String rawValue, String hemisphere) {
        try {
            float longitude = (Float.parseFloat(rawValue.substring(0, 3)) + (Float.parseFloat(rawValue.substring(3)) / 60));
            if (hemisphere.startsWith("W")) {
                longitude *= -1;
            }
            return longitude;
        } catch (Exception ex) {
            return Float.MAX_VALUE;
        }
    }

    /**
     * Null or empty input is not supported. Only the first field is matched, so a known type with
     * missing data still counts as supported.
     */
    public static boolean isSupported(String sentence) {
        if (TextUtils.isEmpty(sentence)) {
            return false;
        }
        String[] parts = sentence.split(",");
        if (parts.length <= 0) {
            return false;
        }
        return parsers.containsKey(parts[0].toUpperCase());
    }

    /**
     * sentence and fix must be non-null. Time is applied to the fix even when the type is unknown
     * or parsing fails.
     */
    public static boolean parseSentence(String sentence, LastFix fix) {
        if (!sentence.startsWith("$")) {
            return false;
        }
        boolean success = false;
        String[] parts = sentence.split(",");
        if (parts.length == 0) {
            return false;
        }
        String sentenceType = parts[0].toUpperCase();
        if (parsers.containsKey(sentenceType)) {
            success = parsers.get(sentenceType).parse(parts, fix);
        }
        fix.applyCurrentTime();
        return success;
    }

    public interface SentenceParser {
        boolean parse(String[] parts, LastFix fix);
    }

    private static boolean isBlank(String src) {
        return TextUtils.isEmpty(src);
    }

    private static class GgaParser implements SentenceParser {
        @Override
        public boolean parse(String[] parts, LastFix fix) {
            // String.split drops trailing empty fields, so the length check also fails when the
            // last fields are empty. Fields 1 to 6 and 9 are required. Fix quality from field 6 is
            // what lets applyCurrentTime stamp the fix, and no other parser sets it.
            if (parts.length >= 10 && !isBlank(parts[1]) && !isBlank(parts[2]) && !isBlank(parts[3]) && !isBlank(parts[4])) {
                if (!isBlank(parts[5]) && !isBlank(parts[6]) && !isBlank(parts[9])) {
                    float latitude = parseLatitude(parts[2], parts[3]);
                    if (latitude >= Float.MAX_VALUE) {
                        return false;
                    }
                    float longitude = parseLongitude(parts[4], parts[5]);
                    if (longitude >= Float.MAX_VALUE) {
                        return false;
                    }
                    // Position is written before the remaining fields are parsed, so a malformed
                    // number throws out of parse after latitude and longitude are already updated.
                    fix.setLatitude(latitude);
                    fix.setLongitude(longitude);
                    fix.setUtc(Float.parseFloat(parts[1]));
                    fix.setFixQuality(Integer.parseInt(parts[6]));
                    fix.setAltitude(Float.parseFloat(parts[9]));
                    return true;
                }
            }
            return false;
        }
    }

    private static class GllParser implements SentenceParser {
        @Override
        public boolean parse(String[] parts, LastFix fix) {
            // Needs fields 1 to 5 non-blank and sets only position and UTC time.
            if (parts.length >= 6 && !isBlank(parts[1]) && !isBlank(parts[2]) && !isBlank(parts[3]) && !isBlank(parts[4]) && !isBlank(parts[5])) {
                float latitude = parseLatitude(parts[1], parts[2]);
                if (latitude >= Float.MAX_VALUE) {
                    return false;
                }
                float longitude = parseLongitude(parts[3], parts[4]);
                if (longitude >= Float.MAX_VALUE) {
                    return false;
                }
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setUtc(Float.parseFloat(parts[5]));
                return true;
            }
            return false;
        }
    }

    private static class RmcParser implements SentenceParser {
        @Override
        public boolean parse(String[] parts, LastFix fix) {
            // Field 2 is neither checked nor used.
            if (parts.length >= 9 && !isBlank(parts[1]) && !isBlank(parts[3]) && !isBlank(parts[4]) && !isBlank(parts[5]) && !isBlank(parts[6]) && !isBlank(parts[7]) && !isBlank(parts[8])) {
                float latitude = parseLatitude(parts[3], parts[4]);
                if (latitude >= Float.MAX_VALUE) {
                    return false;
                }
                float longitude = parseLongitude(parts[5], parts[6]);
                if (longitude >= Float.MAX_VALUE) {
                    return false;
                }
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setUtc(Float.parseFloat(parts[1]));
                fix.setSpeed(Float.parseFloat(parts[7]));
                fix.setBearing(Float.parseFloat(parts[8]));
                return true;
            }
            return false;
        }
    }

    private static class RmzParser implements SentenceParser {
        @Override
        public boolean parse(String[] parts, LastFix fix) {
            // Sets only altitude, from field 1.
            if (parts.length >= 2 && !isBlank(parts[1])) {
                fix.setAltitude(Float.parseFloat(parts[1]));
                return true;
            }
            return false;
        }
    }

    private static class VtgParser implements SentenceParser {
        @Override
        public boolean parse(String[] parts, LastFix fix) {
            // Sets only speed, from field 5 (knots, as RMC's field 7).
            if (parts.length >= 6 && !isBlank(parts[5])) {
                fix.setSpeed(Float.parseFloat(parts[5]));
                return true;
            }
            return false;
        }
    }
}
