/*
 * Drives the launcher's start under Robolectric: a splash, then the privacy consent page, an
 * offline dialog, or a direct jump to the game when consent is already stored. Consent lives in
 * outLoginRecord.txt in the app's files directory. The tests write that file to set up state and
 * read it back to check what the launcher saved. Every test advances the main looper two seconds
 * to get past the splash before it inspects the screen.
 */
package com.jalmezo.kdjd.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.priverix.pmp.mi.MainActivity;
import com.priverix.pmp.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The consent record: the text "1" means agreed, as the agree test reads back. An absent or
     * empty file leaves the launcher to show the consent page.
     */
    private final File record = new File(app.getFilesDir(), "outLoginRecord.txt");

    private LauncherActivity startPastSplash() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return launcher;
    }

    private void store(String consent) throws Exception {
        try (FileWriter writer = new FileWriter(record)) {
            writer.write(consent);
        }
    }

    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captures the default connected network before any test clears it, so the offline test can
     * put it back and let the retry succeed.
     */
    private final NetworkInfo online = network.getActiveNetworkInfo();

    @Test
    public void freshStartShowsSplashThenConsentPage() throws Exception {
        // null stands for no file at all and the empty string for an empty record; both must lead
        // to the consent page.
        for (String stored : new String[] {null, ""}) {
            if (stored != null) {
                store(stored);
            }
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // Right after setup the splash is still up, so the consent page's WebView does not
            // exist yet.
            assertNull(launcher.findViewById(R.id.webView01));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            WebView page = launcher.findViewById(R.id.webView01);
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("privacy_mz.html"));
            assertNotNull(launcher.findViewById(R.id.without_login_query_miss_order));
            assertNotNull(launcher.findViewById(R.id.fill_real_name));
            assertNull(shadowOf(launcher).getNextStartedActivity());
        }

        // Pausing and stopping before the splash elapses must not bring up the consent page in the
        // background. It appears only once the activity is restarted, resumed and the looper
        // advanced again.
        ActivityController<LauncherActivity> left = Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(left.get().findViewById(R.id.webView01));
        left.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(left.get().findViewById(R.id.webView01));
    }

    @Test
    public void offlineDialogCannotBeCancelledAndRetriesTheCheck() {
        shadowOf(network).setActiveNetworkInfo(null);
        LauncherActivity launcher = startPastSplash();
        // With no active network, the launcher shows an AlertDialog instead of the consent page,
        // and the dialog must not be cancellable, so retry is the only way on.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.network_check), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // Clicking retry while still offline must put up a new dialog rather than keep the old
        // one, hence the assertNotSame.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(dialog, again);

        // Once the network is back, retry shows no further dialog and goes straight on to the
        // consent page.
        shadowOf(network).setActiveNetworkInfo(online);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(again, ShadowAlertDialog.getLatestDialog());
        assertNotNull(launcher.findViewById(R.id.webView01));
    }

    @Test
    public void refuseWritesNothingAndAgreeStoresConsentAndOpensGame() throws Exception {
        LauncherActivity launcher = startPastSplash();
        // fill_real_name acts as the refuse button: it must neither create the record nor start
        // another activity.
        launcher.findViewById(R.id.fill_real_name).performClick();
        assertFalse(record.exists());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // without_login_query_miss_order acts as the agree button: it writes "1" to the record,
        // starts MainActivity and finishes the launcher.
        launcher.findViewById(R.id.without_login_query_miss_order).performClick();
        assertEquals("1", new String(Files.readAllBytes(record.toPath())));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void storedConsentOpensGameAtOnce() throws Exception {
        store("1");
        LauncherActivity launcher = startPastSplash();
        // With consent stored, the consent page is never inflated: the game starts and the
        // launcher finishes after the splash.
        assertNull(launcher.findViewById(R.id.webView01));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
