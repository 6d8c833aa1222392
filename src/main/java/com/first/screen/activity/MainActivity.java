/*
 * Serves as both the settings screen and the lock screen, chosen in onCreate by the key_flag int
 * extra: 1 shows the lock layout over the keyguard, and anything else shows the preference
 * fragment. onCreate registers the activity's main-thread handler in MyApplication.mHandlers under
 * the class name, so ScreenService can post MSG_DOWNLOAD_WALLPAPER to it, and onDestroy removes
 * that entry. On that message the handler reads the wallpaper URL from the default shared
 * preferences and enqueues it with DownloadManager.
 */
package com.first.screen.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.first.screen.application.MyApplication;
import com.first.screen.service.ScreenService;
import com.first.screen.util.LogUtil;
import com.nicescreen.screenlock.blackcatHD.R;

import java.lang.ref.WeakReference;

/**
 * 主界面：带key_flag=1启动时显示锁屏，否则显示设置界面
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /** 下载锁屏壁纸的消息 */
    public static final int MSG_DOWNLOAD_WALLPAPER = 8;

    /**
     * 供ScreenService发送消息的Handler
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other what value is ignored.
            if (msg.what == MSG_DOWNLOAD_WALLPAPER) {
                downloadWallpaper();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the service is started, so the handler is already in the map when
        // ScreenService runs. It is held weakly in a static map keyed by class name, so a later
        // instance overwrites an earlier instance's entry.
        MyApplication.mHandlers.put(MainActivity.class.getName(), new WeakReference<>(mHandler));
        startService(new Intent(this, ScreenService.class));
        // A missing extra defaults to 0, so a plain launcher intent shows settings.
        if (getIntent().getIntExtra("key_flag", 0) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            setContentView(R.layout.activity_lock);
            findViewById(R.id.unlock).setOnClickListener(v -> finish());
        } else if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed by the same class-name key used in onCreate.
        MyApplication.mHandlers.remove(MainActivity.class.getName());
        super.onDestroy();
    }

    /**
     * 用DownloadManager把设置中地址的壁纸下载到应用的外部文件目录
     */
    private void downloadWallpaper() {
        // Falls back to the wallpaper_url_default string resource when the setting was never
        // written.
        String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key_wallpaper_url", getString(R.string.wallpaper_url_default));
        try {
            // Every download targets wallpaper.jpg in the app's external Pictures directory.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_PICTURES, "wallpaper.jpg");
            long id = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            LogUtil.d(TAG, "download wallpaper " + url + " id " + id);
        } catch (IllegalArgumentException e) {
            LogUtil.d(TAG, "download wallpaper refused: " + url + " " + e.getMessage());
        }
    }

    /**
     * 设置界面
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the screen from R.xml.preference, whose keys are the ones read through the
            // default shared preferences elsewhere.
            addPreferencesFromResource(R.xml.preference);
        }
    }
}
