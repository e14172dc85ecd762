package de.fernausoft.commons;

import org.json.JSONObject;

/** Stand-in for the maker's JSON helpers. */
public final class JSONUtils {

    private JSONUtils() {}

    public static String getStringOrNull(JSONObject object, String key) { return object.optString(key, null); }
    public static int getIntOrDefault(JSONObject object, String key, int defaultValue) { return object.optInt(key, defaultValue); }
}
