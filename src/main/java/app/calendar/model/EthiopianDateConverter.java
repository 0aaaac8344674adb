/*
 * Converts dates between the Ethiopian and Gregorian calendars through a Julian day count. Each
 * direction first reduces its input to that count and then splits the count into the other
 * calendar's fields. Both conversions return five doubles: year, month, day, an era flag and a
 * weekday equal to the count mod 7 plus 1.
 */
package app.calendar.model;

import static java.lang.Math.floor;

public class EthiopianDateConverter {

    public double ethiopicToJulianDay(double ethYear, double ethMonth, double ethDay) {
        // Every Ethiopian month has 30 days and every fourth year adds a day. The term 30 * month
        // - 31 + day is the 0-based day of the year, so month 1 day 1 adds 0 and month 13 day 5
        // adds 364.
        return (1724221 + (365 * (ethYear - 1)) + Math.floor(ethYear / 4) + (30 * ethMonth)) + ethDay - 31;
    }
    
    public double[] ethiopicToGregorian(double year, double month, double day) {
        
        double julianDay = ethiopicToJulianDay(year, month, day);
        double afterEpoch, depoch, dcycle, dqc, dcent, dquad, dyear, quadFraction, yearday, lateInQuad,
        year_gregorian, cycleFraction, beforeMarch, gregorian_month, gregorian_day, dayOfYear, ethiopic_weekday;
        
        // February's length is set once the Gregorian year is known.
        int[] daysArray = new int[]{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        
        afterEpoch = julianDay >= 1721791 ? 1 : 0;
        depoch = julianDay - 1721426;
        // 146097, 36524, 1461 and 365 are the day counts of 400, 100, 4 and 1 Gregorian years, and
        // 730485 is five 400-year blocks. Each mod takes the remainder inside the next larger
        // block.
        dcycle = mod(depoch, 730485);
        dqc = mod(depoch, 146097);
        dcent = mod(dqc, 36524);
        dquad = mod(dcent, 1461);
        dyear = mod(dquad, 365);
        // quadFraction reaches 1 only on day 1460 of a four-year block. There yearday becomes 365
        // and the year sum subtracts 1, so that day stays in the block's fourth year.
        quadFraction = dquad / 1460;
        yearday = floor(quadFraction) * 365 + dyear;
        lateInQuad = floor(dquad / 1095);
        year_gregorian = floor(dquad / 365)
                + (floor(dcent / 1461) * 4 + (floor(dqc / 36524) * 100 + floor(depoch / 146097) * 400))
                - floor(quadFraction);
        cycleFraction = dcycle / 730484;
        year_gregorian = year_gregorian - floor(cycleFraction) + 1;
        
        // beforeMarch is 1 when yearday is at most 58 plus lateInQuad, which is through February
        // 28, or through February 29 in the block's last year.
        beforeMarch = floor((lateInQuad + 364 - yearday) / 306);
        gregorian_day = 31;
        gregorian_month = (floor(((yearday - lateInQuad) * 5 + 13) / 153) + 1) * (1 - beforeMarch)
                + (floor(yearday / 31) + 1) * beforeMarch;
        dayOfYear = 1 - floor(cycleFraction) + yearday;
        
        if (dcent != 0 || dayOfYear != 0 || dqc == 0) {
            daysArray[2] = isLeapYear(year_gregorian) ? 29 : 28;
            gregorian_day = dayOfYear;
            // walk through the months; past December the day of year is kept
            for (int i = 1; ; i++) {
                if (i > 12) {
                    gregorian_day = dayOfYear;
                    break;
                }
                if (gregorian_day <= daysArray[i]) {
                    // The formula above takes every fourth year as leap, so it is a month early
                    // on the 1st of March..December in 1900 or 2100; the walk knows the month.
                    gregorian_month = i;
                    break;
                }
                gregorian_day -= daysArray[i];
            }
        } else {
            gregorian_month = 12;
        }
        
        ethiopic_weekday = julianDay % 7 + 1;
        return new double[]{
            year_gregorian, gregorian_month, gregorian_day,
            afterEpoch, ethiopic_weekday
        };
    }
    
    public double[] gregorianToEthiopic(double gregorian_year, double gregorian_month, double gregorian_day) {
        
        double julianDay = gregorianToJulianDay(gregorian_year, gregorian_month, gregorian_day);
        double ethiopic_offset, ethiopic_year, num_tahoshat, yearDay, ethiopic_month, ethiopic_day, ethiopic_weekday;
        
        ethiopic_offset = julianDay >= 1724221 ? 1723856 : -285019;
        
        // Example: a count of 1724221 takes offset 1723856 and leaves 365. That gives year 1,
        // yearDay 0, month 1 and day 1, which ethiopicToJulianDay(1, 1, 1) maps back to 1724221.
        num_tahoshat = mod(julianDay - ethiopic_offset, 1461);
        yearDay = mod(num_tahoshat, 365) + (365 * floor(num_tahoshat / 1460));
        // Day 1460 of a block gives yearDay 365, which is month 13 day 6, and the last term keeps
        // it in the same year as days 1095..1459.
        ethiopic_year = (floor((julianDay - ethiopic_offset) / 1461) * 4) + floor(num_tahoshat / 365) - floor(num_tahoshat / 1460);
        
        ethiopic_month = floor(yearDay / 30) + 1;
        ethiopic_day = mod(yearDay, 30) + 1;
        ethiopic_weekday = julianDay % 7 + 1;
        
        return new double[]{
            ethiopic_year, ethiopic_month, ethiopic_day,
            julianDay >= 1724221 ? 1 : 0, ethiopic_weekday
        };
    }
    
    public double gregorianToJulianDay(double year, double month, double day) {
        double priorYear, leapDay, beforeMarch, dayOfYear, yearStart, julianDay;
        priorYear = year - 1;
        // 1 in a leap year, else 0
        leapDay = floor(year / 4) - floor(priorYear / 4) - floor(year / 100) + floor(priorYear / 100)
                + floor(year / 400) - floor(priorYear / 400);
        beforeMarch = floor((14 - month) / 12);
        // For January and February the day of year is 31 * (month - 1) + day - 1. From March on,
        // the floor term adds the extra days of the 31-day months, so December 1 in a common year
        // is 5 + 270 + 59 = 334.
        dayOfYear = (floor((month * 3 - 7) / 5) + ((month - 3) * 30 + (leapDay + 59))) * (1 - beforeMarch)
                + (month - 1) * (31 * beforeMarch) + day - 1;
        yearStart = floor(priorYear / 4) + (priorYear * 365 + 1721426) - floor(priorYear / 100);
        julianDay = floor(priorYear / 400) + yearStart + dayOfYear;
        return julianDay;
    }
    
    public double mod(double number, double divider) {
        // Floored remainder: mod(-1, 7) is 6, where -1 % 7 would be -1.
        return number - floor(number / divider) * divider;
    }
    
    public boolean isLeapYear(double year) {
        return (year % 4 == 0) && (!(year % 100 == 0) || (year % 400 == 0));
    }
   
}
