/*
 * Starts PushService and checks its reminder once the shared static timer has run a check. Setup
 * works out the current GMT+8 day and hour, and whether that hour is a reminder hour. Every
 * expectation then depends on that result, with pushTimeRecord.txt in the files directory serving
 * as the record of the last push. The timer is static and outlives a service instance, so it is
 * cancelled and cleared after each test.
 */
package com.priverix.pmp.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reminders on the real clock: a notification is expected only when the GMT+8 hour at
 * run time falls in a window, so the tests pass at every hour and fail when the reminders break.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private MainActivity game;
    private NotificationManager notifications;
    private File record;
    private String day;
    private String hour;
    private boolean inWindow;

    @Before
    public void openGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        record = new File(game.getFilesDir(), "pushTimeRecord.txt");
        // "dd:HH" splits on the colon into a zero-padded day of month and a 24-hour hour. The
        // fixed GMT+8 zone makes the result independent of the machine's zone.
        SimpleDateFormat format = new SimpleDateFormat("dd:HH");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String[] now = format.format(new Date()).split(":");
        day = now[0];
        hour = now[1];
        // Every padded hour from 00 to 23 occurs in this string only if it is one of the six
        // listed, so contains works as a set lookup. The hours pair into the windows 12–13, 18–19
        // and 22–23, as the record test's choice of another window relies on.
        inWindow = "12 13 18 19 22 23".contains(hour);
    }

    @After
    public void stopTimer() {
        // Cancelling stops the timer's thread. Setting the field to null lets the next start
        // create a new timer, which gameStartsAndClearsTheReminders checks.
        if (PushService.timer != null) {
            PushService.timer.cancel();
            PushService.timer = null;
        }
    }

    /** Starts the service and waits until the shared timer has run its first check. */
    private void startAndWait() throws Exception {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1. The service must
        // have created PushService.timer by then, because the next lines schedule on it at once.
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        CountDownLatch ran = new CountDownLatch(1);
        // Timer runs its tasks in order of due time on a single thread. Once this task, due in 100
        // ms, has run, any check that was due earlier has finished.
        PushService.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 100);
        // Ten seconds bounds the wait, so a timer that never runs fails the test instead of
        // hanging it.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    private void storeRecord(String recordDay, String recordHour) throws Exception {
        try (FileWriter writer = new FileWriter(record)) {
            // Writes the record in the shape the service reads: day and hour as two-digit strings,
            // minute as a number, and one JSON object followed by CRLF.
            writer.write("{\"day\":\"" + recordDay + "\",\"hour\":\"" + recordHour + "\",\"minute\":0}\r\n");
        }
    }

    @Test
    public void postsOncePerWindowAndKeepsTheRecord() throws Exception {
        startAndWait();
        // Outside a window, nothing may be posted and no record written. Inside one, exactly one
        // notification is posted and a record of the current day and hour is kept.
        assertEquals(inWindow ? 1 : 0, shadowOf(notifications).size());
        assertEquals(inWindow, record.exists());
        if (inWindow) {
            Notification posted = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(game.getString(R.string.push_title), shadowOf(posted).getContentTitle().toString());
            String stored = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
            assertTrue(stored.contains("\"day\":\"" + day + "\"") && stored.contains("\"hour\":\"" + hour + "\""));
        }
    }

    @Test
    public void recordOfTheSameWindowTodayStopsASecondPush() throws Exception {
        // Each entry is day, hour and the number of pushes expected in a window. The same window
        // today must stop the push, while the same hour on another day, or another window today,
        // must not. For example, at 13:xx the other window is 18.
        String otherDay = day.equals("01") ? "02" : "01";
        String otherWindow = hour.equals("12") || hour.equals("13") ? "18" : "12";
        String[][] records = {{day, hour, "0"}, {otherDay, hour, "1"}, {day, otherWindow, "1"}};
        for (String[] stored : records) {
            notifications.cancelAll();
            storeRecord(stored[0], stored[1]);
            startAndWait();
            // Stopping here makes the next round's start build a fresh timer that reads the newly
            // written record.
            stopTimer();
            assertEquals(inWindow ? Integer.parseInt(stored[2]) : 0, shadowOf(notifications).size());
        }
    }

    @Test
    public void gameStartsAndClearsTheReminders() throws Exception {
        // addNotification is static and must start the service through the running game activity,
        // passing the delay and texts as extras.
        PushService.addNotification(60, "ticker", "title", "text");
        Intent start = shadowOf(game).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        assertEquals(60, start.getIntExtra("delayTime", 0));
        assertEquals("title", start.getStringExtra("contentTitle"));

        startAndWait();
        Timer first = PushService.timer;
        // Posts a notification directly so that cleanAllNotification has something to clear. It
        // must also cancel and null the timer, and a later start must create a different timer.
        notifications.notify(1, new Notification.Builder(game).setSmallIcon(R.drawable.app_icon).build());
        PushService.cleanAllNotification();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(PushService.timer);
        startAndWait();
        assertNotNull(PushService.timer);
        assertNotSame(first, PushService.timer);
    }
}
