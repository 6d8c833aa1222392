/*
 * Gives each test the application and a created ScreenService, and after each test destroys the
 * service and removes both overlay windows, because FloatWindowManager keeps them in static fields
 * that would otherwise carry into the next test. send delivers an intent action through
 * onStartCommand and then idles the main looper so posted work has run before assertions.
 */
package com.first.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.first.screen.service.ScreenService;
import com.first.screen.util.FloatWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * 测试基类：创建运行中的ScreenService，测试后销毁它并移除悬浮窗
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected Application mApp;
    protected ServiceController<ScreenService> mController;
    protected ScreenService mService;

    @Before
    public void startService() {
        mApp = RuntimeEnvironment.getApplication();
        // Only created, not started; actions arrive through send or startCommand.
        mController = Robolectric.buildService(ScreenService.class).create();
        mService = mController.get();
    }

    @After
    public void stopService() {
        mController.destroy();
        FloatWindowManager.removeBigWindow(mApp);
        FloatWindowManager.removeSmallWindow(mApp);
    }

    /** 把一个动作交给运行中的服务 */
    protected void send(String action) {
        mController.withIntent(new Intent(action)).startCommand(0, 1);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
