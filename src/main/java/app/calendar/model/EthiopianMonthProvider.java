/*
 * Builds the MonthInfo for the Ethiopian month a given number of months away from today's,
 * including its first day's weekday and its length.
 */
package app.calendar.model;

import java.util.ArrayList;

public class EthiopianMonthProvider extends CalendarNames {

    public EthiopianMonthProvider() {
        converter = new EthiopianDateConverter();
    }

    @Override
    public MonthInfo getMonthInfo(int offset) {

        // Months are counted as year * 13 + month - 1. From year 2016 month 13, an offset of 1
        // gives 26221, which divides into year 2017, month 1.
        int total_months = (CalendarDate.today.year * 13) + CalendarDate.today.month + offset - 1;
        int year = total_months / 13;
        int month = total_months % 13 + 1;

        // Month 13 has 6 days when year % 4 is 3 and 5 otherwise; all other months have 30.
        int last_day = month == 13 ? year % 4 == 3 ? 6 : 5 : 30;

        double first_day = converter.ethiopicToJulianDay(year, month, 1);

        ArrayList<Integer> dateParts = new ArrayList<>();
        dateParts.add(0, 1);
        dateParts.add(1, month);
        dateParts.add(2, year);
        dateParts.add(3, 1);
        dateParts.add(4, (int)(first_day % 7 + 1));
        dateParts.add(5, last_day);

        return new MonthInfo(offset, dateParts);
    }
}
