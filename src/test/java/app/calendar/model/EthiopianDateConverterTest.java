/*
 * Checks EthiopianDateConverter in both directions against a plain day count, and checks its
 * Gregorian leap-year rule.
 */
package app.calendar.model;

import java.time.LocalDate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EthiopianDateConverterTest {

    static final EthiopianDateConverter converter = new EthiopianDateConverter();

    /** year/month/day and the weekday at index 4 (1 Monday .. 7 Sunday). */
    static String ymdw(double[] date) {
        return (int) date[0] + "/" + (int) date[1] + "/" + (int) date[2] + " w" + (int) date[4];
    }

    /** Counts days from 1 Meskerem 2000 (12 Sept 2007), Pagume having 6 days when year % 4 == 3. */
    @Test
    public void everyDayThrough2100MatchesDayCounting() {
        LocalDate g = LocalDate.of(2007, 9, 12);
        int year = 2000, month = 1, day = 1;
        // Every day is checked both ways through 31 December 2100, so the count crosses 2100, a
        // century year with no 29 February.
        while (g.getYear() <= 2100) {
            int weekday = g.getDayOfWeek().getValue();
            assertEquals(year + "/" + month + "/" + day + " w" + weekday,
                    ymdw(converter.gregorianToEthiopic(g.getYear(), g.getMonthValue(), g.getDayOfMonth())));
            assertEquals(g.getYear() + "/" + g.getMonthValue() + "/" + g.getDayOfMonth() + " w" + weekday,
                    ymdw(converter.ethiopicToGregorian(year, month, day)));
            g = g.plusDays(1);
            // Months 1 to 12 have 30 days, and month 13 has 6 days when year % 4 == 3, else 5. So
            // 2003/13/6 is followed by 2004/1/1, and 2004/13/5 by 2005/1/1.
            if (++day > (month < 13 ? 30 : year % 4 == 3 ? 6 : 5)) {
                day = 1;
                if (++month > 13) {
                    month = 1;
                    year++;
                }
            }
        }
    }

    @Test
    public void gregorianLeapYears() {
        // Century years are leap years only when divisible by 400: 2000 is, while 1900 and 2100
        // are not.
        assertFalse(converter.isLeapYear(1900));
        assertTrue(converter.isLeapYear(2000));
        assertTrue(converter.isLeapYear(2024));
        assertFalse(converter.isLeapYear(2023));
        assertFalse(converter.isLeapYear(2100));
    }
}
