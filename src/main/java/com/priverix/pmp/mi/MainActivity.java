/*
 * Bridges a Unity game to the MiCommplatform SDK. The game calls the public methods on this
 * activity, and results go back through UnitySendMessage. Login runs on the UI thread, and the SDK
 * answers through finishLoginProcess, which stores the uid and session that the Get* accessors
 * return. AsyncRecharge parses a JSON order into the curr* fields, then doSdkPay either starts an
 * SDK payment or opens a URL taken from extraData. onCreate and onDestroy forward to the SDK's
 * lifecycle hooks, and Init starts PushService only if it is not already running.
 */
package com.priverix.pmp.mi;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements OnLoginProcessListener
{

	/**
	 * These three values are returned unchanged by GetGetCoverFileName, GetLoadingFileName and
	 * GetSplashType; nothing in this class changes them.
	 */
	private String login_bg = "login_bg_jkzg";
	private String loading_bg = "loading_bg";
	private int splashType = 0;
	private String channelId = "pmp007";
	/**
	 * Newline-separated key=value pairs returned as is by GetPlatformData. channelId is
	 * concatenated in during field initialisation, which works because channelId is declared
	 * above; assigning channelId later would not update this string.
	 */
	private String platformData = "name=" + "xiaomi" +
    "\nid=" + channelId +
    "\n3rdUserSystem=true" +
    "\nnotExistLogoutChannel="+ channelId + 
    "\nshowCustomServer=true" +
	"\nsetAccessToken=false"+
	"\nsubmitDataWhenLogout=false"+
    "\ndomain=http://sdk.example";
	//获得Activity  
	static Context mSelf = null;
	/**
	 * Static, and overwritten by each GetImei call; if every branch there throws, it keeps its
	 * previous value, which starts out empty.
	 */
	static String mImei = "";
	/**
	 * Filled only by a successful login in finishLoginProcess; until then every uid getter returns
	 * the empty string.
	 */
	private String userId = ""; // 用户id
	private String userName = ""; // 用户名
	private String session; // userSession
	
	private String myAppId = "YOUR_MI_APP_ID";
	/**
	 * Returned by GetGameKey.
	 */
	private String myAppKey = "YOUR_MI_APP_KEY";
	
	public static MiAppInfo appInfo;
	private MiAccountInfo accountInfo;

	// 充值所需要参数
	String currOrderId = null;
	/**
	 * These hold the last order parsed by AsyncRecharge and are overwritten field by field on each
	 * call before payment starts.
	 */
	String currGoodId = null;
	String currServerId = null;
	String currUid = null;
	String currRoleId = null;
	String currRoleLv = null;
	String currRoleName = null;
	String currGameVersion = null;
	String currPrice = null;
	String currDescription = null;
	String currBalance = null;
	String currVipLevel = null;
	String currPartyName = null;
	String currServerName = null;
	
	/**
	 * Passed to doSdkPay as isAppstore; "true" selects the SDK payment and "false" selects opening
	 * a URL.
	 */
	String currIsAppstore = "true";

	private String strUrl ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static so that PushService's static helpers and the exit dialog can use this activity as
		// their Context; it must be set before either runs.
		mSelf = this;

		// SDK create hook, paired with onMainActivityDestory in onDestroy.
		MiCommplatform.getInstance().onMainActivityCreate(this);
	}

	/**
	 * Scans the running services linearly and compares each fully qualified class name exactly.
	 * Since Android 8 this call reports only the caller's own services, which is enough to find
	 * PushService.
	 */
	public static boolean isServiceWorked(Context context, String serviceName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}
	
	// 初始化
	public void Init(String gameVersion)
	{
		Log.i("小米","初始化1");
		// Sets landscape on both the SDK and the activity so the SDK's screens match the game.
		MiCommplatform.getInstance().updateScreenOrientation(ScreenOrientation.horizontal);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  

		Log.i("小米","初始化2");
		// Starts the service only once, because each start reaches onStartCommand, which adds
		// another per-minute task to the shared timer.
		if(!isServiceWorked(this,"com.priverix.pmp.mi.PushService")){
			Intent serviceOne = new Intent();
			serviceOne.setClass(this, PushService.class);
			startService(serviceOne);
		}
	}

	// 登录
	public void Login(String userName, String password)
	{

		// Posts the login to the UI thread, since calls from the game may arrive on another thread
		// and the SDK shows login UI.
		this.runOnUiThread(new Runnable() {
		@Override
		public void run()
		{
			Log.i("小米","调用登陆");
			doSdkLogin();
		}});


	}

	public void SwitchAccount()
	{
	}

	// 快速登录
	public void QuickLogin()
	{

	}

	// 绑定账号
	public void BindAccount(String userName, String password)
	{
	}

	//修改密码
	public void ModifyPassword(String newPassword)
	{
	}

	/**
	 * Returns the fallback string when there is no wlan0 interface or anything throws. A null
	 * hardware address makes byteMac.length throw, which the catch turns into the fallback.
	 */
	private String getLocalMacAddress() {
		String mac = "02:00:00:00:00:00";
		try
		{
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ntwInterface : all)
			{
				if (!ntwInterface.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] byteMac = ntwInterface.getHardwareAddress();

				StringBuilder strBuilder = new StringBuilder();
				for (int i = 0; i < byteMac.length; i++)
				{
					// Writes each byte as two uppercase hex digits followed by a colon, so the
					// bytes 0x1A and 0x2B give "1A:2B:" before the trim below.
					strBuilder.append(String.format("%02X:", byteMac[i]));
				}

				// Guard for an empty address, where there is no trailing colon to remove.
				if (strBuilder.length() > 0)
				{
					strBuilder.deleteCharAt(strBuilder.length() - 1);
				}
				Log.v("TAG", "Mac:"+ strBuilder.toString());
				mac = strBuilder.toString();

				break;
			}
		}
		catch (Exception ex)
		{
			Log.d("TAG", "Mac获取异常:" + ex.getMessage());
		}

		return mac;
	}

	// 获取用户id
	public String GetUid()
	{
		return userId;
	}

	public String GetUserName()
	{
		return userName;
	}


	// 获取GameKey
	public String GetGameKey(){
		return myAppKey;
	}

	public String GetChannelId()
	{
		return channelId;
	}

	// 获取SdkUid
	public String GetSdkUid()
	{
		// Returns the same value as GetUid.
		return userId;
	}

	// 获取Token
	public String GetToken()
	{
		// Returns the uid as well, not the session.
		return userId;

	}

	// 获取ChannelUid
	public String GetThirdPartyUid()
	{
		return "";
	}

	// 获取IMEI
	@SuppressLint("NewApi")
	public String GetImei()
	{
		// Chooses an identifier by API level: ANDROID_ID from Q up, Build.getSerial on P,
		// Build.SERIAL from N to below P, and the ro.serialno system property through reflection
		// below N. Any exception, such as a SecurityException from getSerial without the
		// phone-state permission, is logged and leaves mImei unchanged.
		try {
			Log.i("TAG", "安卓系统版本识别中...");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Log.i("TAG", "安卓10.0+需要动态获取权限");
				//安卓10
				mImei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				Log.i("TAG", "安卓9.0+需要动态获取权限");
				//安卓9
				mImei = Build.getSerial();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				Log.i("TAG", "安卓8.0+需要动态获取权限");
				//安卓8
				mImei = Build.SERIAL;
			} else {
				Log.i("TAG", "安卓8.0-需要动态获取权限");
				//安卓8下
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				// SystemProperties.get is static, so the receiver passed to invoke is ignored.
				mImei = (String) (get.invoke(c, "ro.serialno"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("e", "读取设备序列号异常：" + e.toString());
		}
		Log.i("TAG", "动态获取权限Imei:" + mImei);


		return mImei;
	}

	public String GetMacAddress() {
		return getLocalMacAddress();
	}

	public String GetOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	// 注册
	public void RegAccount(String userName, String password)
	{

	}

	// 退出登录
	public void Logout()
	{
	}

	// 显示平台中心
	public void EnterPlatformCenter()
	{

	}

	// 显示用户中心
	public void EnterUserCenter()
	{
	}

	// 充值
	public void AsyncRecharge(String jsondata)
	{
		// If the JSON is malformed or a key is missing, nothing is paid.
		try {
			// getString throws on the first missing key, so fields read before that key already
			// hold this order's values when the method returns.
			JSONObject data = new JSONObject(jsondata);
			currOrderId = data.getString("orderId");
			currGoodId = data.getString("goodId");
			currServerId = data.getString("serverId");
			currUid = data.getString("userId");
			currRoleId = data.getString("roleId");
			currRoleLv = data.getString("roleLv");
			currRoleName = data.getString("roleName");
			currGameVersion = data.getString("gameVer");
			currPrice = data.getString("price");
			currDescription = data.getString("extraData");
			currBalance = data.getString("balance");
			currVipLevel = data.getString("vipLv");
			currPartyName = data.getString("guildName");
			currServerName = data.getString("serverName");

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// currIsAppstore is not part of the JSON, so the same payment path is taken for every
		// order.
		doSdkPay(currOrderId, currGoodId, currServerId, currUid, currRoleId, currRoleLv,
				currRoleName, currGameVersion, currPrice, currDescription, currBalance,currVipLevel,
				currPartyName, currServerName,currIsAppstore);
	}

	public void setLoginInfo(String userId, String token)
	{

	}

	public void SendPlayerExtendData(String data)
	{

	}

	//角色创建
	public void CreateRole(String jsonData)
	{
	}

	//角色升级
	public void RoleLevelUp(String jsonData)
	{
	}

	//打点
	public void SdkSubmitEvent(String jsonData)
	{
	}

	public void OnPurchaseSucc(String json)
	{
	}

	public void EnterBBS(String json)
	{
	}

	public boolean SdkIsLikeIphoneX()
	{
		// True only on devices that declare this OPPO screen feature; every other device returns
		// false.
		boolean isOPPOScreen = getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		Log.i("JalmeZo", "" + isOPPOScreen);

		return isOPPOScreen;
	}

	public int GetSplashType()
	{
		return splashType;
	}

	public String GetLoadingFileName()
	{
		return loading_bg;
	}

	public String GetGetCoverFileName()
	{
		return login_bg;
	}

	public String GetPlatformData(){
		return this.platformData;
	}

	/**
	 * Reads the whole asset into memory in 2048-byte chunks. It returns null when open or read
	 * throws an IOException, which includes a missing asset.
	 */
	public byte[] GetInnerAssetFile(String fileName){
		 try {
			// 获取  assets目录
			AssetManager mAssetManager = getApplication().getAssets();
			// 使用IO流读取文件内容
			InputStream iStream = mAssetManager.open(fileName);
			if (iStream != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] fileBuff = new byte[2048];
				int readLen = 0;
				while ((readLen = iStream.read(fileBuff)) != -1) {
					outputStream.write(fileBuff, 0, readLen);
				}
				iStream.close();
				outputStream.close();
				// Calling toByteArray after close is fine, because closing a ByteArrayOutputStream
				// has no effect.
				return outputStream.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void AccessToken(String json){}

	public void OpenUrl(String url){
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	public void ExitSDK(){
		// Runs onBackPressed on the UI thread so the same exit confirmation dialog is built there.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				MainActivity.this.onBackPressed();

			}
		});

	}

	private void doSdkLogin() {
		Log.i("小米", "do login");
		// This activity is both the host and the listener, so the result arrives in
		// finishLoginProcess.
		MiCommplatform.getInstance().miLogin(this, this);
	}

	@Override
	public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
		// Only code 0 is handled; any other code leaves the stored fields unchanged and sends
		// nothing to Unity.
		switch (code) {
			case 0:
				accountInfo = miAccountInfo;
				userId = String.valueOf(accountInfo.getUid());
				// userName receives the session id, so GetUserName returns the session too.
				userName = miAccountInfo.getSessionId();
				session = miAccountInfo.getSessionId();

				// Sent after the fields are set, so a Unity handler that calls the getters sees
				// the new login.
				UnitySendMessage("LoginNotify", "Successful");
				break;
			default:
				break;
		}
	}

	private void doSdkPay(String orderId, String goodId, String serverId, String uid, String roleId,
						  String roleLv, String roleName, String gameVersion, String price, String description,
						  String balance, String vipLevel,String partyName, String serverName,String isAppstore) {
		// isAppstore must be exactly "true" or "false"; any other value only logs.
		if(isAppstore.equals("true"))
		{
			Log.i("支付","支付类型："+ isAppstore);
			final MiBuyInfo miBuyInfo = new MiBuyInfo();
			miBuyInfo.setCpOrderId(orderId);
			// The order id is used as both the CP order id and the CP user info.
			miBuyInfo.setCpUserInfo(orderId);
			// price must be an integer string: "6" becomes 6, but "6.00" throws
			// NumberFormatException, which is not caught here.
			miBuyInfo.setAmount(Integer.parseInt(price));
			Log.i("小米balance=",balance);
			Bundle mBundle = new Bundle();
			mBundle.putString("balance",balance);
			mBundle.putString("vip",vipLevel);     //vip等级
			mBundle.putString("lv",roleLv);        //角色等级
			mBundle.putString("partyName",partyName);  //帮派
			mBundle.putString("roleName",roleName);   //角色名字
			mBundle.putString("roleId",roleId);  //角色id
			mBundle.putString("serverName",serverName);  //游戏区服
			miBuyInfo.setExtraInfo(mBundle); // 设置支付扩展信息
			MiCommplatform.getInstance().miUniPay(this, miBuyInfo, new OnPayProcessListener() {
				@Override
				public void finishPayProcess(int code) {
					// Only success notifies Unity; every other code, including a cancel, sends
					// nothing.
					switch (code) {
						case 0:
							// 购买商品成功
							UnitySendMessage("ChargingNotify", "Successful");
							break;
					}
				}
			});
		}
		else if(isAppstore.equals("false"))
		{

			Log.i("支付","支付类型："+ isAppstore + "; url:"+ description);
			try {
				// extraData must be JSON with a "url" key; any failure while parsing or launching
				// is caught and only printed.
				JSONObject dataJson = new JSONObject(description);
				strUrl = dataJson.getString("url");

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(strUrl);
				intent.setData(content_url);
				startActivity(intent);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		else{

			Log.i("支付","支付类型错误，查看游戏传回类型："+ isAppstore);
		}


		
	}
	// 退出
	@Override
	public void onBackPressed() {
		
		// All labels come from string resources, and the dialog uses the static mSelf as its
		// Context.
		String _exitGame = this.getResources().getString(R.string.exit_game);
		String _exitConfirm = this.getResources().getString(R.string.exit_confirm);
		String _exitCancel = this.getResources().getString(R.string.exit_cancel);
		new AlertDialog.Builder(mSelf).setTitle(_exitGame)
				.setPositiveButton(_exitConfirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Killing the process skips onDestroy, so the SDK destroy hook does not
						// run on this exit.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton(_exitCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 点击取消后不做任何操作
					}
				}).create().show();
	}
	// 给Unity发送消息
	void UnitySendMessage(String funcName, String param) {
		// Every message goes to the Unity object named "KKAndroidSdkMgr", and funcName is the
		// method called on it.
		UnityPlayer.UnitySendMessage("KKAndroidSdkMgr", funcName, param);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls super first, then tells the SDK the activity is gone.
		MiCommplatform.getInstance().onMainActivityDestory();
	}
}
