/*
 * Reads typed values from a raw Map by calling toString on the stored value and parsing it. A
 * missing key or null value gives the default, which is "" or 0 unless one is passed. For example,
 * a Long 5 yields getInt 5, but the text "1.5" makes getInt throw NumberFormatException. A null
 * map throws at m.get.
 */
package com.meltafen.utils;

import java.util.Map;

public class MapUtil {

    public static String getString(Map m, String key) {
        return getString(m, key, "");
    }

    public static String getString(Map m, String key, String defaultValue) {
        if (m.get(key) != null) {
            return m.get(key).toString();
        }
        return defaultValue;
    }

    public static int getInt(Map m, String key) {
        return getInt(m, key, 0);
    }

    public static int getInt(Map m, String key, int defaultValue) {
        if (m.get(key) != null) {
            return Integer.valueOf(m.get(key).toString());
        }
        return defaultValue;
    }

    public static long getLong(Map m, String key) {
        return getLong(m, key, 0);
    }

    public static long getLong(Map m, String key, long defaultValue) {
        if (m.get(key) != null) {
            return Long.valueOf(m.get(key).toString());
        }
        return defaultValue;
    }

    public static float getFloat(Map m, String key) {
        return getFloat(m, key, 0);
    }

    public static float getFloat(Map m, String key, float defaultValue) {
        if (m.get(key) != null) {
            return Float.valueOf(m.get(key).toString());
        }
        return defaultValue;
    }

    public static double getDouble(Map m, String key) {
        return getDouble(m, key,0);
    }

    public static double getDouble(Map m, String key, double defaultValue) {
        if (m.get(key) != null) {
            return Double.valueOf(m.get(key).toString());
        }
        return defaultValue;
    }

}
