/*
 * Stores and reads string, string-set and int settings by key in one private preferences file
 * named config. Each save is applied in memory at once and written to disk in the background, and
 * each read returns defValue when the key is absent.
 */
package com.galnefen.fusion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Settings kept in SharedPreferences.
 */
public class ConfigManager {
    private final SharedPreferences prefs;

    public ConfigManager(Context context) {
        // Every instance opens the same named file, so a value saved through one context is read
        // through another, as the tests do with the application and the service.
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void saveConfig(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
    public void saveConfig(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }
    public void saveIntConfig(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getConfig(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
    public Set<String> getConfig(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }
    public int getIntConfig(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
}
