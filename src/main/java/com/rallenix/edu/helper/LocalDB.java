package com.rallenix.edu.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's own small key-value store, kept in the private SharedPreferences file "LocalDB".
 * Sign-in stores the default student center, the default student and the staff center here;
 * other screens keep their own keys (such as a downloaded attachment's location per URL).
 */
public class LocalDB {

    private static final String PREFERENCES_NAME = "LocalDB";

    private static final String KEY_DEFAULT_STUDENT_CENTER = "defaultStudentCenter";

    private static final String KEY_DEFAULT_STUDENT = "defaultStudent";

    private static final String KEY_CENTER = "center";

    private final SharedPreferences sharedPreferences;

    public LocalDB(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The center whose student data the student screens read; null until sign-in sets it.
     */
    public String getDefaultStudentCenter() {
        return getString(KEY_DEFAULT_STUDENT_CENTER);
    }

    /**
     * The key of the student the student screens show; null until sign-in sets it.
     */
    public String getDefaultStudent() {
        return getString(KEY_DEFAULT_STUDENT);
    }

    /**
     * The center a staff member works for; null until sign-in sets it.
     */
    public String getCenter() {
        return getString(KEY_CENTER);
    }

    /**
     * Returns null when the key has never been set.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    /**
     * Written with apply(), so the value can be read back at once while the disk write goes on in
     * the background.
     */
    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
