/*
 * Runs EventDatabase under Robolectric against an emptied mainTable. It checks how repeating
 * events fill a month or a day, how Pagume keeps five or six days, how the month cursor filters by
 * type and reminder, and how saving a contact's birthday again overwrites it. As the titles show,
 * repeat values 0 to 3 mean once, weekly, monthly and yearly, and types 0, 1 and 2 are reminders,
 * birthdays and holidays.
 */
package app.calendar.model;

import android.database.DatabaseUtils;

import com.zenrovik.android.calendar.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventCursorTest {

    /** Megabit 2016 starts on Sunday 10 March 2024; Pagume 2016 on Friday 6 September 2024. */
    static final CalendarDate MEGABIT = new CalendarDate(2016, 7, 1, 7), PAGUME = new CalendarDate(2016, 13, 1, 5);

    EventDatabase db;

    @Before
    public void setUp() {
        Host.start();
        db = new EventDatabase(Host.context()).open();
        // The freshly opened database must already hold type 2 rows; the delete then leaves each
        // test with only the rows it adds.
        assertTrue(DatabaseUtils.queryNumEntries(db.database, "mainTable", "type=2") > 0);
        db.database.delete("mainTable", null, null);
    }

    /**
     * dayOfWeek matters only for weekly events here; the other events pass 0.
     */
    CalendarEvent add(int type, int repeat, String date, int dayOfWeek, String title) {
        CalendarEvent event = new CalendarEvent(type, title, date);
        event.repeat = repeat;
        event.dayOfWeek = dayOfWeek;
        db.insertEvent(event);
        return event;
    }

    static List<String> show(List<CalendarEvent> events) {
        List<String> shown = new ArrayList<>();
        for (CalendarEvent e : events)
            shown.add(e.title + " " + e.year + "/" + e.month + "/" + e.day);
        return shown;
    }

    @Test
    public void monthExpandsWeeklyMonthlyAndYearlyEventsSortedByDay() {
        add(0, 1, "2010/2/3", 1, "Mondays");
        add(0, 2, "2010/3/10", 0, "Monthly");
        add(0, 3, "2010/7/5", 0, "Yearly");
        add(1, 3, "1990/7/12", 0, "Birthday");
        add(0, 0, "2016/7/20", 0, "Once");
        add(0, 0, "2015/7/3", 0, "Last year");
        add(0, 3, "2010/8/5", 0, "Next month");

        // Megabit 2016 opens on a Sunday, so Mondays fall on days 2, 9, 16, 23 and 30. Yearly and
        // monthly reminders take the shown year, but the birthday keeps its 1990. Last year and
        // Next month are left out, and rows are sorted by day.
        assertEquals(Arrays.asList("Mondays 2016/7/2", "Yearly 2016/7/5", "Mondays 2016/7/9", "Monthly 2016/7/10",
                "Birthday 1990/7/12", "Mondays 2016/7/16", "Once 2016/7/20", "Mondays 2016/7/23",
                "Mondays 2016/7/30"), show(db.getEventsForDateOfType(MEGABIT, 0)));
    }

    @Test
    public void pagumeKeepsItsFiveOrSixDays() {
        add(0, 2, "2010/1/5", 0, "Monthly 5");
        add(0, 2, "2010/1/6", 0, "Monthly 6");
        add(1, 3, "1995/13/6", 0, "Pagume 6 birthday");
        add(0, 1, "2010/1/20", 1, "Mondays");
        add(0, 1, "2010/1/21", 5, "Fridays");

        // 2016 % 4 is 0, so this Pagume has five days. The day-6 monthly event and the 13/6
        // birthday drop out, and a Friday start puts Monday on day 4.
        assertEquals(Arrays.asList("Fridays 2016/13/1", "Mondays 2016/13/4", "Monthly 5 2016/13/5"),
                show(db.getEventsForDateOfType(PAGUME, 0)));
        // In a leap year Pagume has a sixth day: Pagume 2015 starts on Wednesday 6 September 2023.
        CalendarDate leap = new CalendarDate(2015, 13, 1, 3);
        // Pagume 2015 starts on a Wednesday, so Friday is day 3 and Monday is day 6, the leap day.
        assertEquals(Arrays.asList("Fridays 2015/13/3", "Monthly 5 2015/13/5", "Monthly 6 2015/13/6",
                "Pagume 6 birthday 1995/13/6", "Mondays 2015/13/6"), show(db.getEventsForDateOfType(leap, 0)));
        // getEventsMap keys a month's events by the day number written as a string.
        assertEquals(Arrays.asList("Monthly 6 2015/13/6", "Pagume 6 birthday 1995/13/6", "Mondays 2015/13/6"),
                show(db.getEventsMap(leap).get("6")));
    }

    @Test
    public void eventsForDateMatchExactYearlyMonthlyAndWeekly() {
        add(0, 0, "2016/7/10", 0, "Exact");
        add(0, 0, "2015/7/10", 0, "Other year");
        add(2, 3, "2012/7/10", 0, "Holiday");
        add(1, 3, "1990/7/10", 0, "Birthday");
        add(0, 2, "2016/3/10", 0, "Monthly");
        add(0, 2, "2016/3/11", 0, "Other day");
        add(0, 1, "2010/1/1", 2, "Tuesdays");
        add(0, 1, "2010/1/2", 3, "Wednesdays");

        // 10 Megabit 2016 is a Tuesday (weekday 2). Weekly rows come back with their stored date
        // rather than the matched one, so the Tuesdays entry is renamed before sorting.
        List<String> shown = show(db.getEventsForDate(new CalendarDate(2016, 7, 10, 2)));
        shown.set(shown.indexOf("Tuesdays 2010/1/1"), "Tuesdays");
        Collections.sort(shown);
        assertEquals(Arrays.asList("Birthday 1990/7/10", "Exact 2016/7/10", "Holiday 2016/7/10",
                "Monthly 2016/7/10", "Tuesdays"), shown);
    }

    @Test
    public void monthQueryFiltersByTypeAndReminder() {
        add(1, 3, "1990/7/4", 0, "Birthday");
        add(2, 3, "2012/7/5", 0, "Holiday");
        String[] titles = {"Reminder", "Silent", "Day before"};
        for (int i = 0; i < 3; i++) {
            CalendarEvent event = new CalendarEvent(0, titles[i], "2016/7/" + (6 + i));
            event.reminder = new int[]{0, 2, 1}[i];
            db.insertEvent(event);
        }

        // Type filter 0 returns all five rows, 1 returns the type 0 rows, 2 the birthday and 3 the
        // holiday. With remindFilter set, only rows with reminder 0 pass, and the birthday, which
        // was never given a reminder, is among them.
        assertEquals(5, titles(0, false).size());
        assertEquals(Arrays.asList("Reminder", "Silent", "Day before"), titles(1, false));
        assertEquals(Arrays.asList("Birthday"), titles(2, false));
        assertEquals(Arrays.asList("Holiday"), titles(3, false));
        assertEquals(Arrays.asList("Birthday", "Reminder"), titles(0, true));
        assertEquals(Arrays.asList("Reminder"), titles(1, true));
    }

    List<String> titles(int type, boolean remindFilter) {
        List<String> titles = new ArrayList<>();
        // getEventsOn(MEGABIT) yields events on days 4 to 8, so it reads the whole month and not
        // day 1 alone.
        for (CalendarEvent e : db.queryMonthCursor(2016, 7, type, remindFilter).getEventsOn(MEGABIT))
            titles.add(e.title);
        return titles;
    }

    @Test
    public void savingAContactsBirthdayAgainOverwritesIt() {
        CalendarEvent first = new CalendarEvent(1, "Abebe", "1990/9/12");
        first.extra = "42";
        long id = db.saveEvent(first);
        CalendarEvent again = new CalendarEvent(1, "Abebe K", "1990/9/13");
        again.extra = "42";
        CalendarEvent other = new CalendarEvent(1, "Kebede", "1990/9/20");
        other.extra = "43";

        // For birthdays, the contact id in extra picks the row. The same extra 42 returns the
        // first id and replaces the title and date, while 43 makes a new row.
        assertEquals(id, db.saveEvent(again));
        assertNotEquals(id, db.saveEvent(other));
        // Both birthdays show under month 9 of 2016, each keeping its 1990 year.
        assertEquals(Arrays.asList("Abebe K 1990/9/13", "Kebede 1990/9/20"),
                show(db.getEventsForDateOfType(new CalendarDate(2016, 9, 1, 4), 2)));
    }
}
