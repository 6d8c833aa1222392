/*
 * Thin pass-through to android.util.Log at debug and info levels, keeping the caller's tag.
 */
package com.first.screen.util;

import android.util.Log;

/**
 * 日志工具：统一通过android.util.Log输出
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
