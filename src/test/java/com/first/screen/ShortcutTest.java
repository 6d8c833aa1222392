/*
 * Sends each shortcut action to the running ScreenService and checks its effect on Robolectric's
 * shadows. Launch actions start the expected activity, toggle actions flip airplane mode,
 * rotation, Wi-Fi, Bluetooth and ringer mode, the calculator action falls back from a fixed
 * component to a package chosen in settings and then to a toast, and the flashlight action opens a
 * camera in torch mode and releases it on the second toggle.
 */
package com.first.screen;

import static com.first.screen.service.ScreenService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;

import com.first.screen.activity.MainActivity;
import com.first.screen.util.FlashLight;
import com.nicescreen.screenlock.blackcatHD.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.Supplier;

public class ShortcutTest extends ServiceTestBase {

    private Intent nextActivity() {
        // Pops the next recorded activity start, or null when none remains.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // Action of the latest broadcast sent through the application.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    /** 每次发送action后，state依次为expected中的值 */
    private void assertToggles(String action, Supplier<Object> state, Object... expected) {
        // Sends once per expected value, so two values check on then off: airplane mode starting
        // at 0 must read 1, then 0.
        for (Object value : expected) {
            send(action);
            assertEquals(action, value, state.get());
        }
    }

    @Test
    public void launchesOpenTheirScreens() {
        String[][] launches = {{ACTION_CLOCK_SETTING, AlarmClock.ACTION_SET_ALARM},
                {ACTION_CAMERA, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA}, {ACTION_DIAL, Intent.ACTION_DIAL},
                {ACTION_GPS_TOGGLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS}};
        for (String[] launch : launches) {
            send(launch[0]);
            // One send and one pop per entry, so each launch is checked against its own start.
            assertEquals(launch[1], nextActivity().getAction());
        }
        // 反射切换移动数据失败且没有网络时，打开数据设置界面
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(ACTION_NETWORK_TOGGLE);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void togglesFlipTheirSettings() {
        ContentResolver resolver = mApp.getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        assertToggles(ACTION_AIRPLANE_MODE_TOGGLE, () -> Settings.Global.getString(resolver, Settings.Global.AIRPLANE_MODE_ON), "1", "0");
        // The service announces the airplane mode change with a broadcast.
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, lastBroadcast());
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        assertToggles(ACTION_ROTATION_TOGGLE, () -> Settings.System.getString(resolver, Settings.System.ACCELEROMETER_ROTATION), "1", "0");

        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertToggles(ACTION_WIFI_TOGGLE, wifi::isWifiEnabled, true, false);

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = bluetooth.isEnabled();
        // Starts from whatever the shadow adapter reports and expects the opposite, then the
        // original.
        assertToggles(ACTION_BLUETOOTH_TOGGLE, bluetooth::isEnabled, !enabled, enabled);
        // With Bluetooth unsupported the service shows the there_is_no_bluetooth toast instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        send(ACTION_BLUETOOTH_TOGGLE);
        assertEquals(mApp.getString(R.string.there_is_no_bluetooth), ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // From silent the first toggle gives normal and the second gives vibrate.
        assertToggles(ACTION_NODISTURB_TOGGLE, audio::getRingerMode, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE);
    }

    @Test
    public void calculatorFallsBackToSettingThenToast() {
        send(ACTION_CACULATOR);
        // Without activity checks the fixed calculator component is started as is.
        assertEquals("com.android.calculator2.Calculator", nextActivity().getComponent().getClassName());

        // From here a start is recorded only if an activity resolves, so the fixed calculator is
        // refused and the package named in pref_key_system_caculator, this app, is launched and
        // resolves to MainActivity.
        shadowOf(mApp).checkActivities(true);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pref_key_system_caculator", mApp.getPackageName()).commit();
        send(ACTION_CACULATOR);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove("pref_key_system_caculator").commit();
        send(ACTION_CACULATOR);
        // With neither available nothing starts and a toast is shown.
        assertNull(nextActivity());
        assertEquals(mApp.getString(R.string.there_is_no_caculator), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flashlightTurnsTorchOnAndFreesCamera() {
        send(ACTION_FLASHLIGHT_TOGGLE);
        // The state query answers with FlashLight's on or off broadcast action.
        send(ACTION_FLASHLIGHT_STATE_QUERY);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_ON, lastBroadcast());
        // Reads the camera held by the service's FlashLight by reflection.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(mService, "mFlashLight"), "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        send(ACTION_FLASHLIGHT_TOGGLE);
        send(ACTION_FLASHLIGHT_STATE_QUERY);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, lastBroadcast());
        // The second toggle released the camera kept from the first.
        assertTrue(shadowOf(camera).isReleased());
    }
}
