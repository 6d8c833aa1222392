/*
 * Holds the application context for static helpers such as ToastUtil, and a process-wide map from
 * activity class name to a weakly referenced handler, which MainActivity fills in onCreate and
 * clears in onDestroy.
 */
package com.first.screen.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用：保存应用Context和各界面登记的Handler
 */
public class MyApplication extends Application {

    /**
     * 界面类名 -> 该界面的Handler
     */
    public static final Map<String, WeakReference<Handler>> mHandlers = new HashMap<>();

    private static Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
