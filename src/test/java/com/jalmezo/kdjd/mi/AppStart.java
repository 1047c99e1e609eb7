/*
 * Finds the launcher through the package manager rather than naming a class, so it follows
 * whichever activity the manifest declares as the launcher.
 */
package com.jalmezo.kdjd.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.priverix.pmp.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The app's start under Robolectric, run only by the README's start command: it boots the
 * manifest's Application, opens the launcher activity, runs the main looper past the splash and
 * prints the app's log and the screen reached. It asserts nothing and is left out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next statement then fails with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // before the looper is advanced.
        Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // Moving the paused main looper's clock two seconds ahead fires the delayed posts queued
        // during setup; anything scheduled later than that stays unrun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The checks go in order of precedence: a started activity beats a showing dialog, which
        // beats the consent page's WebView. With none of them, the launcher is taken to be still
        // on the splash.
        String screen = next != null ? next.getComponent().getClassName()
                : dialog != null && dialog.isShowing() ? "offline dialog"
                : launcher.findViewById(R.id.webView01) != null ? "consent page (activity_private)"
                : "splash";
        System.out.println("Screen reached: " + screen);
    }
}
