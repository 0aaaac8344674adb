package com.zenrovik.android.calendar.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.CalendarNames;
import app.calendar.model.EthiopianDateConverter;
import app.calendar.model.EthiopianMonthProvider;
import app.calendar.model.EventDatabase;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Schedules one wake-up alarm per event in the two months returned by getMonthInfo(0) and
 * getMonthInfo(1).
 */
public class AlarmSetterWork extends Worker {
    public Context context;

    public AlarmSetterWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {

        EventDatabase eventDatabase = new EventDatabase(context);
        eventDatabase.open();


        EthiopianMonthProvider provider = new EthiopianMonthProvider();
        CalendarNames.MonthInfo startInfo = provider.getMonthInfo(0);
        CalendarDate startDate = new CalendarDate(startInfo);
        CalendarNames.MonthInfo endInfo = provider.getMonthInfo(1);
        CalendarDate endDate = new CalendarDate(endInfo);


        ArrayList<CalendarEvent> eventList = eventDatabase.queryMonthCursor(startDate.year,
                startDate.month, 0, true).getEventsOn(startDate);

        // Events from both months go into one list, and the list position becomes each alarm's
        // request code.
        eventList.addAll(eventDatabase.queryMonthCursor(endDate.year, endDate.month,
                0, true).getEventsOn(endDate));
        eventDatabase.database.close();

        CalendarEvent event;
        Intent intentAlarm;
        PendingIntent pendingIntent;
        long time;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        for( int i =0; i < eventList.size(); i++)
        {

            event = eventList.get(i);

            // 0: no repeat
            if (event.repeat == 0) {
                time = event.remindTime;
            }else {
                EthiopianDateConverter converter = new EthiopianDateConverter();
                int day;
                // 1: remind one day before
                if (event.reminder == 1) {
                    day = event.day - 1;
                }else {
                    day = event.day;
                }
                // A repeating event rings in the month being scheduled, whatever year it was
                // saved in (a birthday keeps its birth year).
                int year = event.month == startDate.month ? startDate.year : endDate.year;
                double[] gregorian = converter.ethiopicToGregorian( year, event.month, day );
                // ethiopicToGregorian gives year, month and day with a 1-based month. GregorianCalendar
                // uses 0-based months, so month 3 becomes index 2. The time is taken in the
                // device's time zone.
                GregorianCalendar date = new GregorianCalendar((int)gregorian[0], (int)gregorian[1] - 1, (int)gregorian[2], event.getHour(), event.getMinute());
                time = date.getTimeInMillis();
            }

            intentAlarm = new Intent(context,
                    AlarmReceiver.class);

            // set the alarm for particular time
            intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAlarm.putExtra("REQUEST_CODE", i);
            intentAlarm.putExtra("KEY_EVENT_DATA", event.toJson());
            // A later run that reaches the same index produces an equal PendingIntent, which takes
            // this run's event, so set replaces the earlier alarm for that index.
            pendingIntent = PendingIntent.getBroadcast(context, i, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            // Times already past get no alarm (AlarmManager would fire them right away), and an
            // earlier run's alarm at this index is cancelled.
            if (time > System.currentTimeMillis())
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            else
                alarmManager.cancel(pendingIntent);
        }

        // Alarms that an earlier run set past the end of this list are for events no longer listed.
        for (int i = eventList.size(); (pendingIntent = PendingIntent.getBroadcast(context, i,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE)) != null; i++) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }


        // Always reports success, including when there are no events.
        return Result.success();
    }
}
