/*
 * When the application process starts, builds a MiAppInfo with the app id and key and keeps it in
 * a static field for other code to read.
 */
package com.jalmezo.kdjd.mi;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MiAppApplication  extends Application {
    public static MiAppInfo appInfo;
    private String session;
    private String myAppId;
    private String myAppKey;

    @Override
    public void onCreate() {
        super.onCreate();
        appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
    }
}
