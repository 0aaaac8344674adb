/*
 * Abstract base for month providers. It holds a date converter, fixed Amharic and English name
 * tables, and MonthInfo, an integer list that describes one month. Subclasses answer getMonthInfo
 * for a month counted from the current one.
 */
package app.calendar.model;

import java.util.ArrayList;

public abstract class CalendarNames {

    public EthiopianDateConverter converter;

    /**
     * Index 0 and the last index are empty, so month numbers 1..13 index the table directly.
     */
    public final static String[] amharicMonths = new String[]{
            "", "\u1218\u1230\u12a8\u1228\u121d", "\u1325\u1245\u121d\u1275", "\u1215\u12f3\u122d",
            "\u1273\u1205\u1233\u1235", "\u1325\u122d", "\u12e8\u12ab\u1272\u1275", "\u1218\u130b\u1262\u1275",
            "\u121a\u12eb\u12dd\u12eb", "\u130d\u1295\u1266\u1275", "\u1230\u1294", "\u1210\u121d\u120c",
            "\u1290\u1210\u1234", "\u1333\u1309\u121c", ""
    };

    public final static String[] amharicWeekdays = new String[]{
            "", "\u1230\u129e", "\u121b\u12ad\u1230\u129e", "\u1228\u1261\u12d1", "\u1210\u1219\u1235",
            "\u12a0\u122d\u1265", "\u1245\u12f3\u121c", "\u12a5\u1201\u12f5", ""
    };

    /**
     * Weekday numbers run from 1 for Monday to 7 for Sunday, with 0 and 8 empty.
     */
    public final static String[] englishWeekdays = new String[]{
            "", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday", ""
    };

    public final static String[] englishMonths = new String[]{
            "", "January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December", ""
    };

    public abstract MonthInfo getMonthInfo(final int monthOffset);

    public static boolean isToday(MonthInfo monthInfo, int day){
        // Only the day and an offset of 0 are compared, so this relies on offset 0 meaning the
        // month that contains today.
        return day == CalendarDate.today.day && monthInfo.offset == 0;
    }

    public static class MonthInfo {


        public MonthInfo(int offset, ArrayList<Integer> parts) {
            // The list is stored as given, not copied, so later changes by the caller show through
            // getPart.
            dateParts = parts;
            this.offset = offset;
        }

        public CalendarDate toCalendarDate(){
            return new CalendarDate(this);
        }

        public int getPart(int which){
            return dateParts.get(which);
        }

        public ArrayList<Integer> dateParts = new ArrayList<>();
        public int offset = 0;
    }
}
