/*
 * Thin wrapper over one named SharedPreferences file. Its getters return the given default when a
 * key is missing, and its setters each commit synchronously and return whether the write reached
 * storage.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs;

    public PrefsStore(Context ctx, String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = ctx.getSharedPreferences(name, 0);
    }

    public float getFloat(String name, float defaultValue) {
        return this.prefs.getFloat(name, defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        return this.prefs.getInt(name, defaultValue);
    }

    public String getString(String name, String defaultValue) {
        return this.prefs.getString(name, defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return this.prefs.getBoolean(name, defaultValue);
    }

    public boolean putFloat(String name, float value) {
        return this.prefs.edit().putFloat(name, value).commit();
    }

    public boolean putInt(String name, int value) {
        return this.prefs.edit().putInt(name, value).commit();
    }

    public boolean putString2(String name, String value) {
        // A null value is refused with false and leaves any stored string in place, so a key
        // cannot be cleared this way.
        if (value == null) {
            return false;
        }
        return this.prefs.edit().putString(name, value).commit();
    }

    public boolean putBoolean(String name, boolean value) {
        return this.prefs.edit().putBoolean(name, value).commit();
    }
}
