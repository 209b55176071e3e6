/*
 * Runs the notification path under Robolectric. MJniLib.pushNotification schedules an alarm on the
 * shadow AlarmManager, and fire() delivers that alarm to the receiver. fire() then runs
 * MAlarmService by hand with the intent the receiver started and reads the notification posted
 * under id 1. A MainActivity is set up before each test so that the MJniLib calls run with an
 * activity in place.
 */
package com.quanovia.myxoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenlemex.gsw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MAlarmTest {
    private Application mApplication;
    private ShadowAlarmManager mAlarms;

    @Before
    public void start() {
        Robolectric.setupActivity(MainActivity.class);
        mApplication = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the one scheduled alarm and runs the service that the receiver starts. */
    private Notification fire() {
        // Expects exactly one pending alarm; a second push has to replace the first, which
        // secondPushBeforeTheAlarmShowsTheSecondText depends on.
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        mAlarms.fireAlarm(mAlarms.getScheduledAlarms().get(0));
        // The broadcast is delivered on the main looper, which must be idled before the service
        // start can be read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mApplication).getNextStartedService();
        assertEquals(MAlarmService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the test creates the service and runs its
        // start command itself, with startId 1.
        Robolectric.buildService(MAlarmService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the notification id the service is expected to post under.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void pushedNotificationShowsWhenTheAlarmFires() {
        // The time is taken before the push, so the trigger lies at least 60000 ms ahead; the 2000
        // ms margin allows for time passing during the call.
        long now = System.currentTimeMillis();
        MJniLib.pushNotification(60, "Title A", "Body A");

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - now;
        assertTrue(String.valueOf(ahead), ahead >= 60000 && ahead < 62000);

        Notification notification = fire();
        assertEquals("Title A", shadowOf(notification).getContentTitle().toString());
        assertEquals("Body A", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Auto cancel must be set, and the content intent must be an activity intent that opens
        // MainActivity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void secondPushBeforeTheAlarmShowsTheSecondText() {
        MJniLib.pushNotification(60, "A", "first");
        // The 30-second push replaces the 60-second one, so the single alarm carries the second
        // title and text.
        MJniLib.pushNotification(30, "B", "second");

        Notification notification = fire();
        assertEquals("B", shadowOf(notification).getContentTitle().toString());
        assertEquals("second", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void serviceStartedWithoutTextShowsNothing() {
        // A start intent with neither Title nor Content must post no notification.
        Robolectric.buildService(MAlarmService.class, new Intent()).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelNotificationsRemovesTheScheduledAlarm() {
        // Cancelling with nothing scheduled must not fail, and cancelling after a push must leave
        // no alarm.
        MJniLib.cancelNotifications();
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());

        MJniLib.pushNotification(60, "Title A", "Body A");
        MJniLib.cancelNotifications();
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }
}
