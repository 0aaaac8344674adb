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

    @Test
    public void convertsKnownDatesBothWays() {
        String[][] facts = {
                {"2016/1/1 w2", "2023/9/12 w2"},   // new year after the leap year 2015
                {"2017/1/1 w3", "2024/9/11 w3"},
                {"2016/4/28 w7", "2024/1/7 w7"},   // Genna falls on 28 Tahsas after a leap year
                {"2016/4/22 w1", "2024/1/1 w1"},
                {"2016/4/21 w7", "2023/12/31 w7"},
                {"2016/6/21 w4", "2024/2/29 w4"},
                {"2015/13/6 w1", "2023/9/11 w1"},  // Pagume 6 of a leap year
                {"2016/13/5 w2", "2024/9/10 w2"}};
        for (String[] fact : facts) {
            int[] e = parts(fact[0]), g = parts(fact[1]);
            assertEquals(fact[0], ymdw(converter.gregorianToEthiopic(g[0], g[1], g[2])));
            assertEquals(fact[1], ymdw(converter.ethiopicToGregorian(e[0], e[1], e[2])));
        }
    }

    static int[] parts(String date) {
        String[] p = date.split("[/ w]+");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    /** Counts days from 1 Meskerem 2000 (12 Sept 2007), Pagume having 6 days when year % 4 == 3. */
    @Test
    public void everyDayThrough2100MatchesDayCounting() {
        LocalDate g = LocalDate.of(2007, 9, 12);
        int year = 2000, month = 1, day = 1;
        while (g.getYear() <= 2100) {
            int weekday = g.getDayOfWeek().getValue();
            assertEquals(year + "/" + month + "/" + day + " w" + weekday,
                    ymdw(converter.gregorianToEthiopic(g.getYear(), g.getMonthValue(), g.getDayOfMonth())));
            assertEquals(g.getYear() + "/" + g.getMonthValue() + "/" + g.getDayOfMonth() + " w" + weekday,
                    ymdw(converter.ethiopicToGregorian(year, month, day)));
            g = g.plusDays(1);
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
        assertFalse(converter.isLeapYear(1900));
        assertTrue(converter.isLeapYear(2000));
        assertTrue(converter.isLeapYear(2024));
        assertFalse(converter.isLeapYear(2023));
        assertFalse(converter.isLeapYear(2100));
    }
}
