/*
 * Drives alarm scheduling end to end under Robolectric. Events are inserted, AlarmSetterWork is
 * run, and the scheduled RTC_WAKEUP alarms aimed at AlarmReceiver are read back by event title.
 * Firing one lets the receiver post a notification, and its content intent is then launched as
 * EventActivity. A second worker run must replace the alarms of the first, and a boot broadcast
 * must enqueue the unique work named alarmWorkRequest.
 */
package com.zenrovik.android.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.CalendarNames;
import app.calendar.model.EthiopianDateConverter;
import app.calendar.model.EthiopianMonthProvider;
import app.calendar.model.EventDatabase;

import com.zenrovik.android.calendar.receivers.AlarmReceiver;
import com.zenrovik.android.calendar.receivers.AlarmSetterWork;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        Host.start();
    }

    static CalendarEvent save(EventDatabase database, int type, String title, CalendarDate date, int repeat, int reminder, int hour, int minute) {
        CalendarEvent event = new CalendarEvent(type, title, date.year + "/" + date.month + "/" + date.day);
        event.repeat = repeat;
        event.reminder = reminder;
        event.setTime(hour, minute);
        // The new row id is kept on the event so the notification's target can be matched to it
        // later.
        event.id = (int) database.insertEvent(event);
        return event;
    }

    static long at1530(CalendarDate date) {
        double[] g = new EthiopianDateConverter().ethiopicToGregorian(date.year, date.month, date.day);
        // Converts the Ethiopian date to Gregorian and sets 15:30 local time, the time every
        // reminded test event is saved with; GregorianCalendar months start at 0.
        return new GregorianCalendar((int) g[0], (int) g[1] - 1, (int) g[2], 15, 30).getTimeInMillis();
    }

    @Test
    public void setsAlarmsForRemindedEventsOfThisAndNextMonthAndRingsThem() {
        CalendarDate today = CalendarDate.currentDate();
        CalendarDate next = new EthiopianMonthProvider().getMonthInfo(1).toCalendarDate();
        // Same month-length rule as the converter test: 30 days, or 5 or 6 for Pagume.
        int lastDay = today.month == 13 ? (today.year % 4 == 3 ? 6 : 5) : 30;
        // Tomorrow if a day still remains after it in this month, else day 2 of next month. On day
        // 29 of a 30-day month, 30 < 30 fails, so day 2 of next month is used. Either way the
        // birthday lies ahead and inside this or next month.
        CalendarDate birthday = today.day + 1 < lastDay
                ? new CalendarDate(today.year, today.month, today.day + 1, 0)
                : new CalendarDate(next.year, next.month, 2, 0);
        // Rent is saved a year earlier on day 1 of next month and recurs yearly.
        CalendarDate yearly = new CalendarDate(next.year, next.month, 1, 0);
        EventDatabase database = new EventDatabase(Host.context()).open();
        CalendarEvent born = save(database, 1, "Abebe", new CalendarDate(birthday.year - 30, birthday.month, birthday.day, 0), 3, 0, 15, 30);
        save(database, 0, "Rent", new CalendarDate(yearly.year - 1, yearly.month, yearly.day, 0), 3, 0, 15, 30);
        // Dawn is today at 0:00, already past, and Silent has reminder 2. Neither gets an alarm,
        // which leaves two.
        save(database, 0, "Dawn", today, 3, 0, 0, 0);
        save(database, 0, "Silent", new CalendarDate(next.year, next.month, 3, 0), 0, 2, 15, 30);
        // The host's clock: Robolectric's starts at 0, which would leave no time in the past.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        assertEquals(ListenableWorker.Result.success(), Host.runWorker(AlarmSetterWork.class));

        Map<String, ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        // Each alarm fires at 15:30 on this year's date, not in the stored earlier year.
        assertEquals(at1530(birthday), alarms.get("Abebe").getTriggerAtMs());
        assertEquals(at1530(yearly), alarms.get("Rent").getTriggerAtMs());

        Notification notification = ring(alarms.get("Abebe"));
        String title = Host.context().getString(R.string.birthday_title, "Abebe");
        // The title comes from birthday_title with the name filled in. The text spells the stored
        // birth date, with the month taken from amharicMonths, so it shows the birth year and not
        // this year.
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(CalendarNames.amharicMonths[born.month] + " " + born.day + ", " + born.year, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, open).setup().get();
        // The notification opens EventActivity in action type 2, marked as coming from a
        // notification, on the same row id and with the same title.
        assertEquals(2, activity.actionType);
        assertTrue(activity.fromNotification);
        assertEquals(born.id, activity.eventData.id);
        assertEquals(title, activity.getTitle().toString());
    }

    /** The alarms set for AlarmReceiver, by their event's title. */
    static Map<String, ScheduledAlarm> alarms() {
        Map<String, ScheduledAlarm> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Alarms aimed at other components are skipped, and each alarm kept must be one that
            // wakes the device.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (!AlarmReceiver.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // The event travels as JSON in KEY_EVENT_DATA. A repeated title would keep only the
            // last alarm, so titles in these tests are distinct.
            alarms.put(CalendarEvent.fromJson(intent.getStringExtra("KEY_EVENT_DATA")).title, alarm);
        }
        return alarms;
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the alarm and returns the one notification it posted. */
    static Notification ring(ScheduledAlarm alarm) {
        // Firing sends the alarm's broadcast, and Host.idle lets the receiver run before
        // notifications are read.
        shadowOf(alarmManager()).fireAlarm(alarm);
        Host.idle();
        NotificationManager notifications = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification may exist in total, so a second ring in the same test passes
        // only if it reuses the first slot.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void aLaterRunReplacesTheAlarmsOfTheRunBefore() {
        CalendarDate next = new EthiopianMonthProvider().getMonthInfo(1).toCalendarDate();
        EventDatabase database = new EventDatabase(Host.context()).open();
        // Empties the table so only the three classes are reminded.
        database.database.delete("mainTable", null, null);
        for (int day = 1; day <= 3; day++)
            save(database, 0, "Class " + day, new CalendarDate(next.year, next.month, day, 0), 3, 0, 15, 30);
        // As in the first test, the clock is set to the host's time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Host.runWorker(AlarmSetterWork.class);
        ring(alarms().get("Class 1"));

        database.database.delete("mainTable", null, null);
        save(database, 0, "Tax", new CalendarDate(next.year, next.month, 4, 0), 3, 0, 15, 30);
        CalendarEvent past = save(database, 0, "Past", new CalendarDate(next.year, next.month, 5, 0), 0, 0, 15, 30);
        // Past is moved to a minute ago through updateEvent, so the next run must skip it.
        past.remindTime = System.currentTimeMillis() - 60000;
        database.updateEvent(past);
        Host.runWorker(AlarmSetterWork.class);

        // Tax takes the first alarm, and the notification slot, that Class 1 had; no alarm is left
        // for Past or for the classes.
        assertEquals(Collections.singleton("Tax"), alarms().keySet());
        Intent open = shadowOf(ring(alarms().get("Tax")).contentIntent).getSavedIntent();
        // The notification now opens Tax, so the reused slot carries the new event.
        assertEquals("Tax", CalendarEvent.fromJson(open.getStringExtra("KEY_EVENT_DATA")).title);
    }

    @Test
    public void bootSchedulesTheAlarmWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(Host.context());
        // No unique work exists before the boot broadcast.
        assertTrue(workManager.getWorkInfosForUniqueWork("alarmWorkRequest").get().isEmpty());

        Host.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();

        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("alarmWorkRequest").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // WorkManager tags work with its worker's class name, and that tag identifies
        // AlarmSetterWork here.
        assertTrue(work.get(0).getTags().contains(AlarmSetterWork.class.getName()));
    }
}
