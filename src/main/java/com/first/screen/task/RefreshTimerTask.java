/*
 * Decides on each timer tick whether the floating ball should be on screen, combining a hide flag
 * set by hideSmallWindow with the key_dragball_enable preference, which it follows as a preference
 * change listener. run executes on the timer's thread and only posts refresh to the main looper,
 * so FloatWindowManager's views are changed on the main thread. Both flags are volatile so that
 * writes from other threads are seen by refresh.
 */
package com.first.screen.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.first.screen.util.FloatWindowManager;

import java.util.TimerTask;

/**
 * 周期刷新任务：按设置和隐藏状态在主线程显示或移除悬浮球
 */
public class RefreshTimerTask extends TimerTask implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_DRAGBALL_ENABLE = "key_dragball_enable";

    private Context mContext = null;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /** 悬浮球是否被隐藏到通知栏 */
    private volatile boolean mIsHidden = false;

    /** 设置中是否开启悬浮球 */
    private volatile boolean mIsDragballEnabled = true;

    public RefreshTimerTask(Context context) {
        mContext = context;
        // Read once here; later changes arrive only through onSharedPreferenceChanged, and only if
        // the owner registers this object as a listener.
        mIsDragballEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DRAGBALL_ENABLE, true);
    }

    @Override
    public void run() {
        mHandler.post(this::refresh);
    }

    /**
     * 隐藏或重新显示悬浮球
     */
    public void hideSmallWindow(boolean hide) {
        mIsHidden = hide;
        // Runs refresh on the calling thread instead of posting it, so the window changes at once.
        refresh();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KEY_DRAGBALL_ENABLE.equals(key)) {
            mIsDragballEnabled = sharedPreferences.getBoolean(KEY_DRAGBALL_ENABLE, true);
        }
    }

    private void refresh() {
        // Removing is a no-op when no ball is shown. An open panel also counts as showing, so the
        // ball is not recreated while the panel is open.
        if (mIsHidden || !mIsDragballEnabled) {
            FloatWindowManager.removeSmallWindow(mContext);
        } else if (!FloatWindowManager.isWindowShowing()) {
            FloatWindowManager.createSmallWindow(mContext);
        }
    }
}
