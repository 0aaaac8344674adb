/*
 * Turns the rows of a mainTable cursor into CalendarEvent objects and places repeating rows onto a
 * requested month. getEventsOn gives a list sorted by day, and groupByDay gives lists keyed by the
 * day number as text. Both start from moveToFirst and leave the cursor open, so the caller has to
 * close it.
 */
package app.calendar.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EventCursor {
    public Cursor cursor;

    public static class EventComparators {
        public static Comparator<CalendarEvent> byDay = (a, b) -> (a.day - b.day);
    }

    public EventCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Reads the row the cursor is on without moving it, using column positions in the order of
     * EventDatabase.eventColumns.
     */
    public CalendarEvent readEvent() {

        CalendarEvent event;
        if (cursor == null)
            return null;
        else
            event = new CalendarEvent(0);

        event.id = cursor.getInt(0);
        event.type = cursor.getInt(1);
        event.title = cursor.getString(6);
        event.year = cursor.getInt(2);
        event.month = cursor.getInt(3);
        event.day = cursor.getInt(4);
        event.dayOfWeek = cursor.getInt(5);
        event.reminder = cursor.getInt(7);
        event.repeat = cursor.getInt(8);
        event.contact = cursor.getString(9);
        event.note = cursor.getString(10);
        event.remindTime = cursor.getLong(11);
        event.extra = cursor.getString(12);

        return event;
    }

    public ArrayList<CalendarEvent> getEventsOn(CalendarDate date){
        ArrayList<CalendarEvent> events = new ArrayList<>();
        if(cursor != null && cursor.moveToFirst()) {
            do {
                int repeatType = cursor.getInt(8);
                if (repeatType == 1) {
                    // weekly events: one copy for each matching weekday of the month
                    for (int i = 0; i < 6; i++) {

                        CalendarEvent event = readEvent();
                        // This assumes date is day 1 of the month with that day's weekday.
                        // Example: a month starting on weekday 3 and an event on weekday 5 give
                        // days 3, 10, 17, 24, 31 and 38 for i = 0..5, and the check below keeps
                        // the first four.
                        int dayInWeek = 7 - date.dayOfWeek + event.dayOfWeek + 1 + (i * 7 - 7);

                        // Keeps days 1..30, and only days 1..5 in month 13 (1..6 in a leap year).
                        if (dayInWeek > 0 && (date.month != 13 || dayInWeek < (date.year % 4 == 3 ? 7 : 6)) && dayInWeek < 31) {
                            event.year = date.year;
                            event.month = date.month;
                            event.day = dayInWeek;
                            events.add(event);
                        }
                    }
                } else {
                    // This is checked before the row is read. Inside a do-while, continue still
                    // runs moveToNext, so the row is skipped and the loop goes on.
                    if (date.month == 13 && cursor.getInt(4) >= (date.year % 4 == 3 ? 7 : 6))
                        continue;
                    CalendarEvent event = readEvent();

                    // Repeat 2 rows take the requested year and month, and repeat 3 rows of a type
                    // other than 1 take only the requested year; both keep their stored day.
                    if (event.repeat == 2) {
                        event.year = date.year;
                        event.month = date.month;

                    } else if (event.repeat == 3 && event.type != 1) {
                        event.year = date.year;
                    }

                    events.add(event);
                }
            } while (cursor.moveToNext());
        }

        // Weekly copies are added row by row, so this stable sort is what puts them in day order
        // among the other events.
        Collections.sort(events, EventComparators.byDay);
        return events;
    }

    public final void addToMap(HashMap<String, ArrayList<CalendarEvent>> map, CalendarEvent event){
        // Events are grouped under the decimal text of their day, such as "7".
        String key = "" + event.day;
        ArrayList<CalendarEvent> sublist = map.get(key);

        if (sublist == null)
            sublist = new ArrayList<CalendarEvent>();

        sublist.add(event);
        map.put(key, sublist);
    }

    /**
     * Places events the same way as getEventsOn, but without the month 13 skip for non-weekly rows
     * and without sorting, so each day's list keeps cursor order.
     */
    public HashMap<String, ArrayList<CalendarEvent>> groupByDay(CalendarDate date){
        HashMap<String, ArrayList<CalendarEvent>> map = new HashMap<>();
        if(cursor != null && cursor.moveToFirst()) {

            do {
                int repeatType = cursor.getInt(8);
                if (repeatType == 1) {
                    for (int i = 0; i < 6; i++) {
                        CalendarEvent event = readEvent();
                        int day = 7 - date.dayOfWeek + event.dayOfWeek + 1 + (i * 7 - 7);
                        if (day > 0 && (date.month != 13 || day < (date.year % 4 == 3 ? 7 : 6)) && day < 31) {
                            event.year = date.year;
                            event.month = date.month;
                            event.day = day;
                            addToMap(map, event);
                        }
                    }
                } else {
                    CalendarEvent event = readEvent();

                    if (event.repeat == 2) {
                        event.year = date.year;
                        event.month = date.month;

                    } else if (event.repeat == 3 && event.type != 1) {
                        event.year = date.year;
                    }

                    addToMap(map, event);
                }
            } while (cursor.moveToNext());
        }
        return map;
    }
}
