/*
 * Shows a date as four wheels for year, month, day and weekday, in either the Ethiopian (ET) or
 * the Gregorian (EU) calendar. initView inflates the layout, sets each wheel's range and labels,
 * and starts on today's date. Scrolling the year, month or day runs one shared listener that
 * resizes the day range, recomputes the weekday wheel and notifies any OnDateChangedListener.
 * Every setter ends in setPickerValues, which sets the day range before the values so that a day
 * above the old maximum is accepted.
 */
package com.zenrovik.android.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.calendar.model.CalendarDate;
import app.calendar.model.EthiopianDateConverter;

import com.zenrovik.android.calendar.R;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

public class GkaDatePicker extends FrameLayout {

    /**
     * Thirteen Ethiopian months against twelve Gregorian ones; the month wheel's maximum comes
     * from the active array's length, so month 13 exists only in ET mode.
     */
    public static final String[] amharicMonthNames = {"መሰከረም", "ጥቅምት", "ሕዳር", "ታህሳስ", "ጥር", "የካቲት", "መጋቢት", "ሚያዝያ", "ግንቦት", "ሰኔ", "ሐምሌ", "ነሐሴ", "ጳጉሜ"};
    public static final String[] englishMonthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Both weekday arrays start on Monday, matching the Monday-is-1 numbering that getToday
     * produces for the Gregorian case.
     */
    public static final String[] amharicDayOfWeekNames = {"ሰኞ", "ማክሰ", "ረቡዑ", "ሐሙስ", "አርብ", "ቅዳሜ", "እሁድ"};
    public static final String[] englishDayOfWeekNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Static, so these two arrays are shared by every instance, and initView and setCalendarType
     * in any instance overwrite them.
     */
    public static String[] monthNames;
    public static String[] dayOfWeekNames;
    public CalendarType calendarType = CalendarType.ET;
    /**
     * Shared by the year, month and day wheels. Only a year or month change resizes the day range,
     * and the day is read after that, so it reflects the range the new month allows before the
     * weekday is computed and reported.
     */
    public NumberPicker.OnValueChangeListener valueChangeListener = (picker, oldVal, newVal) -> {
        if (oldVal != newVal) {
            boolean shouldUpdateDayRange = picker.getId() != R.id.dayPicker;

            int year = getYear();
            int month = getMonth();

            if (shouldUpdateDayRange) {
                updateDayRange(year, month);
            }
            int day = getDay();

            // The weekday wheel has no listener of its own, so setting it here starts no further
            // round of updates.
            int dayOfWeek = computeDayOfWeek(year, month, day);
            this.dayOfWeekPicker.setValue(dayOfWeek);

            // Optional; the values passed are in the active calendar, not converted.
            if (this.dateChangedListener != null) {
                this.dateChangedListener.onDateChanged(year, month, day);
            }
        }
    };
    public NumberPicker yearPicker;
    public NumberPicker monthPicker;
    public NumberPicker dayPicker;
    public NumberPicker dayOfWeekPicker;
    public View rootView;
    public LayoutInflater inflater;
    public EthiopianDateConverter converter;
    public OnDateChangedListener dateChangedListener;

    public GkaDatePicker(Context context) {
        super(context);
        initView();
    }

    public GkaDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GkaDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public GkaDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    // Day of week from 1 to 7, derived from the converter's day number
    public final int computeDayOfWeek(int year, int month, int day) {
        // The day count of the date in the active calendar; its remainder mod 7 picks the weekday,
        // so consecutive dates step through 1 to 7 and wrap back to 1.
        double days = calendarType == CalendarType.ET ?
                converter.ethiopicToJulianDay(year, month, day) :
                converter.gregorianToJulianDay(year, month, day);
        return (int) (days % 7.0) + 1;
    }

    public final void initView() {
        // Full width, with height following the inflated wheels.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so it has no layout parent until addView at the end of this
        // method.
        rootView = this.inflater.inflate(R.layout.gka_date_picker, null);

        this.yearPicker = rootView.findViewById(R.id.yearPicker);
        this.monthPicker = rootView.findViewById(R.id.monthPicker);
        this.dayPicker = rootView.findViewById(R.id.dayPicker);
        this.dayOfWeekPicker = rootView.findViewById(R.id.dayWeekPicker);

        // initView runs from the constructors while calendarType still holds its ET default, so
        // the Amharic names are always the ones loaded first.
        monthNames = calendarType == CalendarType.ET ?
                amharicMonthNames :
                englishMonthNames;

        dayOfWeekNames = calendarType == CalendarType.ET ?
                amharicDayOfWeekNames :
                englishDayOfWeekNames;

        // Must exist before setDate(getToday()) below, which converts today's date through it.
        converter = new EthiopianDateConverter();

        // Years are limited to 1000 to 3000 in both calendars.
        yearPicker.setMinValue(1000);
        yearPicker.setMaxValue(3000);
        yearPicker.setFormatter(value -> String.valueOf(value));
        yearPicker.setFadingEdgeEnabled(true);
        yearPicker.setScrollerEnabled(true);

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(monthNames.length);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setFadingEdgeEnabled(true);
        monthPicker.setScrollerEnabled(true);

        // No maximum yet; updateDayRange sets it from the month once a date is applied.
        dayPicker.setMinValue(1);
        dayPicker.setFadingEdgeEnabled(true);
        dayPicker.setScrollerEnabled(true);

        dayOfWeekPicker.setMinValue(1);
        dayOfWeekPicker.setMaxValue(dayOfWeekNames.length);
        dayOfWeekPicker.setDisplayedValues(dayOfWeekNames);
        // The weekday wheel is derived from the date and is not scrolled by hand.
        dayOfWeekPicker.setScrollerEnabled(false);
        // Applied before the listeners are attached, so the starting date does not fire
        // dateChangedListener.
        setDate(getToday());

        yearPicker.setOnValueChangedListener(valueChangeListener);
        monthPicker.setOnValueChangedListener(valueChangeListener);
        dayPicker.setOnValueChangedListener(valueChangeListener);

        addView(rootView);
    }

    /**
     * Sets the day wheel's maximum for a month. ET months have 30 days except month 13, which has
     * 6 when year % 4 is 3 and 5 otherwise, for example 2015 gives 6 and 2016 gives 5.
     */
    public final void updateDayRange(int year, int month) {
        int maxDays;
        if (calendarType == CalendarType.ET) {
            // The 13th Ethiopian month has 6 days in leap years, 5 otherwise
            maxDays = month == 13 ? (year % 4 == 3 ? 6 : 5) : 30;
        } else {
            // Index 0 is padding so months 1 to 12 index directly. Leap years are the Gregorian
            // ones, for example 2024 and 2000 give February 29 but 1900 does not.
            int[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            maxDays = month == 2 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : daysInMonth[month];
        }

        dayPicker.setMaxValue(maxDays);
    }

    public void setPickerValues(int year, int month, int day, int dayOfWeek) {
        // The range goes first so a day such as 31 is not limited by the previous month's maximum.
        updateDayRange(year, month);

        yearPicker.setValue(year);
        monthPicker.setValue(month);
        dayPicker.setValue(day);
        dayOfWeekPicker.setValue(dayOfWeek);
    }

    /**
     * With convert set, the parts are taken from the other calendar: in ET mode they are Gregorian
     * and turned into Ethiopic, in EU mode the reverse. The converted array goes to
     * setDate(double[]), which reads entries 0 to 2 as the date and entry 4 as the weekday.
     */
    public void setDateFromParts(int year, int month, int day, boolean convert) {
        if(convert) {
            setDate(calendarType == CalendarType.ET ?
                    converter.gregorianToEthiopic(year, month, day) :
                    converter.ethiopicToGregorian(year, month, day));
        } else
            setPickerValues(year, month, day, computeDayOfWeek(year, month, day));
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.dateChangedListener = listener;
    }

    /**
     * Without resetDate the wheel values keep their numbers and are not converted. The weekday
     * maximum stays 7 because both name arrays have seven entries.
     */
    public void setCalendarType(CalendarType type, boolean resetDate) {
        calendarType = type;

        monthNames = type == CalendarType.ET ?
                amharicMonthNames :
                englishMonthNames;

        dayOfWeekNames = type == CalendarType.ET ?
                amharicDayOfWeekNames :
                englishDayOfWeekNames;

        monthPicker.setMaxValue(monthNames.length);
        monthPicker.setDisplayedValues(monthNames);

        dayOfWeekPicker.setDisplayedValues(dayOfWeekNames);

        if(resetDate) setDate(getToday());
    }

    public void resetToToday() {
        setDate(getToday());
    }

    public void setDateComputeWeekday(int year, int month, int day){
        setPickerValues(year, month, day, computeDayOfWeek(year, month, day));
    }

    /**
     * Order is year, month, day, weekday.
     */
    public int[] getDate() {
        return new int[] { yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue(), dayOfWeekPicker.getValue() };
    }

    public CalendarDate getDateMeta() {
        return new CalendarDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue(), dayOfWeekPicker.getValue());
    }

    public int getDay() {
        return dayPicker.getValue();
    }

    public int getDayOfWeek() {
        return dayOfWeekPicker.getValue();
    }

    public int getMonth() {
        return monthPicker.getValue();
    }

    /**
     * The Gregorian branch fills year, month from 1 to 12 (Calendar.MONTH counts from 0), day, era
     * and a Monday-is-1 weekday, matching the slots setDate(double[]) reads.
     */
    public double[] getToday() {
        Calendar g = Calendar.getInstance();
        if(calendarType == CalendarType.ET)
            return converter.gregorianToEthiopic(g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH));
        else {
            // Calendar counts Sunday as 1; shift so Monday is 1 and Sunday is 7
            int dayOfWeek = g.get(Calendar.DAY_OF_WEEK) - 1;
            return new double[] { g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH), g.get(Calendar.ERA), dayOfWeek == 0 ? 7 : dayOfWeek };
        }
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    public void setDate(CalendarDate date) {
        setDateComputeWeekday(date.year, date.month, date.day);
    }

    public void setDate(double[] date) {
        // Entry 3 is skipped; only the date and the weekday in entry 4 are used.
        setPickerValues((int) date[0], (int) date[1], (int) date[2], (int) date[4]);
    }

    /**
     * Changing the type this way always resets to today's date in the new calendar.
     */
    public void setType(CalendarType type) {
        setCalendarType(type, true);
    }

    public enum CalendarType {
        ET, EU
    }

    public interface OnDateChangedListener {
        void onDateChanged(int year, int month, int day);
    }
}
