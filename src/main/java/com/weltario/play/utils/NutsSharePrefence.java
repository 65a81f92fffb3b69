/*
 * Reads and writes the private preferences file nuts_sdk. Instance methods save single values, and
 * static methods keep a list of string maps as one JSON string under a key.
 */
package com.weltario.play.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The SDK's own preferences file. */
public class NutsSharePrefence {
    private final static String FILE_NAME = "nuts_sdk";
    private final SharedPreferences sp;

    public NutsSharePrefence(Context context) {
        sp = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void saveBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // it sees the new value.
        sp.edit().putBoolean(key, value).apply();
    }

    public void saveString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /** The list stored under key, empty when there is none. */
    public static List<Map<String, String>> getInfo(Context context, String key) {
        // The anonymous TypeToken subclass keeps the list's generic type, which erasure would
        // lose; a missing key passes null, which Gson turns into a null list.
        List<Map<String, String>> list = new Gson().fromJson(prefs(context).getString(key, null),
                new TypeToken<ArrayList<Map<String, String>>>() {}.getType());
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    public static void saveInfo(Context context, String key, List<Map<String, String>> list) {
        prefs(context).edit().putString(key, new Gson().toJson(list)).apply();
    }
}
