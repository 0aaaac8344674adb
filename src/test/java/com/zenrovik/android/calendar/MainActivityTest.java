package com.zenrovik.android.calendar;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.CalendarNames;
import app.calendar.model.EventDatabase;
import app.calendar.view.BaseCalendarFragment;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** The day cells of the month page at this offset from today's month, by their text. */
    static List<View> dayCells(int offset) {
        RecyclerView grid = BaseCalendarFragment.pageCache.get(offset).getView().findViewById(R.id.recyclerView);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView day = cell.findViewById(R.id.textDay);
            if (cell.getVisibility() == View.VISIBLE && day.getText().toString().matches("\\d\\d"))
                cells.add(cell);
        }
        return cells;
    }

    @Test
    public void startsOnTheCurrentEthiopianMonthWithTodaysEvents() {
        CalendarDate today = CalendarDate.currentDate();
        EventDatabase database = new EventDatabase(Host.context()).open();
        database.saveEvent(new CalendarEvent(0, "Dentist", today.year + "/" + today.month + "/" + today.day));

        MainActivity activity = Host.launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(CalendarNames.amharicMonths[today.month], toolbar.getTitle().toString());
        List<View> cells = dayCells(0);
        assertEquals(today.month == 13 ? (today.year % 4 == 3 ? 6 : 5) : 30, cells.size());
        TextView todayCell = cells.get(today.day - 1).findViewById(R.id.textDay);
        assertEquals(String.format(Locale.US, "%02d", today.day), todayCell.getText().toString());
        assertEquals(Typeface.BOLD, todayCell.getTypeface().getStyle() & Typeface.BOLD);

        LocalDate now = LocalDate.now();
        String gregorian = ((TextView) activity.findViewById(R.id.dateTextEU)).getText().toString();
        assertTrue(gregorian, gregorian.endsWith(now.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                + " " + now.getDayOfMonth() + ", " + now.getYear()));
        String ethiopian = ((TextView) activity.findViewById(R.id.dateTextET)).getText().toString();
        assertTrue(ethiopian, ethiopian.contains(CalendarNames.amharicMonths[today.month] + " " + today.day + ", " + today.year));
        TextView bookmark = activity.findViewById(R.id.bookmarkText);
        assertEquals("Dentist", bookmark.getText().toString());

        Dialog importDialog = ShadowDialog.getLatestDialog();
        assertTrue(importDialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_import_content),
                ((TextView) importDialog.findViewById(android.R.id.message)).getText().toString());
    }
}
