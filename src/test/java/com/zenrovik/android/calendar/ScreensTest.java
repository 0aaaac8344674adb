/*
 * Checks the drawer's converter, events and about screens, each reached by opening its drawer item
 * on a MainActivity launched after Host.start resets process state. open, turn and rows are the
 * shared steps: open returns the fragment placed in the content container, turn sets a date wheel
 * and calls the picker's listener as a scroll would, and rows reads what the event list shows now.
 * Event screens started from these screens are read back through EventActivityTest's helpers.
 */
package com.zenrovik.android.calendar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarNames;
import app.calendar.model.MonthList;
import app.calendar.view.ConverterFragment;
import app.calendar.view.EventListFragment;

import com.shawnlin.numberpicker.NumberPicker;
import com.zenrovik.android.calendar.ui.GkaDatePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest {

    @Before
    public void setUp() {
        // Each test starts from a fresh process state, as in MainActivityTest.
        Host.start();
    }

    /** Opens a drawer item and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity main, int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        Host.idle();
        // The drawer action swaps the fragment in containerView; idling lets that change finish
        // before the lookup.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** Turns a wheel to a value; the wheel tells its listener as it does when the user scrolls it. */
    static void turn(GkaDatePicker date, NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        // The listener is called by hand with the old and new value, so the date picker reacts,
        // and updates its partner picker, as it would to a scroll.
        date.valueChangeListener.onValueChange(wheel, old, value);
    }

    /** The texts of the rows the list shows now, header and event rows alike. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.eventTitle);
            // Event rows carry an eventTitle; rows without one are headers, read through
            // titleDate.
            rows.add((text != null ? text : (TextView) row.findViewById(R.id.titleDate)).getText().toString());
        }
        return rows;
    }

    @Test
    public void converterConvertsBothWaysAndOpensAnEventOnThePickedDate() {
        MainActivity main = Host.launch().get();
        ConverterFragment converter = open(main, R.id.nav_converter);
        GkaDatePicker ethiopian = converter.sourcePicker, gregorian = converter.targetPicker;

        turn(ethiopian, ethiopian.yearPicker, 2017);
        turn(ethiopian, ethiopian.monthPicker, 1);
        turn(ethiopian, ethiopian.dayPicker, 17);
        // Ethiopian 2017/1/17 must show in the Gregorian picker as 2024-9-27; the fourth value is
        // compared as it stands.
        assertEquals("[2024, 9, 27, 5]", Arrays.toString(gregorian.getDate()));
        turn(gregorian, gregorian.monthPicker, 10);
        // Turning only the Gregorian month from 9 to 10 moves the Ethiopian side from 2017/1/17 to
        // 2017/2/17.
        assertEquals("[2017, 2, 17, 7]", Arrays.toString(ethiopian.getDate()));

        EventActivity activity = EventActivityTest.fromFab(main, 2);
        // The event screen opened from the button starts on the date the converter shows, with
        // action and event type 0.
        assertEquals("0 0 2017/2/17", activity.actionType + " " + activity.eventType + " " + activity.eventData.toCalendarDate());
    }

    @Test
    public void eventsListShowsMonthsAndHolidaysNarrowsByCategoryAndOpensAnEvent() {
        EventActivityTest.addToday(0, "Dentist", "");
        MainActivity main = Host.launch().get();
        EventListFragment events = open(main, R.id.nav_events);

        // Scrolling to the top makes the first rows visible, and idling lets the list lay them
        // out.
        events.recyclerView.scrollToPosition(0);
        Host.idle();
        // The list begins with month 1 of the previous year's header, then a fixed text row.
        assertEquals(Arrays.asList(CalendarNames.amharicMonths[1] + ", " + (CalendarDate.today.year - 1),
                "\u12e8\u12d8\u1218\u1295 \u1218\u1208\u12c8\u132b"), rows(events.recyclerView).subList(0, 2));

        Spinner category = EventActivityTest.menu(main).getItem(0).getActionView().findViewById(R.id.catSpinner);
        // Category 1 narrows the list; among items of type 1, which carry events, only Dentist
        // remains.
        category.setSelection(1);
        Host.idle();
        List<String> titles = new ArrayList<>();
        for (MonthList.ListItem item : events.adapter.events.items)
            if (item.type == 1) titles.add(item.event.title);
        assertEquals(Arrays.asList("Dentist"), titles);

        // The row is found by its visible text, so it must be laid out on screen.
        events.recyclerView.getChildAt(rows(events.recyclerView).indexOf("Dentist")).performClick();
        EventActivity activity = EventActivityTest.started(main);
        // Opening an existing event from the list starts the event screen with action type 2.
        assertEquals("2 Dentist", activity.actionType + " " + activity.eventData.title);
    }

    @Test
    public void aboutShowsTheVersionSendsFeedbackByMailAndRatesWithoutAStore() {
        MainActivity main = Host.launch().get();
        View about = open(main, R.id.nav_about).getView();

        assertEquals(main.getString(R.string.about_version, "1.0.2"),
                ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.action_feedback).performClick();
        // Feedback goes out as a SENDTO intent with a mailto address.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // A phone with no app store: rating opens the store's web page instead.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=APP_PACKAGE_ID"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Only the web page resolves, so the store intent fails and the app must fall back to this
        // address.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        about.findViewById(R.id.action_rate).performClick();
        // The activity started last must be the web page.
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }
}
