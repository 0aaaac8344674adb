/*
 * Drives MainActivity through what a user meets: first and second launch, built-in holidays,
 * swiping months, tapping a day, restoring after process death, importing contact birthdays, the
 * drawer screens and a date change. Every test starts from Host.start, so the page cache and
 * WorkManager are fresh, then launches through Host. Results are read from views and from the
 * static BaseCalendarFragment.pageCache, keyed by month offset from today's month. swipeTo,
 * dayCells and drawFrames are the shared steps: move the pager, find a page's numbered day cells,
 * and play the sliding panel's slide so its final state can be checked.
 */
package com.zenrovik.android.calendar;

import android.Manifest;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.CalendarNames;
import app.calendar.model.EthiopianMonthProvider;
import app.calendar.model.EventDatabase;
import app.calendar.model.NewsConstants;
import app.calendar.view.BaseCalendarFragment;
import app.calendar.view.MonthFragment;
import app.calendar.view.MonthPagerFragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test so no cache, WorkManager or AsyncTask setting from an earlier
        // test leaks in.
        Host.start();
    }

    /** The day cells of the month page at this offset from today's month, by their text. */
    static List<View> dayCells(int offset) {
        // Only pages the cache already holds can be read this way, so the page must have been made
        // by a launch or a swipe.
        return dayCells(BaseCalendarFragment.pageCache.get(offset));
    }

    static List<View> dayCells(MonthFragment page) {
        RecyclerView grid = page.getView().findViewById(R.id.recyclerView);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView day = cell.findViewById(R.id.textDay);
            // Only visible cells whose text is two digits count, so blank and other cells drop out
            // and index i is day i + 1, e.g. "01" at index 0.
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
        // Months 1 to 12 have 30 cells; month 13 has 6 when year % 4 == 3 and 5 otherwise, e.g.
        // year 2015 gives 2015 % 4 = 3 and so 6 cells.
        assertEquals(today.month == 13 ? (today.year % 4 == 3 ? 6 : 5) : 30, cells.size());
        TextView todayCell = cells.get(today.day - 1).findViewById(R.id.textDay);
        assertEquals(String.format(Locale.US, "%02d", today.day), todayCell.getText().toString());
        // Masks the style so only the bold bit is compared; today's cell is drawn bold.
        assertEquals(Typeface.BOLD, todayCell.getTypeface().getStyle() & Typeface.BOLD);

        LocalDate now = LocalDate.now();
        String gregorian = ((TextView) activity.findViewById(R.id.dateTextEU)).getText().toString();
        // The Gregorian line must end with today's date written as full English month name, day
        // and year.
        assertTrue(gregorian, gregorian.endsWith(now.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                + " " + now.getDayOfMonth() + ", " + now.getYear()));
        String ethiopian = ((TextView) activity.findViewById(R.id.dateTextET)).getText().toString();
        assertTrue(ethiopian, ethiopian.contains(CalendarNames.amharicMonths[today.month] + " " + today.day + ", " + today.year));
        TextView bookmark = activity.findViewById(R.id.bookmarkText);
        // The event saved for today before launch shows as the panel's bookmark.
        assertEquals("Dentist", bookmark.getText().toString());

        // On a first launch the latest dialog is the one offering to import birthdays.
        Dialog importDialog = ShadowDialog.getLatestDialog();
        assertTrue(importDialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_import_content),
                ((TextView) importDialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void secondLaunchAsksToPinTheWidgetInsteadOfImporting() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(Host.context());
        // With pinning reported as supported, the app is able to ask the launcher to pin its
        // widget.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        ComponentName provider = new ComponentName(Host.context(), CalendarWidgetProvider.class);
        // The first launch runs through to destroy, so the next launch is a second start of the
        // same app data.
        Host.launch().pause().stop().destroy();
        assertEquals(0, widgets.getAppWidgetIds(provider).length);
        // Dialogs shown so far, counted so the second launch can be checked for showing none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Host.launch();

        // The second launch leaves one widget pinned and, per the next check, opens no new dialog.
        assertEquals(1, widgets.getAppWidgetIds(provider).length);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void builtInHolidaysAreStoredAndShownOnTheirDays() {
        MainActivity activity = Host.launch().get();
        // Right after the first launch mainTable holds 38 rows whose type is 2.
        assertEquals(38, DatabaseUtils.queryNumEntries(MainActivity.dbHelper.database, "mainTable", "type=?", new String[]{"2"}));

        // Genna is a yearly holiday on Tahsas (month 4) 29.
        int offset = Math.floorMod(4 - CalendarDate.today.month, 13);
        swipeTo(activity, offset);

        // Index 28 is day 29, since dayCells puts day 1 at index 0.
        TextView holiday = dayCells(offset).get(28).findViewById(R.id.holiday);
        assertEquals(View.VISIBLE, holiday.getVisibility());
        assertEquals("\u12e8\u12a2\u12e8\u1231\u1235 \u12ad\u122d\u1235\u1276\u1235 \u120d\u12f0\u1275 (\u1308\u1293)", holiday.getText().toString());
    }

    @Test
    public void swipingShowsTheNextMonthAndTappingADayFillsThePanel() throws Exception {
        CalendarDate today = CalendarDate.currentDate();
        EventDatabase database = new EventDatabase(Host.context()).open();
        CalendarEvent monthly = new CalendarEvent(0, "Rent", today.year + "/1/10");
        // With repeat 2 the event is expected on day 10 of the next month too, which the panel
        // check below relies on.
        monthly.repeat = 2;
        database.saveEvent(monthly);
        MainActivity activity = Host.launch().get();
        MonthPagerFragment home = (MonthPagerFragment) activity.getSupportFragmentManager().findFragmentByTag(NewsConstants.homeFragmentTag);
        // The one-element array and the latch let the anonymous provider report back from
        // whichever thread calls it.
        Thread[] preparedOn = new Thread[1];
        CountDownLatch prepared = new CountDownLatch(1);
        home.calendarSource = new EthiopianMonthProvider() {
            @Override
            public MonthInfo getMonthInfo(int offset) {
                // Offset 3 is two pages past offset 1, where the swipe below lands.
                if (offset == 3) {
                    preparedOn[0] = Thread.currentThread();
                    prepared.countDown();
                }
                return super.getMonthInfo(offset);
            }
        };

        swipeTo(activity, 1);

        // The page two months on is made ready away from the main thread.
        assertTrue(prepared.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), preparedOn[0]);
        // Months wrap after 13: month 13 gives 13 % 13 + 1 = 1 and moves the year on by one.
        int month = today.month % 13 + 1;
        int year = today.month == 13 ? today.year + 1 : today.year;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar adds ", year" only when the shown month falls in another year than today.
        assertEquals(CalendarNames.amharicMonths[month] + (year != today.year ? ", " + year : ""), toolbar.getTitle().toString());

        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // Index 9 is day 10, where the monthly event recurs.
        dayCells(1).get(9).performClick();
        // The click starts the panel's slide; its frames must play before the state settles to
        // EXPANDED.
        drawFrames(panel);
        TextView title = activity.findViewById(R.id.dateTextET);
        assertTrue(title.getText().toString(), title.getText().toString().contains(CalendarNames.amharicMonths[month] + " 10, " + year));
        assertEquals("Rent", ((TextView) activity.findViewById(R.id.bookmarkText)).getText().toString());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        drawFrames(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        // Collapsing the panel puts its title back to today's date.
        assertTrue(title.getText().toString().contains(CalendarNames.amharicMonths[today.month] + " " + today.day + ", " + today.year));
    }

    @Test
    public void monthPagesComeBackWhenTheSystemRestoresTheApp() {
        ActivityController<MainActivity> before = Host.launch();
        swipeTo(before.get(), 1);
        Bundle state = new Bundle();
        // The bundle receives the state the system would keep while the process is gone.
        before.saveInstanceState(state).pause().stop().destroy();
        // The process was killed in the background; the system starts it again with the state.
        Host.start();
        // setup(state) recreates the activity and its fragments from the saved bundle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Host.idle();

        MonthPagerFragment home = (MonthPagerFragment) activity.getSupportFragmentManager().findFragmentByTag(NewsConstants.homeFragmentTag);
        // The month view opens on today's month, on the page the system made again.
        MonthFragment page = (MonthFragment) home.pagerAdapter.instantiateItem(home.monthPager, home.monthPager.getCurrentItem());
        // The restored page must be a different object from what the cache holds for offset 0, yet
        // tapping its day 10 must still fill the panel.
        assertNotSame(BaseCalendarFragment.pageCache.get(0), page);
        dayCells(page).get(9).performClick();
        drawFrames(activity.findViewById(R.id.sliding_layout));
        TextView title = activity.findViewById(R.id.dateTextET);
        assertTrue(title.getText().toString(), title.getText().toString().contains(CalendarNames.amharicMonths[CalendarDate.today.month] + " 10, " + CalendarDate.today.year));
    }

    static void swipeTo(MainActivity activity, int offset) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // false jumps without the smooth scroll; idling then lets the pager build pages and the
        // app react to the new position.
        pager.setCurrentItem(pager.getCurrentItem() + offset, false);
        Host.idle();
    }

    /** The display's part: the frames of a sliding panel's one-second slide. */
    static void drawFrames(View view) {
        // 60 frames of 16 ms give 960 ms, about one second; computeScroll advances the slide on
        // each frame.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            view.computeScroll();
        }
    }

    @Test
    public void importingBirthdaysAsksForTheContactsAndSavesThem() {
        // Each row is id, name, phone number and birthday, in the order Host.Contacts reads them.
        Host.Contacts.install(new String[]{"7", "Abebe", "+251911000000", "1990-05-20"},
                new String[]{"8", "Sara", "+251922000000", "2001-01-07"});
        MainActivity activity = Host.launch().get();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The app asks for contacts access with request code 3; the results below are sent back
        // under the same code.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The user allows access.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test delivers the permission result by calling the callback itself.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();

        // Both installed contacts are counted as imported.
        assertEquals(activity.getString(R.string.birthday_imported, "2"), snackbarText(activity));
        CalendarEvent abebe = new CalendarEvent(1);
        // Parsing the birthday the same way gives the date the import stored the event under.
        abebe.parseDate("1990-05-20", true);
        CalendarEvent saved = MainActivity.dbHelper.getEventsForDate(abebe.toCalendarDate()).get(0);
        assertEquals("Abebe", saved.title);
        assertEquals("+251911000000", saved.contact);
        // The saved event keeps the phone number as contact and the contact id as extra.
        assertEquals("7", saved.extra);
    }

    @Test
    public void importingWithoutContactsAccessAsksForIt() {
        MainActivity activity = Host.launch().get();

        // Starting the import from the drawer without access leads to the request, which is
        // answered with a denial.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_birthday, 0);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();

        // A denial shows the snackbar asking for the permission.
        assertEquals(activity.getString(R.string.give_permission), snackbarText(activity));
    }

    static String snackbarText(MainActivity activity) {
        // The snackbar's text view comes from the Material library's ids, looked up among the
        // activity's views.
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackReturnsHome() {
        MainActivity activity = Host.launch().get();
        Menu menu = activity.navigationView.getMenu();
        FragmentManager fragments = activity.getSupportFragmentManager();
        int[] items = {R.id.nav_converter, R.id.nav_events, R.id.nav_about};
        String[] tags = {NewsConstants.converterFragmentTag, NewsConstants.eventsFragmentTag, NewsConstants.aboutFragmentTag};
        // For each item, a view only that screen's layout has, used to prove the screen was drawn.
        int[] views = {R.id.gkaDatePickerEU, R.id.recyclerView, R.id.version};
        // Swiping once makes the page two months on before the home screen is left.
        swipeTo(activity, 1);
        // Taken after the swipe, once the page at offset 2 exists, so every loop compares against
        // the same month.
        CalendarDate later = BaseCalendarFragment.pageCache.get(2).calendar.toCalendarDate();

        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            Host.idle();
            // The screen replaced home, so the home fragment is gone rather than hidden.
            assertNotNull(fragments.findFragmentByTag(tags[i]).getView().findViewById(views[i]));
            assertNull(fragments.findFragmentByTag(NewsConstants.homeFragmentTag));

            // Back returns to home, which the viewpager check proves; each loop then swipes from
            // there.
            activity.onBackPressed();
            Host.idle();
            assertNotNull(fragments.findFragmentByTag(NewsConstants.homeFragmentTag).getView().findViewById(R.id.viewpager));

            // Jumping by 2 relies on home having reopened on today's month.
            swipeTo(activity, 2);
            dayCells(2).get(9).performClick();
            drawFrames(activity.findViewById(R.id.sliding_layout));
            TextView title = activity.findViewById(R.id.dateTextET);
            // The tapped day 10 belongs to the month captured before the first screen was opened.
            assertTrue(title.getText().toString(), title.getText().toString().contains(CalendarNames.amharicMonths[later.month] + " 10, " + later.year));
        }
        // With home showing, back finishes the activity instead of switching screens.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dateChangeRefreshesToday() {
        Host.launch();
        // Puts a stale today in place of the real date.
        CalendarDate.today = new CalendarDate(2000, 1, 1, 1);

        Host.context().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        // The broadcast reaches the app's receiver once the main looper runs.
        Host.idle();

        // today must be recomputed from the clock, not left at the stale value.
        assertEquals(CalendarDate.currentDate().toString(), CalendarDate.today.toString());
    }
}
