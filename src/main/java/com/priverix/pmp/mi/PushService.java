/*
 * Runs a background check once a minute against GMT+8 time and posts a stamina notification at
 * most once per window per day-of-month, for the hour pairs 12–13, 18–19 and 22–23. The last push
 * is kept as a JSON line in pushTimeRecord.txt under the app's files directory. readPushRecord
 * loads it into lastPushTime before each decision, and writePushRecord replaces it after each
 * push. The timer is static and shared, and the static helpers need MainActivity.mSelf to be set.
 */
package com.priverix.pmp.mi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	public static final String TAG = "PushService";
	private List<String> lastPushTime = null;
	/**
	 * Static so cleanAllNotification can cancel it; every onStartCommand adds one more task to
	 * this same timer.
	 */
	static Timer timer = null;

	public static void cleanAllNotification() {

		// Cancels all of this app's notifications and stops the timer; the next onStartCommand
		// creates a fresh timer.
		NotificationManager nm = (NotificationManager) MainActivity.mSelf.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Sends these values as extras with a start request; each start reaches onStartCommand, which
	 * schedules another check task.
	 */
	public static void addNotification(int delayTime, String tickerText, String contentTitle, String contentText) {

		Intent intent = new Intent(MainActivity.mSelf, PushService.class);

		intent.putExtra("delayTime", delayTime);
		intent.putExtra("tickerText", tickerText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
		MainActivity.mSelf.startService(intent);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void getTime() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs every 60 000 ms, starting immediately because the initial delay below is 0.
		long period = 60 * 1000;

		if (timer == null) {
			timer = new Timer();
		}

		// 每分钟检查一次北京时间，在领取体力的时段内每段只推送一次
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// "dd:HH" split on the colon gives, for the 15th at 13:40, day "15" and hour "13".
				// The day is the day of the month only, so records from different months can
				// compare as the same day.
				DateFormat sdf = new SimpleDateFormat( "dd:HH");
				Calendar ca = Calendar.getInstance();
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				String[] strList = sdf.format(ca.getTime()).split(":");
				String day = strList[0];
				String hour = strList[1];
				if (hour.equals("12") || hour.equals("13")) {
					// True means no record file exists yet, so the push happens at once.
					boolean isRecordEmpty = readPushRecord();
					if(isRecordEmpty) {
						doShowNotification("上午12:00 - 14:00可领取体力");
						writePushRecord(day, hour, 0);
					}else{
						try {
							JSONObject jsonObj = new JSONObject(lastPushTime.get(0));
							String lastPushDay = jsonObj.getString("day");
							String lastPushHour = jsonObj.getString("hour");
							// Skips only when the last push was on the same day and within this
							// window. For example, a last record of day 15, hour 12 blocks a push
							// at 13 on the 15th, but a push at 12 on the 16th goes ahead.
							if( !(lastPushDay.equals(day) && (lastPushHour.equals("12") || lastPushHour.equals("13"))) ) {
								doShowNotification("上午12:00 - 14:00可领取体力");
								writePushRecord(day, hour, 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else if (hour.equals("18") || hour.equals("19")) {
					boolean isRecordEmpty = readPushRecord();
					if(isRecordEmpty) {
						doShowNotification("晚上18:00 - 20:00可领取体力");
						writePushRecord(day, hour, 0);
					}else{
						try {
							JSONObject jsonObj = new JSONObject(lastPushTime.get(0));
							String lastPushDay = jsonObj.getString("day");
							String lastPushHour = jsonObj.getString("hour");
							if( !(lastPushDay.equals(day) && (lastPushHour.equals("18") || lastPushHour.equals("19"))) ) {
								doShowNotification("晚上18:00 - 20:00可领取体力");
								writePushRecord(day, hour, 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else if (hour.equals("22") || hour.equals("23")) {
					boolean isRecordEmpty = readPushRecord();
					if(isRecordEmpty) {
						doShowNotification("晚上22:00 - 00:00可领取体力");
						writePushRecord(day, hour, 0);
					}else{
						try {
							JSONObject jsonObj = new JSONObject(lastPushTime.get(0));
							String lastPushDay = jsonObj.getString("day");
							String lastPushHour = jsonObj.getString("hour");
							if( !(lastPushDay.equals(day) && (lastPushHour.equals("22") || lastPushHour.equals("23"))) ) {
								doShowNotification("晚上22:00 - 00:00可领取体力");
								writePushRecord(day, hour, 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, 0, period);

		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("NewApi")
	private void doShowNotification(String _contentDes) {

		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity; request code 0 makes every notification
		// reuse the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.app_icon);
		builder.setTicker("口袋新世代");
		String _pushTitle = this.getResources().getString(R.string.push_title);
		builder.setContentText(_contentDes);
		builder.setContentTitle(_pushTitle);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.build();

		// The truncated millisecond time gives each notification its own id, so earlier ones are
		// not replaced.
		int id = (int) System.currentTimeMillis();
		nm.notify(id, notification);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Resets lastPushTime on every call and returns true only when the file is missing. An
	 * existing but empty file yields one empty entry, whose JSON parse then fails in the timer
	 * task, so no notification is sent.
	 */
	private boolean readPushRecord() {
		lastPushTime = new ArrayList<String>();
		try {
			String filePath = getFilesDir().getPath() + "/pushTimeRecord.txt";
			File fl = new File(filePath);
			if(!fl.exists()) {
				return true;
			}
			FileReader fr = new FileReader(fl);
			int ch = 0;
			String str = "";
			while ((ch = fr.read()) != -1) {
				str += (char) ch;
			}
			// Splits on the same "\r\n" separator that writePushRecord writes.
			String[] records = str.split("\r\n");
			for(String item : records) {
				lastPushTime.add(item);
			}

			fr.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressLint("NewApi")
	private void writePushRecord(String pushDay, String pushHour, int pushMinute) {
		JSONObject jsonExData = new JSONObject();
		try {
			jsonExData.put("day", pushDay);
			jsonExData.put("hour", pushHour);
			jsonExData.put("minute", pushMinute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jsonExData.toString();

		// The file normally holds one line, so the old entry is dropped and the new one becomes
		// index 0, which the timer task reads.
		if(lastPushTime.size() == 1) {
			lastPushTime.remove(lastPushTime.get(0));
		}
		lastPushTime.add(jsonStr);
		try {
			String filePath = getFilesDir().getPath() + "/pushTimeRecord.txt";
			File fl = new File(filePath);
			// Deletes and recreates the file so that append mode starts from empty and the whole
			// list is rewritten.
			if(fl.exists()) {
				fl.delete();
			}
			fl.createNewFile();
			fl.setWritable(true);
			FileWriter fw = new FileWriter(fl, true);
			for(int i=0;i<lastPushTime.size();i++) {
				fw.write(lastPushTime.get(i));
				fw.write("\r\n");
			}
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
