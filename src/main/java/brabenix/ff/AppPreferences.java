/*
 * Wraps one private SharedPreferences file, opened through the application context when an
 * instance is built, with typed getters and setters keyed by string. Each setter takes a fresh
 * editor into the static prefsEditor field, which all instances share, and commits at once, so the
 * write is on disk before it returns. Getters return a fixed fallback when a key is missing or
 * holds another type.
 */
package brabenix.ff;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String APP_SHARED_PREFS = "brabenix.ff_preferences";
    private final SharedPreferences appSharedPrefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Sentinel the numeric getters return for a missing key or a value of another type, e.g.
     * getAppPrefInt on a key stored as a string yields -9999.
     */
    private static final int noData = -9999;

    public AppPreferences() {
        appSharedPrefs = BaseApplication.getAppContext().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public String getAppPreference(String key) {
        return appSharedPrefs.getString(key, "");
    }

    public void setAppPreference(String key, String value) {
        // An empty value is written only for a key that already exists: setting "" on a new key
        // stores nothing, while on a stored key it overwrites the value with "" rather than
        // removing it; getAppPreference returns "" in both cases.
        if (!value.isEmpty() || appSharedPrefs.contains(key)) {
            //keep track of app preferences
            prefsEditor = appSharedPrefs.edit();
            prefsEditor.putString(key, value);
            prefsEditor.commit();
        }
    }

    private int getAppPrefInt(String key) {
        try {
            return appSharedPrefs.getInt(key, noData);
        } catch (Exception ex) {
            return noData;
        }

    }

    private void setAppPrefInt(String key, int value) {
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    private double getAppPrefDouble(String key) {
        try {
            // Reads a float and widens it, so a value saved by setAppPrefDouble comes back with
            // float precision only.
            return appSharedPrefs.getFloat(key, noData);
        } catch (Exception ex) {
            return noData;
        }
    }

    private void setAppPrefDouble(String key, double value) {
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(key, (float) value);
        prefsEditor.commit();
    }

    private long getAppPrefLong(String key) {
        try {
            return appSharedPrefs.getLong(key, noData);
        } catch (Exception ex) {
            return noData;
        }

    }

    private void setAppPrefLong(String key, long value) {
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }

    private float getAppPrefFloat(String key) {
        try {
            return appSharedPrefs.getFloat(key, noData);
        } catch (Exception ex) {
            return noData;
        }
    }

    private void setAppPrefFloat(String key, float value) {
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putFloat(key, value);
        prefsEditor.commit();
    }

    public boolean getAppPrefBool(String key) {
        try {
            return appSharedPrefs.getBoolean(key, false);
        } catch (Exception ex) {
            return false;
        }

    }

    private boolean getAppPrefBool(String key, boolean defValue) {
        try {
            return appSharedPrefs.getBoolean(key, defValue);
        } catch (Exception ex) {
            return false;
        }

    }

    public void setAppPrefBool(String key, boolean value) {
        prefsEditor = appSharedPrefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }
}
