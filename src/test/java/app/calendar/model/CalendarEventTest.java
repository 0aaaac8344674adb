/*
 * Checks how CalendarEvent parses dates and how it survives a JSON round trip, with results
 * written as Ethiopian year/month/day.
 */
package app.calendar.model;

import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CalendarEventTest {

    static String parsed(String date, boolean isGreg) {
        CalendarEvent event = new CalendarEvent(0);
        event.parseDate(date, isGreg);
        return event.year + "/" + event.month + "/" + event.day;
    }

    static long millis(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar months start at 0, hence month - 1; the time is in the default time
        // zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void parseDateReadsGregorianOrEthiopianWithDefaultYear() {
        // With isGreg true, Gregorian input is converted, so 20 May 1990 becomes 1982/9/12 with
        // either separator. Input without a year takes the default year and gives 2013.
        assertEquals("1982/9/12", parsed("1990-05-20", true));
        assertEquals("1982/9/12", parsed("1990/5/20", true));
        assertEquals("2013/9/12", parsed("--05-20", true));
        // With isGreg false the numbers are kept as the Ethiopian month and day, under the same
        // default year.
        assertEquals("2013/5/20", parsed("05-20", false));
        CalendarEvent event = new CalendarEvent(0, "Dentist", "2015/13/6");
        // A date passed to the constructor also sets remindTime: 2015/13/6 is 11 September 2023,
        // at 7:00.
        assertEquals(millis(2023, 9, 11, 7, 0), event.remindTime);
    }

    @Test
    public void jsonRoundTripKeepsEveryField() {
        CalendarEvent event = new CalendarEvent(1, "Abebe", "2015/13/6");
        event.id = 9;
        event.dayOfWeek = 1;
        event.reminder = 1;
        event.contact = "0911";
        event.note = "cake";
        event.extra = "42";
        event.setTime(15, 30);

        CalendarEvent copy = CalendarEvent.fromJson(event.toJson());

        // repeat is never set on this event, yet it comes back as 3.
        assertEquals("9 1 2015/13/6 w1 15:30 3 1 Abebe 0911 cake 42", copy.id + " " + copy.type + " "
                + copy.year + "/" + copy.month + "/" + copy.day + " w" + copy.dayOfWeek + " " + copy.hour + ":"
                + copy.minute + " " + copy.repeat + " " + copy.reminder + " " + copy.title + " " + copy.contact
                + " " + copy.note + " " + copy.extra);
        // remindTime follows setTime and moves to 15:30 on the same day.
        assertEquals(millis(2023, 9, 11, 15, 30), copy.remindTime);
        assertEquals(15, copy.getHour());
        assertEquals(30, copy.getMinute());
    }
}
