/*
 * Runs as a long-lived sticky service that shows the lock screen when the screen turns off and
 * carries out one-shot commands sent to it as start intents. onCreate gets the system managers,
 * builds the music controller and flashlight, registers receivers for storage, downloads and
 * screen state, and starts a refresh task; onDestroy undoes each of these steps. onStartCommand
 * matches the intent action against the ACTION_ constants to toggle device settings, open system
 * apps, drive music playback, or move the service into and out of the foreground for the drag
 * ball. The system keyguard is disabled while the screen receiver is registered and re-enabled
 * when it is unregistered, with a single flag tracking that state. Bound clients read playback
 * state through ScreenLocalBinder.
 */
package com.first.screen.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.first.screen.activity.MainActivity;
import com.first.screen.application.MyApplication;
import com.first.screen.task.RefreshTimerTask;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.LogUtil;
import com.first.screen.util.MusicPlayController;
import com.first.screen.util.StorageUtil;
import com.first.screen.util.ToastUtil;
import com.nicescreen.screenlock.blackcatHD.R;

import java.lang.reflect.Method;
import java.util.Timer;

/**
 * 锁屏服务：监听屏幕开关状态以显示锁屏界面，
 * 并提供闪光灯、计算器、相机、系统开关切换和音乐播放控制等功能。
 */
public class ScreenService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag taken from the class's simple name, so it follows the class if it is renamed.
     */
    private static final String TAG = ScreenService.class.getSimpleName();

    /** 闪光灯 */
    public static final String ACTION_FLASHLIGHT_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_FLASHLIGHT_TOGGLE";

    /**
     * Sent as a start command; the answer comes back as a FlashLight ON or OFF broadcast rather
     * than as a return value.
     */
    public static final String ACTION_FLASHLIGHT_STATE_QUERY = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_FLASHLIGHT_STATE_QUERY";

    /** 时钟 */
    public static final String ACTION_CLOCK_SETTING = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_CLOCK_SETTING";

    /** 计算器 */
    public static final String ACTION_CACULATOR = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_CACULATOR";

    /** 相机 */
    public static final String ACTION_CAMERA = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_CAMERA";

    /** 飞行模式 */
    public static final String ACTION_AIRPLANE_MODE_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_AIRPLANE_MODE_TOGGLE";

    /**
     * 拨号盘
     */
    public static final String ACTION_DIAL = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_DIAL";
    /**
     * GPS
     */
    public static final String ACTION_GPS_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_GPS_TOGGLE";

    /**
     * WiFi
     */
    public static final String ACTION_WIFI_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_WIFI_TOGGLE";

    /**
     * 网络连接
     */
    public static final String ACTION_NETWORK_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_NETWORK_TOGGLE";

    /**
     * 蓝牙开关
     */
    public static final String ACTION_BLUETOOTH_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_BLUETOOTH_TOGGLE";

    /** 勿扰 */
    public static final String ACTION_NODISTURB_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_NODISTURB_TOGGLE";

    /**
     * 旋转锁
     */
    public static final String ACTION_ROTATION_TOGGLE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_ROTATION_TOGGLE";

    /**
     * 音乐播放
     */
    public static final String ACTION_PLAY = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_PLAY";

    /**
     * 音乐暂停
     */
    public static final String ACTION_PAUSE = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_PAUSE";

    /**
     * 音乐停止
     */
    public static final String ACTION_STOP = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_STOP";

    /**
     * 上一首
     */
    public static final String ACTION_PREVIOUS = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_PREVIOUS";

    /**
     * 下一首
     */
    public static final String ACTION_NEXT = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_NEXT";

    /**
     * 注册锁屏Receiver
     */
    public static final String ACTION_REGISTER_SCREEN_RECEIVER = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_REGISTER_SCREEN_RECEIVER";

    /** 反注册锁屏Receiver */
    public static final String ACTION_UNREGISTER_SCREEN_RECEIVER = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_UNREGISTER_SCREEN_RECEIVER";

    /** 下载锁屏壁纸 */
    public static final String ACTION_DOWNLOAD_SCREEN_WALLPAPER = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER";

    /** 隐藏拖拽球并将自己提升为前台service */
    public static final String ACTION_STAY_FOREGROUND_FOR_DRAGBALL = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL";
    /** 通知栏跳转，显示拖拽球 */
    public static final String ACTION_SHOW_DRAGBALL = "com.nicescreen.screenlock.blackcatHD.ScreenService.ACTION_SHOW_DRAGBALL";


    /** 当前是否注册锁屏广播接收器 */
    private boolean mIsScreenReceiverRegistered = false;

    /** 音乐播放控制器 */
    private MusicPlayController mMusicPlayController = null;

    /** 闪光灯 */
    private FlashLight mFlashLight = null;



    /**
     * 读写默认的SharedPreference
     */
    private SharedPreferences mDefaultPreferences = null;

    /**
     * 供绑定方获取音乐播放信息的Binder
     */
    private ScreenLocalBinder mBinder = new ScreenLocalBinder();

    /**
     * Holds the application context set in onCreate, not the service itself.
     */
    private Context context = null;

    /**
     * 周期执行刷新任务的定时器
     */
    private Timer mTimer = new Timer();
    /**
     * Runs on mTimer and also listens to the default preferences, so it is registered in onCreate
     * and unregistered in onDestroy alongside this service's own listener.
     */
    private RefreshTimerTask mRefreshTask = null;

    /**
     * 音量管理器
     */
    private AudioManager mAudioManager = null;
    /**
     * WiFi管理器
     */
    private WifiManager mWifiManager = null;
    /**
     * 网络管理器
     */
    private ConnectivityManager mConnectivityManager = null;

    /**
     * KeyguardLock，注册锁屏接收器时禁用系统锁屏，注销时恢复
     */
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    /**
     * Value of the "reason" extra of ACTION_CLOSE_SYSTEM_DIALOGS when the home key closed the
     * dialogs.
     */
    private String SYSTEM_HOME_KEY = "homekey";
    /**
     * Extra key read from ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    private String SYSTEM_REASON = "reason";
    /**
     * Value of the "reason" extra when the recent apps key closed the dialogs.
     */
    private String SYSTEM_RECENT_APPS = "recentapps";

    /**
     * DownloadManager下载完成的广播接收器
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                LogUtil.d(TAG, "ACTION_DOWNLOAD_COMPLETE");
                // A result of -1 means the broadcast carried no download id, so nothing is
                // queried.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != -1) {
                    DownloadManager downLoadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Filtering by the id returns at most the single row for this download.
                    Cursor cursor = downLoadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                    // 检查是否有查询到下载的结果  
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Reads the local URI of the finished file only for logging; nothing else
                        // uses it.
                        String saveUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        LogUtil.d(TAG, "" + saveUri);
                    }
                    // The cursor is closed even when it came back empty, not only after a row was
                    // read.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };

    /**
     * 屏幕开关状态监听器
     * 屏幕关闭时，显示锁屏界面
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_OFF");
                // The big floating window is removed first so it does not remain above the lock
                // screen activity.
                if (FloatWindowManager.isWindowShowing()) {
                    FloatWindowManager.removeBigWindow(ScreenService.this.getApplicationContext());
                }
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, which has no task of its own; key_flag 1 tells MainActivity that it was
                // opened by a screen-off event.
                startActivity(new Intent(ScreenService.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("key_flag", 1));
                // With the maximum priority set in registerScreenReceiver, this receiver comes
                // first in an ordered delivery, and aborting stops the broadcast from reaching
                // receivers behind it.
                abortBroadcast();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_ON");
                abortBroadcast();
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // May be null when the sender gave no reason, which the null check below covers.
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null && !reason.equals(SYSTEM_HOME_KEY) && reason.equals(SYSTEM_RECENT_APPS)) {
                }
            }
        }
    };

    /**
     * 监听外部存储状态
     */
    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three removal events stops playback and drops the song cursor, because
            // the files it points to may no longer be readable.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                LogUtil.i(TAG, "");
                mMusicPlayController.processStopRequest();
                mMusicPlayController.swapCursor(null);
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                LogUtil.i(TAG, "");
                // A newly mounted volume makes the controller re-initialise its song list.
                mMusicPlayController.init();
            }
        }
    };

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        context = ScreenService.this.getApplicationContext();
        // Runs before registerScreenReceiver below, which reads the lock screen switch through
        // StorageUtil.
        StorageUtil.initDB(ScreenService.this);
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The lock is only created here; disableKeyguard is called later, and only when the screen
        // receiver is registered.
        mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
        mMusicPlayController = new MusicPlayController(this);
        mFlashLight = new FlashLight(this);
        // Must come after the music controller is built, since the storage receiver calls into it.
        startWatchingExternalStorage();
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registers only if the lock screen switch is on, which defaults to true.
        registerScreenReceiver();
        // Keeps the screen receiver in step with later changes to the lock screen switch; see
        // onSharedPreferenceChanged.
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(this);
        mRefreshTask = new RefreshTimerTask(this);
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(mRefreshTask);
        // Zero delay and a 500 ms period, so the refresh task runs at once and then twice a second
        // until onDestroy cancels the timer.
        mTimer.scheduleAtFixedRate(mRefreshTask, 0, 500);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // START_STICKY restarts can redeliver a null intent, and an intent may carry no
            // action; both fall through to the return.
            if (intent != null && intent.getAction() != null) {
                LogUtil.i(TAG, "onStartCommand" + intent.getAction());
                LogUtil.i(TAG, "onStartCommand : " + intent.getAction());
                if (intent.getAction().equals(ACTION_FLASHLIGHT_TOGGLE)) {
                    mFlashLight.toggle();
                } else if (intent.getAction().equals(ACTION_FLASHLIGHT_STATE_QUERY)) {
                    // Replies by broadcast so that whoever sent the query can update its toggle
                    // icon.
                    if (mFlashLight.isWorking()) {
                        sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_ON));
                    } else {
                        sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_OFF));
                    }
                } else if (intent.getAction().equals(ACTION_CLOCK_SETTING)) {
                    try {
                        startActivity(new Intent(AlarmClock.ACTION_SET_ALARM).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(ACTION_CACULATOR)) {
                    // First tries the fixed stock calculator class; if it is absent, startActivity
                    // throws and the catch falls back to the package saved in preferences, and if
                    // that also fails a toast says there is no calculator.
                    try {// 先尝试转老计算器
                        Log.e("tag", "screenservice caculator");
                        startActivity(new Intent().setClassName("com.android.calculator2", "com.android.calculator2.Calculator").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {// 再尝试转用户选定的计算器包
                            // Null when the user never chose a calculator package.
                            String systemCaculator = mDefaultPreferences.getString("pref_key_system_caculator", null);
                            LogUtil.i(TAG, "System Caculator package name:" + systemCaculator);
                            startActivity(getPackageManager().getLaunchIntentForPackage(systemCaculator).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e1) {// 都失败则提示没有计算器
                            e1.printStackTrace();
                            ToastUtil.showToastForShortDuration(R.string.there_is_no_caculator);
                        }
                    }
                } else if (intent.getAction().equals(ACTION_CAMERA)) {
                    startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (intent.getAction().equals(ACTION_AIRPLANE_MODE_TOGGLE)) {
                    Log.e("tag", "飞行模式的service类触发了吗");
                    // The setting holds "0" when airplane mode is off, so "0" switches it on with
                    // 1 and any other value switches it off with 0.
                    String result = Settings.Global.getString(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
                    if (result.equals("0")) {
                        Log.e("tag", "飞行模式的service类未启动状态");
                        Settings.Global.putInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
                    } else {
                        Log.e("tag", "飞行模式的service类启动状态");
                        Settings.Global.putInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                    }
                    //通知其他程序，飞行模式改变了
                    sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
                } else if (intent.getAction().equals(ACTION_GPS_TOGGLE)) {
                    Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (intent.getAction().equals(ACTION_WIFI_TOGGLE)) {
                    // Only the two stable states are toggled; while Wi-Fi is ENABLING, DISABLING
                    // or UNKNOWN, the command does nothing.
                    if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        mWifiManager.setWifiEnabled(true);
                    } else if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        mWifiManager.setWifiEnabled(false);
                    }
                } else if (intent.getAction().equals(ACTION_NETWORK_TOGGLE)) {
                    // Starts from the active connection state; the reflective read below replaces
                    // it, and if reflection throws first, this value decides whether the settings
                    // screen opens.
                    boolean gprs = false;
                    try {
                        NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
                        if (activeNetInfo != null && activeNetInfo.isConnected()) {
                            gprs = true;
                        }
                        Class connectivityManagerClass = mConnectivityManager.getClass();
                        Class[] parameterTypes = new Class[1];
                        // setMobileDataEnabled is looked up with a single primitive boolean
                        // parameter.
                        parameterTypes[0] = Boolean.TYPE;
                        Method getMobileDataEnableMethod = connectivityManagerClass.getMethod("getMobileDataEnabled");
                        // Example: with mobile data on, gprs becomes true, the setter receives
                        // false, and the local broadcast reports false.
                        gprs = (Boolean) getMobileDataEnableMethod.invoke(mConnectivityManager);
                        Method setMobileDataEnabledMethod = connectivityManagerClass.getMethod("setMobileDataEnabled", parameterTypes);
                        setMobileDataEnabledMethod.invoke(mConnectivityManager, new Object[]{!gprs});
                        // Tells components inside this app the new mobile data state, which is the
                        // inverse of the value just read.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.first.screen.ACTION_MOBILE_NETWORK_STATE_CHANGE").putExtra("extra_key_mobile_network_enable", !gprs));
                        LogUtil.d(TAG, "setMobileDataEnabled" + !gprs);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "reflect to MobileDataEnabled failed");
                        e.printStackTrace();
                        // Example: no active connection and the reflective read throws, so gprs
                        // stays false and the data roaming settings screen opens.
                        if (!gprs) {// 反射失败时，如果移动数据原先未开启，才打开网络设置界面
                            try {
                                startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                } else if (intent.getAction().equals(ACTION_BLUETOOTH_TOGGLE)) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A null default adapter means the device has no Bluetooth, so the user gets a
                    // toast instead.
                    if (bluetoothAdapter == null) {
                        ToastUtil.showToastForShortDuration(R.string.there_is_no_bluetooth);
                    } else if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    } else {
                        bluetoothAdapter.enable();
                    }
                } else if (intent.getAction().equals(ACTION_NODISTURB_TOGGLE)) {
                    // Silent and vibrate both go to normal, and normal goes to vibrate, so
                    // repeated taps alternate between normal and vibrate and never set silent.
                    switch (mAudioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                        case AudioManager.RINGER_MODE_VIBRATE:
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals(ACTION_ROTATION_TOGGLE)) {
                    // "0" means auto-rotation is off, so "0" becomes "1" and any other value
                    // becomes "0".
                    String result = Settings.System.getString(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                    if (result.equals("0")) {
                        Settings.System.putString(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, "1");
                    } else {
                        Settings.System.putString(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, "0");
                    }
                } else if (intent.getAction().equals(ACTION_PLAY)) {
                    mMusicPlayController.processPlayRequest();
                } else if (intent.getAction().equals(ACTION_PAUSE)) {
                    mMusicPlayController.processPauseRequest();
                } else if (intent.getAction().equals(ACTION_STOP)) {
                    mMusicPlayController.processStopRequest();
                } else if (intent.getAction().equals(ACTION_PREVIOUS)) {
                    mMusicPlayController.processPreviousRequest();
                } else if (intent.getAction().equals(ACTION_NEXT)) {
                    mMusicPlayController.processNextRequest();
                } else if (intent.getAction().equals(ACTION_REGISTER_SCREEN_RECEIVER)) {
                    registerScreenReceiver();
                } else if (intent.getAction().equals(ACTION_UNREGISTER_SCREEN_RECEIVER)) {
                    unregisterScreenReceiver();
                } else if (intent.getAction().equals(ACTION_DOWNLOAD_SCREEN_WALLPAPER)) {
                    // Handlers are looked up by activity class name; the null check covers a
                    // reference whose target is gone.
                    Handler mainHandler = MyApplication.mHandlers.get(MainActivity.class.getName()).get();
                    if (mainHandler != null) {
                        mainHandler.sendMessage(mainHandler.obtainMessage(
                                MainActivity.MSG_DOWNLOAD_WALLPAPER, -1, -1, 0));
                    }
                } else if (intent.getAction().equals(ACTION_STAY_FOREGROUND_FOR_DRAGBALL)) {
                    // Hides the drag ball before going foreground; the notification built in
                    // setUpAsForeground leads back to ACTION_SHOW_DRAGBALL.
                    mRefreshTask.hideSmallWindow(true);
                    setUpAsForeground();
                } else if (intent.getAction().equals(ACTION_SHOW_DRAGBALL)) {
                    LogUtil.d(TAG, "ACTION_SHOW_DRAGBALL");
                    mRefreshTask.hideSmallWindow(false);
                    // Passing true also removes the notification that setUpAsForeground posted.
                    stopForeground(true);
                } else if (intent.getAction().equals(ACTION_DIAL)) {
                    startActivity(new Intent(Intent.ACTION_DIAL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the system to recreate the service after it is killed, which is why a null intent
        // is possible above.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Cancelling stops any further runs of the refresh task; purge then removes the cancelled
        // tasks from the timer's queue.
        mTimer.cancel();
        mTimer.purge();
        mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(mRefreshTask);
        mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // These two receivers were registered unconditionally in onCreate, so they are always
        // unregistered here; the screen receiver goes through the flag-guarded helper instead.
        unregisterReceiver(mExternalStorageReceiver);
        unregisterReceiver(mDownloadReceiver);
        unregisterScreenReceiver();
        // The controller is released before its reference is cleared, so it can free its player
        // first.
        mMusicPlayController.release();
        mMusicPlayController = null;
        mFlashLight = null;
        mTimer = null;
        mWifiManager = null;
        mAudioManager = null;
        mConnectivityManager = null;
        mKeyguardLock = null;
        mRefreshTask = null;
        mExternalStorageReceiver = null;
        mDownloadReceiver = null;
        mScreenReceiver = null;
        super.onDestroy();
    }

    /**
     * Both methods read through mMusicPlayController, so they return meaningful results only
     * between onCreate and onDestroy, since onDestroy sets it to null.
     */
    public class ScreenLocalBinder extends Binder {
        public int getPlaybackState() {
            return mMusicPlayController.getPlaybackState();
        }

        public Bundle getPlayingSongInfo() {
            return mMusicPlayController.getPlayingSongInfo();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the lock screen switch is handled; its default of true matches the one used in
        // registerScreenReceiver.
        if (key.equals("key_lockscreen_enable")) {
            if (sharedPreferences.getBoolean("key_lockscreen_enable", true)) {
                registerScreenReceiver();
            } else {
                unregisterScreenReceiver();
            }
        }
    }

    /**
     * 提高Service为前台service
     */
    private void setUpAsForeground() {
        // The notification's tap target is this service itself, carrying ACTION_SHOW_DRAGBALL, so
        // a tap shows the drag ball and leaves the foreground.
        Intent intent = new Intent(getApplicationContext(), ScreenService.class).setAction(ACTION_SHOW_DRAGBALL);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras on each call.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dragball_normal))
                .setSmallIcon(R.drawable.dragball_normal)
                .setOngoing(true)
                .setTicker(getString(R.string.float_button_is_here))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.float_button_is_here))
                .setContentText(getString(R.string.click_to_return_screen))
                .setContentIntent(pi)
                .build();
        // Foreground id 1 identifies the ongoing notification that stopForeground(true) later
        // removes.
        startForeground(1, notification);
    }

    /**
	 * 注册锁屏广播接收者（仅在锁屏开关开启且尚未注册时）
	 */
    private void registerScreenReceiver() {
        // Reads the switch through StorageUtil with a default of true, so a missing value still
        // enables the lock screen.
        if (StorageUtil.getDB("key_lockscreen_enable", true)) {
            // The flag stops repeated calls from onCreate, ACTION_REGISTER_SCREEN_RECEIVER and
            // preference changes from registering twice, and keeps disableKeyguard and
            // reenableKeyguard paired one to one.
            if (!mIsScreenReceiverRegistered) {
                LogUtil.d(TAG, "registerScreenReceiver");
                mIsScreenReceiverRegistered = true;
                final IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // Maximum priority puts this receiver ahead of other receivers in an ordered
                // delivery, which abortBroadcast relies on.
                filter.setPriority(Integer.MAX_VALUE);
                registerReceiver(mScreenReceiver, filter);
                // The system keyguard stays disabled for as long as this receiver is registered.
                mKeyguardLock.disableKeyguard();
            }
        }
    }

    /**
     * 注销锁屏广播接收者
     */
    private void unregisterScreenReceiver() {
        // Safe to call when nothing is registered, as onDestroy and the switch being turned off
        // both do.
        if (mIsScreenReceiverRegistered) {
            LogUtil.d(TAG, "unregisterScreenReceiver");
            mIsScreenReceiverRegistered = false;
            unregisterReceiver(mScreenReceiver);
            // Restores the system keyguard that registerScreenReceiver disabled.
            mKeyguardLock.reenableKeyguard();
        }
    }

    /**
     * 监听外部存储状态
     */
    private void startWatchingExternalStorage() {
        IntentFilter externalStorageReceiverFilter = new IntentFilter();
        externalStorageReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        externalStorageReceiverFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        externalStorageReceiverFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        externalStorageReceiverFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Maximum priority so storage events reach the music controller before receivers with
        // lower priority.
        externalStorageReceiverFilter.setPriority(Integer.MAX_VALUE);
        // Media intents carry a file: data URI, and a filter without a data scheme would not match
        // them.
        externalStorageReceiverFilter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, externalStorageReceiverFilter);
    }

    /**
     * 创建显示设置界面的对话框
     */
    private AlertDialog showSystemDialog() {
        // The dialog is only created and returned; the caller must show it.
        View view = View.inflate(getApplicationContext(), R.xml.preference, null);
		/* 创建窗口对象 */
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setView(view);
        builder.setTitle("");
		/* 创建对话框 */
        return builder.create();
    }
}
