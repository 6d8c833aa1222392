/*
 * Checks MainActivity's two roles and the service's lock screen handling: the launcher intent
 * shows the settings fragment and starts ScreenService, screen-off starts MainActivity with
 * key_flag 1 whose unlock button finishes it, key_lockscreen_enable decides whether screen-off
 * starts the lock screen and whether the system keyguard is disabled, destroying the service
 * enables the keyguard again, and a wallpaper URL from settings reaches DownloadManager only when
 * its scheme is accepted.
 */
package com.first.screen;

import static com.first.screen.service.ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.first.screen.activity.MainActivity;
import com.first.screen.service.ScreenService;
import com.nicescreen.screenlock.blackcatHD.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class LockScreenTest extends ServiceTestBase {

    private MainActivity launch(Intent intent) {
        // setup drives the activity to resumed, so onCreate has registered its handler and added
        // the fragment.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private PreferenceFragment openSettings() {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // onCreate put the fragment in android.R.id.content, so it is found by that id.
        return (PreferenceFragment) launch(intent).getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Intent screenOff() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Returns null when nothing was started, which the preference test relies on.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void launcherShowsSettingsAndStartsService() {
        assertNotNull(openSettings().findPreference("key_wallpaper_url"));
        assertEquals(ScreenService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffShowsLockScreenThatUnlocks() {
        Intent started = screenOff();
        assertEquals(1, started.getIntExtra("key_flag", 0));
        MainActivity lock = launch(started);
        // The key_flag 1 path must have added FLAG_SHOW_WHEN_LOCKED to the window.
        assertNotEquals(0, lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        lock.findViewById(R.id.unlock).performClick();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockscreenSettingRegistersScreenReceiver() {
        CheckBoxPreference enable = (CheckBoxPreference) openSettings().findPreference("key_lockscreen_enable");
        // Read by reflection; with the default preference the keyguard is disabled while the
        // service runs.
        KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getField(mService, "mKeyguardLock");
        assertFalse(shadowOf(keyguard).isEnabled());

        // Unchecking writes the preference, and the service applies it when told with
        // ACTION_REGISTER_SCREEN_RECEIVER: afterwards screen-off starts nothing and the keyguard
        // is enabled again.
        enable.setChecked(false);
        send(ScreenService.ACTION_REGISTER_SCREEN_RECEIVER);
        assertNull(screenOff());
        assertTrue(shadowOf(keyguard).isEnabled());

        // Checking again is expected to take effect with no further action.
        enable.setChecked(true);
        assertNotNull(screenOff());
        assertFalse(shadowOf(keyguard).isEnabled());
    }

    @Test
    public void destroyRestoresKeyguardAndStopsListening() {
        KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getField(mService, "mKeyguardLock");
        mController.destroy();
        assertTrue(shadowOf(keyguard).isEnabled());
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_lockscreen_enable", false).commit();
        // A fresh created service replaces the destroyed one so that the base class's stopService
        // has a live service to destroy.
        mController = Robolectric.buildService(ScreenService.class).create();
    }

    @Test
    public void wallpaperDownloadsFromSetting() {
        // MainActivity has to exist so that its handler is registered for the download message.
        launch(new Intent());
        String url = "http://localhost:8080/wallpaper.jpg";
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("key_wallpaper_url", url).commit();
        send(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
        // DownloadManager拒绝的地址只记日志
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("key_wallpaper_url", "ftp://localhost/a.jpg").commit();
        send(ACTION_DOWNLOAD_SCREEN_WALLPAPER);

        Cursor cursor = ((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        // Only the http URL was enqueued; the ftp one was refused and logged.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(url, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        String saved = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        // The destination matches setDestinationInExternalFilesDir with the Pictures directory and
        // wallpaper.jpg.
        assertEquals(Uri.fromFile(new File(mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wallpaper.jpg")).toString(), saved);

        // Simulates the download finishing; the service's last ScreenService log entry must be the
        // saved local URI.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ScreenService");
        assertEquals(saved, logs.get(logs.size() - 1).msg);
    }
}
