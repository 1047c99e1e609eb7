/*
 * Bridges a Unity game activity to the Xiaomi game-center SDK through public methods with
 * capitalized names. Login runs the SDK login on the UI thread. The result comes back to
 * finishLoginProcess, which stores the uid and session and sends "LoginNotify" to the Unity object
 * "KKAndroidSdkMgr". AsyncRecharge parses an order JSON into the curr* fields and hands them to
 * doSdkPay. doSdkPay either starts an SDK payment that reports "ChargingNotify" on success, or
 * opens a URL taken from the order's extra data. Back presses and ExitSDK both go through the SDK
 * exit flow. The uid-based getters return "" until a login has succeeded.
 */
package com.jalmezo.kdjd.mi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements OnLoginProcessListener   {
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    static Context mSelf;
    private MiAccountInfo accountInfo;
    public static MiAppInfo appInfo;
    private String session;
    private String login_bg = "login_bg_Saturn";//裁切图背景文件名
    private String loading_bg = "loading_bg_Saturn";//加载界面背景图文件名
    private int splashType = 0;//启动图类型
    private String channelId = "pmp007";//渠道号
    /**
     * Newline-separated key=value lines. channelId is concatenated in twice, so the text holds
     * "id=pmp007" and "notExistLogoutChannel=pmp007".
     */
    private String platformData = "name=xiaomi\nid="+ channelId + "\n3rdUserSystem=true\nnotExistLogoutChannel=" + channelId + "\nshowCustomServer=true\nsetAccessToken=false\nsubmitDataWhenLogout=false\nisDoubleModels=1\nshowPrivacy=1\ndomain=http://platform-host.example";

    /**
     * Filled only by a successful finishLoginProcess. GetUid, GetSdkUid and GetToken all return
     * this same value.
     */
    private String userId = "";    // 账号ID
    private String userName = "";  // 用户名
    String currUid;         // 账号ID
    String currRoleId;      // 角色ID
    String currServerId;    // 角色所在区服ID
    String currRoleName;    // 角色名
    String currRoleLv;     // 游戏角色等级
    String currGameVersion; // 游戏版本号
    String currPrice;       // 支付的充值金额
    String currDescription;  // 透传数据
    String currBalance;     // 游戏账户剩余额度数量
    String currVipLevel;     // 游戏角色VIP等级
    String currPartyName;   //帮派
    String currServerName;   //服务器名称
    String currGoodId;
    private String myAppId = "YOUR_MI_APP_ID";
    private String myAppKey = "YOUR_MI_APP_KEY";
    String currOrderId;
    /**
     * Passed to doSdkPay as isAppstore; with "true" the payment goes through miUniPay rather than
     * opening a URL.
     */
    String currIsAppstore = "true";
    /**
     * Set from the "url" key of the order's extra data in the non-appstore branch of doSdkPay.
     */
    private String strUrl = ""; //加载地址

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**判断服务是否开启
     */
    public static boolean isServiceWorked(Context context, String serviceName) {
        // Compares each running service's class name exactly against serviceName.
        // Integer.MAX_VALUE places no cap on how many entries are returned; on API 26 and later
        // the system reports only the caller's own services.
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName()
                    .equals(serviceName)) {
                return true;
            }
        }
        return false;
    }


    //初始化操作
    public void Init(String params) {
        Log.i("小米","初始化1");
        // params is not read; the only effect is locking the activity to landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Log.i("小米","初始化2");
    }

    //登录请求
    public void Login(final String userName, final String password) {
        // Runs on the UI thread because the SDK login shows its own UI. userName and password are
        // not passed on. The user's agreement is reported to the SDK before miLogin is called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("小米","调用登陆");
                MiCommplatform.getInstance().onUserAgreed(MainActivity.this);
                doSdkLogin();
            }
        });
    }

    public String GetUid() {
        return userId;
    }
    public String GetUserName() {
        return userName;
    }
    public String GetGameKey() {
        return myAppKey;
    }
    public String GetChannelId() {
        return channelId;
    }
    public String GetSdkUid() {
        return userId;

    }
    /**
     * Returns the uid rather than the stored session id.
     */
    public String GetToken() {
        return userId;
    }

    public void setLoginInfo(String openId, String token) {
    }

    static String mImei = "";
    /**
     * Logs mImei but always returns null.
     */
    public String GetImei() {
        Log.i("TAG", "动态获取权限Imei:" + mImei);
        return null;
    }
    public String GetMacAddress() {
    return null;
    }

    public String GetOsVersion() {
        return null;
    }

    public String GetThirdPartyUid() {
        return "";
    }

    /**
     * jsondata holds the order as a JSON object. Every listed key must be present, because getString
     * throws on a missing key. On a JSONException nothing is paid.
     */
    public void AsyncRecharge(String jsondata) {
        try {
            // A payload lacking, say, "vipLv" makes getString throw, so the fields set before that
            // key keep their new values while no payment starts.
            JSONObject jsonInfo = new JSONObject(jsondata);
            currOrderId = jsonInfo.getString("orderId");        // 商品的订单号
            currGoodId = jsonInfo.getString("goodId");         // 商品的id
            currServerId = jsonInfo.getString("serverId");      // 服务器id
            currUid = jsonInfo.getString("userId");            // 用户id
            currRoleId = jsonInfo.getString("roleId");          // 角色id
            currRoleLv = jsonInfo.getString("roleLv");         // 角色等级
            currRoleName = jsonInfo.getString("roleName");      // 角色名
            currGameVersion = jsonInfo.getString("gameVer");      // 游戏版本号
            currPrice = jsonInfo.getString("price");            // 商品的价格
            currDescription = jsonInfo.getString("extraData");  // 透传数据
            currBalance = jsonInfo.getString("balance");        // 游戏币余额
            currVipLevel = jsonInfo.getString("vipLv");        // vip等级
            currPartyName = jsonInfo.getString("guildName");    //帮派名称
            currServerName = jsonInfo.getString("serverName");  //服务器名称
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The curr* fields keep this order's values after the call returns.
        doSdkPay(currOrderId, currGoodId, currServerId, currUid, currRoleId, currRoleLv, currRoleName, currGameVersion, currPrice, currDescription, currBalance, currVipLevel,currPartyName,currServerName,currIsAppstore);
    }


    //android 是否为刘海屏
    public boolean SdkIsLikeIphoneX() {
        // Only checks the OPPO-specific system feature, so devices that do not declare it return
        // false even if they have a notch.
        String oppo_heteromorphism = "com.oppo.feature.screen.heteromorphism";//oppo 屏幕是刘海屏
        // 判断是否为OPPO刘海屏
        boolean isOPPOScreen = getPackageManager().hasSystemFeature(oppo_heteromorphism);
        Log.i("AppMain",isOPPOScreen+"");

        return isOPPOScreen;
    }
    //启动图类型
    public int GetSplashType()
    {
        return splashType;
    }
    //热更与大厅版本更新界面背景图
    public String GetLoadingFileName()
    {
        return loading_bg;
    }
    //获得裁切图文件名
    public String GetGetCoverFileName()
    {
        return login_bg;
    }
    //获取平台配置号，区服信息
    public String GetPlatformData()
    {
        return platformData;
    }


    //直接读取assets资源，以字节数组返回
    public byte[] GetInnerAssetFile(String filename) {

        try {
            InputStream ins = getApplication().getAssets().open(filename);
            if (ins != null) {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int len = 0;
                while ((len = ins.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                ins.close();
                outStream.close();

                return outStream.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 打开URL
    public void OpenUrl(String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        // startActivity throws ActivityNotFoundException when no installed app handles the URI;
        // nothing here catches it.
        startActivity(intent);
    }

    public void ExitSDK()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // Goes through onBackPressed so that exiting always uses the SDK exit dialog.
                onBackPressed();
            }
        });
    }
    /**
     * Looks only at the interface named wlan0. Each byte is formatted as two hex digits plus a
     * colon, and the trailing colon is removed, so six bytes give "0A:1B:2C:3D:4E:5F". It returns
     * null when wlan0 has no hardware address, and the fixed fallback string when no wlan0 is
     * found or an exception occurs.
     */
    private String getLocalMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return null;
                    }

                    StringBuilder buf = new StringBuilder();
                    for (int idx = 0; idx < mac.length; idx++) {
                        buf.append(String.format("%02X:", mac[idx]));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    Log.v("TAG", "Mac:" + buf.toString());

                    return buf.toString();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TAG", "Mac获取异常:" + e.getMessage());
        }
        return "02:00:00:00:00:00";
    }

    private void doSdkLogin()
    {
        //调用小米sdk登陆界面
        Log.i("小米", "do login");
        // This activity is passed as the listener, so the login result arrives in
        // finishLoginProcess.
        MiCommplatform.getInstance().miLogin(MainActivity.this, MainActivity.this);
    }
    private void doSdkPay(String orderId, String goodId, String serverId, String userId, String roleId, String roleLv, String roleName, String gameVersion, String price, String extraData, String balance, String vipLv,String guildName,String serverName,String isAppstore)
    {

        // Branches on the exact strings "true" and "false"; any other value is only logged.
        if (isAppstore.equals("true")) {
            Log.i("支付", "支付类型：" + isAppstore);

            final MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setCpOrderId(orderId);
            // The CP order id is used both as the order id and as the CP user info.
            miBuyInfo.setCpUserInfo(orderId);
            // price must be an integer string: "6" gives amount 6, while "6.00" makes parseInt
            // throw NumberFormatException, which this method does not catch.
            miBuyInfo.setAmount(Integer.parseInt(price));
            Log.i("小米" + "balance=", balance);
            MiCommplatform.getInstance().miUniPay(MainActivity.this, miBuyInfo, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int statusCode) {
                    // Only status 0 notifies Unity; any other status sends no message at all.
                    if (statusCode == 0) { //支付成功
                        UnitySendMessage("ChargingNotify", "Successful");
                    }
                }
            });
        }else if(isAppstore.equals("false")){
            Log.i("支付", "支付类型：" + isAppstore+"; url:"+extraData);
            try {
                // extraData must be JSON with a "url" key. Any exception, including a failed
                // activity start, is printed and nothing is opened.
                JSONObject objExt = new JSONObject(extraData);
                strUrl =  objExt.getString("url");

                Intent n = new Intent();
                n.setAction(Intent.ACTION_VIEW);
                n.setData(Uri.parse(strUrl));
                startActivity(n);
            }catch (java.lang.Exception e){
                e.printStackTrace();
            }
        }else{
            Log.i("支付", "支付类型错误，查看游戏传回类型："+isAppstore);
        }
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so Back never closes the activity directly. Only exit
        // code 10001 from the SDK kills the process; any other code leaves the app running.
        MiCommplatform.getInstance().miAppExit(MainActivity.this, new OnExitListner() {

            @Override
            public void onExit(int code) {
                if (code == 10001) {
                    // 结束应用进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }


    void UnitySendMessage(String message, String param)
    {
        // Delivers message and param to the Unity GameObject named "KKAndroidSdkMgr".
        UnityPlayer.UnitySendMessage("KKAndroidSdkMgr",message,param);
    }


    public void OnPurchaseSucc(String json){

    }

    public void CreateRole(String jsonStr){

    }
    public void EnterUserCenter(){

    }

    public void RegAccount(String userName,String password){

    }
    public void AccessToken(String json){

    }
    public void QuickLogin(){

    }

    public void Logout(){

    }
    public void SwitchAccount(){

    }
    public void ModifyPassword(String oldPwd){

    }

    public void RoleLevelUp(String jsonStr){

    }

    public void SendPlayerExtendData(String json){

    }

    public void BindAccount(String userName,String pwd){

    }

    public void EnterPlatformCenter(){
    }

    public void EnterBBS(String title){
    }

    public void SdkSubmitEvent(String jsonStr){

    }

    @Override
    public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
        // A non-zero code returns early, so Unity gets no notification and userId keeps its
        // previous value.
        if (code != 0) {
            return;
        }

        this.accountInfo = miAccountInfo;
        // The numeric uid is stored as text; for example, uid 12345 becomes "12345". userName and
        // session both receive the session id.
        userId = String.valueOf(miAccountInfo.getUid());
        userName = miAccountInfo.getSessionId();
        session = miAccountInfo.getSessionId();
        UnitySendMessage("LoginNotify", "Successful");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
