/*
 * Tests the bridge activity that the game calls into: sign-in, order payment, config and device
 * getters, asset reading, the push service start and the exit dialog. Tests set SDK results on
 * MiCommplatform's shared instance before each call. They detect messages to the game through
 * UnityPlayer's log lines. Each test gets a freshly set-up MainActivity and an emptied log, so
 * only messages sent during the test itself count.
 */
package com.priverix.pmp.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** The game's calls on the bridge activity, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A recharge order as JSON with a %s slot for extraData, filled with String.format. A JSON
     * value placed there must therefore arrive with its inner quotes already escaped. The price
     * "600" is expected to become the SDK amount 600.
     */
    private static final String ORDER = "{\"orderId\":\"o-1\",\"goodId\":\"g\",\"serverId\":\"s\",\"userId\":\"u\","
            + "\"roleId\":\"r-9\",\"roleLv\":\"30\",\"roleName\":\"Hero\",\"gameVer\":\"1.0\",\"price\":\"600\","
            + "\"extraData\":\"%s\",\"balance\":\"5\",\"vipLv\":\"2\",\"guildName\":\"Guild\",\"serverName\":\"S1\"}";

    private MainActivity game;

    @Before
    public void openGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing after setup drops the log lines from the activity's own start, so unityGot sees
        // only what the test's calls caused.
        ShadowLog.clear();
    }

    /**
     * Matches UnityPlayer's logged form gameObject.method(param) with KKAndroidSdkMgr as the
     * object and Successful as the parameter. A notify that carries any other parameter does not
     * count.
     */
    private boolean unityGot(String method) {
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .anyMatch(item -> item.msg.equals("KKAndroidSdkMgr." + method + "(Successful)"));
    }

    @Test
    public void initLocksLandscapeAndStartsPushServiceOnce() {
        // Init must force landscape on both the activity and the SDK, and start PushService.
        game.Init("1.0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(ScreenOrientation.horizontal, MiCommplatform.getInstance().getScreenOrientation());
        Intent started = shadowOf(game).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());

        // Once the activity manager reports PushService as running, a second Init must not start
        // it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(game, PushService.class);
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        game.Init("1.0");
        assertNull(shadowOf(game).getNextStartedService());
    }

    @Test
    public void loginTellsTheGameOnlyOnSuccess() {
        // A non-zero login code makes miLogin hand back no account; the uid must then stay empty
        // and nothing may be sent to the game.
        MiCommplatform.getInstance().setLoginResult(-102, null);
        game.Login("", "");
        assertEquals("", game.GetUid());
        assertFalse(unityGot("LoginNotify"));

        // On success every id getter gives the account's uid as a decimal string, while
        // GetUserName gives the session id.
        MiCommplatform.getInstance().setLoginResult(0, new MiAccountInfo(20261216L, "session-1"));
        game.Login("", "");
        assertEquals("20261216", game.GetUid());
        assertEquals("20261216", game.GetSdkUid());
        assertEquals("20261216", game.GetToken());
        assertEquals("session-1", game.GetUserName());
        assertTrue(unityGot("LoginNotify"));
    }

    @Test
    public void configGettersGiveTheChannelsValues() {
        assertEquals("pmp007", game.GetChannelId());
        // Each key is checked as a whole line, with newlines on both sides, so a key or value that
        // only contains the expected text does not match.
        assertTrue(game.GetPlatformData().contains("\nid=pmp007\n"));
        assertTrue(game.GetPlatformData().contains("\nnotExistLogoutChannel=pmp007\n"));
        assertEquals("YOUR_MI_APP_KEY", game.GetGameKey());
        assertEquals("", game.GetThirdPartyUid());
        assertEquals(0, game.GetSplashType());
        assertEquals("loading_bg", game.GetLoadingFileName());
        assertEquals("login_bg_jkzg", game.GetGetCoverFileName());
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        // GetImei must give the ANDROID_ID stored in secure settings.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", game.GetImei());
        // Only the shape is checked: six upper-case hex pairs joined by colons, since the value
        // itself depends on the environment.
        assertTrue(game.GetMacAddress().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(Build.VERSION.RELEASE, game.GetOsVersion());
        assertFalse(game.SdkIsLikeIphoneX());
        // SdkIsLikeIphoneX must turn true once the package manager reports the feature set here.
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(game.SdkIsLikeIphoneX());
    }

    @Test
    public void innerAssetFileIsReadWholeOrNull() throws Exception {
        // With a file over 2048 bytes, a read that returns only its first part fails the array
        // comparison. A missing asset must give null rather than throw.
        byte[] expected = Files.readAllBytes(Paths.get("src/test/assets/chunks.txt"));
        assertTrue(expected.length > 2048);
        assertArrayEquals(expected, game.GetInnerAssetFile("chunks.txt"));
        assertNull(game.GetInnerAssetFile("missing.txt"));
    }

    @Test
    public void rechargePaysThroughTheSdkOrOpensTheUrl() {
        // With a non-zero pay result, the order still reaches miUniPay with its fields mapped:
        // orderId to cpOrderId, price to amount, and role and server fields into the extra-info
        // Bundle. No ChargingNotify is sent.
        MiCommplatform.getInstance().setPayResult(-18004);
        game.AsyncRecharge(String.format(ORDER, ""));
        MiBuyInfo order = MiCommplatform.getInstance().getLastBuyInfo();
        assertEquals("o-1", order.getCpOrderId());
        assertEquals(600, order.getAmount());
        assertEquals("r-9", order.getExtraInfo().getString("roleId"));
        assertEquals("S1", order.getExtraInfo().getString("serverName"));
        assertFalse(unityGot("ChargingNotify"));

        // A pay result of 0 means paid, and only then is the game told.
        MiCommplatform.getInstance().setPayResult(0);
        game.AsyncRecharge(String.format(ORDER, ""));
        assertTrue(unityGot("ChargingNotify"));

        // With currIsAppstore set to "false", a url inside extraData is opened in a viewer.
        // extraData without a url opens nothing.
        game.currIsAppstore = "false";
        game.AsyncRecharge(String.format(ORDER, "{\\\"url\\\":\\\"https://pay.example/o-1\\\"}"));
        Intent viewer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://pay.example/o-1", viewer.getDataString());
        game.AsyncRecharge(String.format(ORDER, "{}"));
        assertNull(shadowOf(game).getNextStartedActivity());

        game.currIsAppstore = "store";
        // The log is cleared so that the ChargingNotify from the paid order above cannot satisfy
        // the assertion. In "store" mode, neither a viewer nor a notify may follow.
        ShadowLog.clear();
        game.AsyncRecharge(String.format(ORDER, "{\\\"url\\\":\\\"https://pay.example/o-1\\\"}"));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(unityGot("ChargingNotify"));
    }

    @Test
    public void malformedOrderIsNotPaid() {
        // The well-formed order sets the last buy info. The second order lacks the price field and
        // must not reach the SDK, so the last order stays o-1.
        game.AsyncRecharge(String.format(ORDER, ""));
        game.AsyncRecharge(String.format(ORDER, "").replace("o-1", "o-2").replace("\"price\":\"600\",", ""));
        assertEquals("o-1", MiCommplatform.getInstance().getLastBuyInfo().getCpOrderId());

        // The activity of the same name in the other package must also refuse an order that has
        // only an orderId.
        com.jalmezo.kdjd.mi.MainActivity other = Robolectric.buildActivity(com.jalmezo.kdjd.mi.MainActivity.class).setup().get();
        other.AsyncRecharge("{\"orderId\":\"o-3\"}");
        assertEquals("o-1", MiCommplatform.getInstance().getLastBuyInfo().getCpOrderId());
    }

    @Test
    public void openUrlStartsAViewer() {
        game.OpenUrl("https://news.example/notice");
        Intent viewer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://news.example/notice", viewer.getDataString());
    }

    @Test
    public void exitDialogCancelKeepsTheGame() {
        // ExitSDK shows the app's own confirm dialog. The negative button must only dismiss it,
        // once the looper runs, and leave the activity running.
        game.ExitSDK();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.exit_game), shadowOf(dialog).getTitle().toString());
        assertEquals(game.getString(R.string.exit_confirm), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
    }
}
