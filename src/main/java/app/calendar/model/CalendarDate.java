/*
 * Holds an Ethiopian date as year, month, day, a kind flag and a weekday, and formats it with the
 * Amharic name tables in CalendarNames. It is built from raw numbers, from a MonthInfo's parts or
 * from the converter's result array. The static today is the device clock's date, converted once
 * to Ethiopian.
 */
package app.calendar.model;

import java.util.Calendar;

public class CalendarDate {

    /**
     * Set once when the class initialises and not recomputed in this class, so every reader sees
     * that first value.
     */
    public static CalendarDate today = currentDate();

    public int year, month, day, kind = 1, dayOfWeek = 0;

    public CalendarDate(int year, int month, int day, int kind, int dayOfWeek) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.kind = kind;
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Passes the field's own kind, which the field initializer has already set to 1 before this
     * body runs.
     */
    public CalendarDate(int year, int month, int day, int dayOfWeek) {
        set(year,month, day, kind, dayOfWeek);
    }

    public final void set(int year, int month, int day, int kind, int dayOfWeek) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.kind = kind;
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Part order is 0 day, 1 month, 2 year, 3 kind and 4 weekday.
     */
    public CalendarDate(CalendarNames.MonthInfo monthInfo) {
        set(monthInfo.getPart(2), monthInfo.getPart(1), monthInfo.getPart(0),
                monthInfo.getPart(3), monthInfo.getPart(4));
    }

    public static CalendarDate currentDate(){
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives the 1..12 month the converter expects.
        double[] ethiopic = new EthiopianDateConverter().gregorianToEthiopic(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        return new CalendarDate((int) ethiopic[0], (int) ethiopic[1], (int) ethiopic[2], (int) ethiopic[3], (int) ethiopic[4]);
    }

    public String formatMonth(int forMonth){
        String yearText = "";
        // The year is appended only when it differs from the argument: with year 2016,
        // formatMonth(2016) gives just the month name and formatMonth(2015) gives the name plus ",
        // 2016".
        if (forMonth != year)
            yearText = ", " + year;

        return CalendarNames.amharicMonths[month] + yearText;
    }

    public String format(){
        String weekdayText = "";
        if (dayOfWeek > 0)
            weekdayText = CalendarNames.amharicWeekdays[dayOfWeek] + "\u1363 ";

        return weekdayText + CalendarNames.amharicMonths[month] + " " + day + ", " + year;
    }

    @Override
    public String toString() {
        return (year + "/" + month + "/"
                + day);
    }

}
