// Stand-in for the Xiaomi game SDK's entry point. Sign-in, billing and the SDK's exit dialog are
// services that are not rebuilt: miLogin, miUniPay and miAppExit answer at once through their
// listener with the result that a test's own call to setLoginResult, setPayResult or
// setExitResult gives. Unset, login fails, pay answers unpaid and exit is not confirmed.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

public class MiCommplatform {
    public static final String TAG = "MiCommplatform";
    public static final int NOT_DONE = -1;
    private static MiCommplatform instance;

    private int loginCode = NOT_DONE;
    private MiAccountInfo account;
    private int payCode = NOT_DONE;
    private int exitCode = NOT_DONE;
    private ScreenOrientation orientation;
    private MiBuyInfo lastBuyInfo;

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public void setLoginResult(int code, MiAccountInfo account) {
        this.loginCode = code;
        this.account = account;
    }

    public void setPayResult(int code) {
        this.payCode = code;
    }

    public void setExitResult(int code) {
        this.exitCode = code;
    }

    public ScreenOrientation getScreenOrientation() {
        return orientation;
    }

    public MiBuyInfo getLastBuyInfo() {
        return lastBuyInfo;
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "user agreed");
    }

    public void onMainActivityCreate(Activity activity) {
        Log.i(TAG, "main activity created");
    }

    public void onMainActivityDestory() {
        Log.i(TAG, "main activity destroyed");
    }

    public void updateScreenOrientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        listener.finishLoginProcess(loginCode, loginCode == 0 ? account : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        listener.finishPayProcess(payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(exitCode);
    }
}
