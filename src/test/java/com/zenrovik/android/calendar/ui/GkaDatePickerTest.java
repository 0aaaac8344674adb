package com.zenrovik.android.calendar.ui;

import com.zenrovik.android.calendar.Host;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GkaDatePickerTest {

    GkaDatePicker picker;

    @Before
    public void setUp() {
        Host.start();
        picker = new GkaDatePicker(Host.context());
    }

    int daysIn(int year, int month) {
        picker.setDateFromParts(year, month, 1, false);
        return picker.dayPicker.getMaxValue();
    }

    @Test
    public void dayRangeFollowsTheCalendar() {
        assertEquals(30, daysIn(2016, 1));
        assertEquals(30, daysIn(2016, 12));
        assertEquals(6, daysIn(2015, 13));
        assertEquals(5, daysIn(2016, 13));
        picker.setType(GkaDatePicker.CalendarType.EU);
        assertEquals(29, daysIn(2024, 2));
        assertEquals(28, daysIn(2023, 2));
        assertEquals(31, daysIn(2023, 1));
        assertEquals(30, daysIn(2023, 4));
        assertEquals(31, daysIn(2023, 12));
    }

    @Test
    public void setDateFromPartsConvertsBetweenCalendars() {
        picker.setDateFromParts(2016, 13, 1, false);
        picker.setDateFromParts(2024, 2, 29, true);
        assertEquals("[2016, 6, 21, 4]", Arrays.toString(picker.getDate()));
        picker.setDateFromParts(2016, 4, 28, false);
        assertEquals("[2016, 4, 28, 7]", Arrays.toString(picker.getDate()));

        picker.setType(GkaDatePicker.CalendarType.EU);
        picker.setDateFromParts(2015, 13, 6, true);
        assertEquals("[2023, 9, 11, 1]", Arrays.toString(picker.getDate()));
        picker.setDateFromParts(2024, 9, 11, false);
        assertEquals("[2024, 9, 11, 3]", Arrays.toString(picker.getDate()));
    }

    @Test
    public void turningToAShorterMonthReportsTheClampedDay() {
        int[] told = new int[1];
        picker.setOnDateChangedListener((year, month, day) -> told[0] = year * 10000 + month * 100 + day);
        picker.setDateFromParts(2016, 4, 7, false);

        picker.monthPicker.setValue(13);
        picker.valueChangeListener.onValueChange(picker.monthPicker, 4, 13);

        // Pagume 5, 2016 is Tuesday 10 September 2024.
        assertEquals("[2016, 13, 5, 2]", Arrays.toString(picker.getDate()));
        assertEquals(20161305, told[0]);
    }
}
