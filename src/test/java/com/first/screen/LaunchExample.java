/*
 * Prints a walkthrough instead of asserting: it builds the launcher's activity and prints its
 * visible texts, starts the service that activity asked for, sends screen-off, then builds the
 * activity the service started and prints its texts. Class names are taken from the recorded
 * intents, so the steps follow whatever components the app declares.
 */
package com.first.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动示例（mvn -q test -Dtest=LaunchExample）：从桌面启动应用，关屏后打开锁屏，打印每一步和屏幕上的文字
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed; Button extends TextView, so button labels
        // appear too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("    [" + ((TextView) view).getText() + "]");
        }
        // Recurses into each child of a ViewGroup; for a plain view the instanceof check ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void launch(String step, Intent intent) throws Exception {
        System.out.println(step + " opens " + intent.getComponent().getClassName() + ", the screen shows:");
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, so the decor view
        // holds its content.
        printTexts(Robolectric.buildActivity(activity, intent).setup().get().getWindow().getDecorView());
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch("1. the launcher", app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("2. it starts " + start.getComponent().getClassName());
        Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start)
                .create().startCommand(0, 1);
        System.out.println("3. the screen turns off");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the receiver and anything it posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        launch("4. the service, with key_flag=" + lock.getIntExtra("key_flag", 0) + ",", lock);
    }
}
