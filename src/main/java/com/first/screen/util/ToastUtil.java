/*
 * Shows a short toast from a string resource using the application context, which requires
 * MyApplication.onCreate to have run.
 */
package com.first.screen.util;

import android.widget.Toast;

import com.first.screen.application.MyApplication;

/**
 * Toast工具：使用应用的Context显示提示
 */
public class ToastUtil {

    /**
     * 短时显示字符串资源
     */
    public static void showToastForShortDuration(int resId) {
        Toast.makeText(MyApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
