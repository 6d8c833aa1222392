/*
 * Gives static access to the default shared preferences, the same store the settings screen
 * writes. initDB must run before getDB, which otherwise fails on the unset field.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 设置存储：读写与设置界面、ScreenService相同的默认SharedPreferences
 */
public class StorageUtil {

    private static SharedPreferences mPreferences = null;

    /**
     * 打开默认的SharedPreferences
     */
    public static void initDB(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 读取布尔设置
     */
    public static boolean getDB(String key, boolean def) {
        return mPreferences.getBoolean(key, def);
    }
}
