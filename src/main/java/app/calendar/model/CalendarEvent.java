/*
 * Models one event with Ethiopian date fields, an hour and minute, and remindTime, the Gregorian
 * epoch milliseconds for that date and time in the default time zone. Every constructor goes
 * through init, which sets repeat and reminder by type and then fills the date from a string or a
 * CalendarDate. setDate and parseDate both end in setTime, so remindTime follows any date change.
 * Gson maps all public fields to and from JSON.
 */
package app.calendar.model;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.internal.Streams;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarEvent {
    public int id, year, month, day, dayOfWeek = 0, hour = 7, minute = 0;
    public int type = 1, repeat, reminder;
    public String title = "", contact = "", note = "", extra = "";
    public long remindTime;

    public CalendarEvent(int type) {
        init(type, "", null, "", false);
    }

    public CalendarEvent(int type, CalendarDate date) {
        init(type, "", date, "", false);
    }

    public CalendarEvent(int type, String title) {
        init(type, title, null, "", false);
    }

    public CalendarEvent(int type, String title, String date) {
        init(type, title, null, date, false);
    }

    public void setDate(CalendarDate date){
        year = date.year;
        month = date.month;
        day = date.day;
        dayOfWeek = date.dayOfWeek;
        // Recomputes remindTime for the new date while keeping the current hour and minute.
        setTime(hour, minute);
    }

    public CalendarDate toCalendarDate(){
        return new CalendarDate(year, month, day, dayOfWeek);
    }

    public static CalendarEvent fromJson(Object json) {
        Gson gson = new Gson();
        return gson.fromJson("" + json, CalendarEvent.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        StringWriter stringWriter = new StringWriter();
        try {
            // Gson's writer can raise IOException, which is rethrown unchecked as JsonIOException.
            gson.toJson(this, CalendarEvent.class, gson.newJsonWriter(Streams.writerForAppendable(stringWriter)));
        } catch (IOException ioEx) {
            throw new JsonIOException(ioEx);
        }
        return stringWriter.toString();
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        double[] ethiopic = new EthiopianDateConverter().ethiopicToGregorian(year, month, day);
        // The converter returns a 1-based Gregorian month while GregorianCalendar counts months
        // from 0, hence the -1.
        GregorianCalendar calendar = new GregorianCalendar((int)ethiopic[0], (int)ethiopic[1]-1, (int)ethiopic[2], hour, minute);
        remindTime = calendar.getTimeInMillis();
    }

    public int getHour(){
        // "HH" is the hour of the day, 0 to 23: 13:00 gives 13 and 00:30 gives 0.
        SimpleDateFormat formatter = new SimpleDateFormat("HH", Locale.getDefault());
        return Integer.parseInt(formatter.format(remindTime));
    }

    public int getMinute(){
        SimpleDateFormat formatter = new SimpleDateFormat("mm", Locale.getDefault());
        return Integer.parseInt(formatter.format(remindTime));
    }

    public String getTimeText(){
        // "hh" is the 12-hour clock with no AM/PM mark, so 13:05 and 01:05 both show as "01:05".
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm", Locale.getDefault());
        return formatter.format(remindTime);
    }

    public final void init(int type, String title, CalendarDate date, String formatedDate, boolean isGreg){
        this.type = type;
        this.title = title;
        // Type 1 forces repeat 3; other types keep the repeat already in the field, which is 0 for
        // a new object.
        if (type == 1)
            this.repeat = 3;
        this.reminder = type == 1 ? 0 : 2;

        // The string is parsed before the CalendarDate is applied, so when both are given the
        // CalendarDate wins.
        if (!formatedDate.isEmpty())
            parseDate(formatedDate, isGreg);

        if (date != null)
            setDate(date);
    }

    public void parseDate(String date, boolean isGreg) {
        // Takes the last three parts as year, month and day, so "2013-05-12" gives 2013, 5 and 12.
        String[] dateArray = date.split(date.contains("/") ? "/" : "-");

        try {
            year = Integer.parseInt((dateArray[dateArray.length - 3]));
        } catch (Exception ex) {
            // Only the year is guarded: "5/12" has no third-from-last part and falls back to this
            // year, while a bad month or day still throws.
            year = isGreg? 2021 : 2013;
        }
        month = Integer.parseInt((dateArray[dateArray.length - 2]));
        day = Integer.parseInt(dateArray[dateArray.length - 1]);

        if (isGreg) {
            EthiopianDateConverter converter = new EthiopianDateConverter();
            double[] ethiopicDate = converter.gregorianToEthiopic(year, month, day);
            year = (int) ethiopicDate[0];
            month = (int) ethiopicDate[1];
            day = (int) ethiopicDate[2];
        }

        setTime(hour, minute);
    }
}
