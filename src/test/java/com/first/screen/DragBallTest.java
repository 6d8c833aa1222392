/*
 * Drives the floating ball end to end against a running ScreenService under Robolectric. The ball
 * appears from the service's timed refresh, tapping it opens the shortcut grid, a grid button's
 * intent is fed back into the service, and turning the screen off removes the grid and starts the
 * lock screen. A second test hides the ball into a foreground notification, brings it back through
 * the notification's content intent, then turns the ball off by preference. Window counts are
 * polled because the refresh runs on a timer thread and only posts to the main looper.
 */
package com.first.screen;

import static com.first.screen.service.ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nicescreen.screenlock.blackcatHD.R;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class DragBallTest extends ServiceTestBase {

    /** 等待服务的定时刷新，直到显示count个悬浮窗 */
    private List<View> waitForWindows(int count) throws InterruptedException {
        ShadowWindowManagerImpl windowManager = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        // Polls up to 80 times 50 ms, about four seconds, idling the main looper each time so
        // posted refreshes run; the assertion then reports the count last seen.
        for (int i = 0; i < 80 && windowManager.getViews().size() != count; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, windowManager.getViews().size());
        return windowManager.getViews();
    }

    private void resumeService() {
        // Hands the service start recorded by a grid button or notification back to the service,
        // since Robolectric only records startService calls.
        mController.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        idle();
    }

    @Test
    public void ballOpensPanelWhoseShortcutRuns() throws Exception {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that the WiFi button's effect shows as enabled afterwards.
        wifi.setWifiEnabled(false);
        View ball = waitForWindows(1).get(0);
        assertTrue(ball instanceof ImageView);
        ball.performClick();
        // Still one window: the grid has taken the ball's place.
        ViewGroup panel = (ViewGroup) waitForWindows(1).get(0);
        for (int i = 0; i < panel.getChildCount(); i++) {
            Button button = (Button) panel.getChildAt(i);
            if (button.getText().toString().equals("WiFi")) {
                button.performClick();
            }
        }
        resumeService();
        assertTrue(wifi.isWifiEnabled());
        // After the click the grid is gone, and the single window is the ball shown again by a
        // later refresh.
        assertFalse(waitForWindows(1).contains(panel));

        // 面板显示时关屏：移除面板并显示锁屏
        waitForWindows(1).get(0).performClick();
        View shownPanel = waitForWindows(1).get(0);
        assertTrue(shownPanel instanceof ViewGroup);
        // The screen-off broadcast must both remove the open grid and start the lock screen.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(Shadow.<ShadowWindowManagerImpl>extract(mApp.getSystemService(Context.WINDOW_SERVICE)).getViews().contains(shownPanel));
        // The lock screen is the activity started with key_flag 1.
        assertEquals(1, shadowOf(mApp).getNextStartedActivity().getIntExtra("key_flag", 0));
    }

    @Test
    public void hiddenBallComesBackFromNotification() throws Exception {
        waitForWindows(1);
        // Hiding the ball puts the service in the foreground with a notification titled
        // float_button_is_here.
        send(ACTION_STAY_FOREGROUND_FOR_DRAGBALL);
        waitForWindows(0);
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals(mApp.getString(R.string.float_button_is_here), notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent records a service start, which resumeService delivers.
        notification.contentIntent.send();
        resumeService();
        waitForWindows(1);
        // Bringing the ball back also takes the service out of the foreground.
        assertTrue(shadowOf(mService).isForegroundStopped());

        // commit writes at once and notifies listeners, so the task's enabled flag drops and a
        // later refresh removes the ball.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_dragball_enable", false).commit();
        waitForWindows(0);
    }
}
