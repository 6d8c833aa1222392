/*
 * Manages two overlay windows through the application's WindowManager: a ball that, when tapped,
 * replaces itself with a four-column grid of buttons, and each button starts ScreenService with
 * its action and then closes the grid. The views live in static fields, and a non-null field is
 * the only record that a window is shown, so adds and removes must go through these methods.
 * RefreshTimerTask uses isWindowShowing to avoid recreating the ball while the grid is open, and
 * it posts its calls to the main looper.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.first.screen.service.ScreenService;
import com.nicescreen.screenlock.blackcatHD.R;

/**
 * 悬浮窗管理：悬浮球（小窗）和快捷操作面板（大窗）
 */
public class FloatWindowManager {

    /**
     * 面板按钮依次发送给ScreenService的操作，与R.array.float_window_labels一一对应
     */
    private static final String[] ACTIONS = {ScreenService.ACTION_FLASHLIGHT_TOGGLE, ScreenService.ACTION_CLOCK_SETTING,
            ScreenService.ACTION_CACULATOR, ScreenService.ACTION_CAMERA, ScreenService.ACTION_DIAL,
            ScreenService.ACTION_AIRPLANE_MODE_TOGGLE, ScreenService.ACTION_GPS_TOGGLE, ScreenService.ACTION_WIFI_TOGGLE,
            ScreenService.ACTION_NETWORK_TOGGLE, ScreenService.ACTION_BLUETOOTH_TOGGLE, ScreenService.ACTION_NODISTURB_TOGGLE,
            ScreenService.ACTION_ROTATION_TOGGLE, ScreenService.ACTION_PLAY, ScreenService.ACTION_PAUSE,
            ScreenService.ACTION_STOP, ScreenService.ACTION_PREVIOUS, ScreenService.ACTION_NEXT,
            ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER, ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL};

    /** 悬浮球 */
    private static View mSmallWindow = null;

    /** 快捷操作面板 */
    private static View mBigWindow = null;

    /**
     * 显示悬浮球，点击打开快捷操作面板
     */
    public static void createSmallWindow(final Context context) {
        // Returns early so repeated refresh ticks never add a second ball.
        if (mSmallWindow != null) {
            return;
        }
        ImageView ball = new ImageView(context);
        ball.setImageResource(R.drawable.dragball_normal);
        // Tapping removes the ball before adding the grid, so from then on isWindowShowing is true
        // only because of the grid.
        ball.setOnClickListener(v -> {
            removeSmallWindow(context);
            createBigWindow(context);
        });
        mSmallWindow = ball;
        // FLAG_NOT_FOCUSABLE keeps key input with the window below while the ball is shown.
        getWindowManager(context).addView(ball, newLayoutParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
    }

    public static void removeSmallWindow(Context context) {
        if (mSmallWindow != null) {
            getWindowManager(context).removeView(mSmallWindow);
            mSmallWindow = null;
        }
    }

    /**
     * 显示快捷操作面板，按钮把对应操作发给ScreenService后关闭面板
     */
    private static void createBigWindow(final Context context) {
        // Reached only from the ball's click handler, after the ball has been removed.
        GridLayout panel = new GridLayout(context);
        panel.setColumnCount(4);
        String[] labels = context.getResources().getStringArray(R.array.float_window_labels);
        // labels[i] throws ArrayIndexOutOfBoundsException if R.array.float_window_labels has fewer
        // entries than ACTIONS.
        for (int i = 0; i < ACTIONS.length; i++) {
            // Copied to a final local so that each click lambda captures its own action.
            final String action = ACTIONS[i];
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setOnClickListener(v -> {
                // Sends the action first, then closes the grid. The ball is not recreated here but
                // by the next refresh tick, once isWindowShowing turns false.
                context.startService(new Intent(context, ScreenService.class).setAction(action));
                removeBigWindow(context);
            });
            panel.addView(button);
        }
        mBigWindow = panel;
        // Flags of 0 leave the grid focusable, unlike the ball.
        getWindowManager(context).addView(panel, newLayoutParams(0));
    }

    public static void removeBigWindow(Context context) {
        if (mBigWindow != null) {
            getWindowManager(context).removeView(mBigWindow);
            mBigWindow = null;
        }
    }

    /**
     * 悬浮球或面板是否正在显示
     */
    public static boolean isWindowShowing() {
        return mSmallWindow != null || mBigWindow != null;
    }

    private static WindowManager getWindowManager(Context context) {
        // Always the window manager of the application context, whichever context is passed in.
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private static WindowManager.LayoutParams newLayoutParams(int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        return params;
    }
}
