/*
 * Supplies shared pieces for calendar screens built on Ethiopian month pages: a static month-page
 * cache keyed by offset, Amharic and English date labels, and a bookmark strip of events. When the
 * sliding panel collapses, the listener resets the labels to today, reloads today's events from
 * the database into the strip and collapses the floating button. Bookmark taps go through
 * openEvent, which launches the event screen. A subclass must assign the view fields before the
 * panel listener or showBookmarks runs, because this class only reads them.
 */
package app.calendar.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.CalendarNames;
import app.calendar.model.EthiopianMonthProvider;

import com.zenrovik.android.calendar.EventActivity;
import com.zenrovik.android.calendar.MainActivity;
import com.zenrovik.android.calendar.R;
import com.zenrovik.android.calendar.ui.GkaFAB;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

// common operations for calendar fragments.
public abstract class BaseCalendarFragment extends Fragment {

    /**
     * formatSubtitle casts this to EthiopianMonthProvider, so assigning any other CalendarNames
     * type makes that cast fail.
     */
    public CalendarNames calendarSource = new EthiopianMonthProvider();
    public CalendarDate selectedDate;

    public LinearLayout bookmarkView;
    public TextView dateTextStart, dateTextEnd;
    public SlidingUpPanelLayout slidingLayout;
    public GkaFAB gkaFab;

    /**
     * pageOffset is taken from pageCount's initial value, 120 / 3 = 40, and is not recomputed if
     * pageCount changes later.
     */
    public int pageCount = 120, pageOffset = pageCount / 3;
    /**
     * Static, so every instance and every recreated fragment shares one cache. Keys are month
     * offsets, and an entry is never replaced once stored. A cached page outlives the fragment
     * that made it and reports to the one it is attached under.
     */
    public static SparseArray<MonthFragment> pageCache = new SparseArray<>();

    public SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {

        public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState prevState, SlidingUpPanelLayout.PanelState currState) {
            // Only the collapsed state triggers work. The labels are reset first, so selectedDate
            // is already today before the bookmarks reload.
            if (currState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                refreshDateLabels();
                reloadBookmarks();
                gkaFab.collapse();
            }
        }

        public void onPanelSlide(View view, float arg1) {
        }
    };

    public class PageListener {
        // the calendar fragment that shows the pages; each page takes this listener when attached
        public final BaseCalendarFragment fragment = BaseCalendarFragment.this;
    }


    public PageListener pageListener = new PageListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so the fragment is rebuilt on configuration changes while the static
        // pageCache keeps its pages.
        setRetainInstance(false);
        setHasOptionsMenu(true);

        // The selection starts at today and is set back to today on each panel collapse.
        selectedDate = CalendarDate.currentDate();

    }


    /**
     * Produces weekday, month, day, year and an era suffix: kind 1 selects the first suffix and
     * any other value the second. dayOfWeek and month index the name arrays directly, so they must
     * be within those arrays' bounds.
     */
    public final String formatTitle(CalendarDate date) {
        return new StringBuilder()
                .append(CalendarNames.amharicWeekdays[date.dayOfWeek])
                .append("፣ ")
                .append(CalendarNames.amharicMonths[date.month])
                .append(" ")
                .append(date.day)
                .append(", ")
                .append(date.year)
                .append(date.kind == 1 ? " ዓ/ም" : " ዓ/ዓ")
                .toString();
    }

    public final String formatSubtitle(CalendarDate date) {
        // The converted values are read as index 0 year, 1 month and 2 day, each truncated by the
        // int cast. The weekday name still comes from the Ethiopian date's dayOfWeek, not from the
        // conversion.
        double[] gregorian = ((EthiopianMonthProvider) calendarSource).converter.ethiopicToGregorian(date.year, date.month, date.day);
        return new StringBuilder()
                .append(CalendarNames.englishWeekdays[date.dayOfWeek]).append(", ")
                .append(CalendarNames.englishMonths[(int) gregorian[1]]).append(" ")
                .append((int) gregorian[2]).append(", ")
                .append((int) gregorian[0])
                .toString();
    }

    public void setActionBarTitle(CalendarDate date) {
        // The year passed to formatMonth is today's year, whatever date is given.
        String title = date.formatMonth(CalendarDate.today.year);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }


    /**
     * Builds a page only on a cache miss, so it never replaces a page that already exists. Runs on
     * a background thread, so it and getPage take turns at the cache.
     */
    public synchronized void preparePage(int pos) {
        // A negative index means the key is absent.
        if (pageCache.indexOfKey(pos) < 0)
            pageCache.put(pos, new MonthFragment(calendarSource.getMonthInfo(pos), pageListener));
    }

    /**
     * Uses the same miss-then-store logic as preparePage, so a position maps to one page for the
     * life of the cache.
     */
    public synchronized MonthFragment getPage(int pos) {
        MonthFragment fragment = pageCache.get(pos);

        if (fragment == null) {
            fragment = new MonthFragment(calendarSource.getMonthInfo(pos), pageListener);
            pageCache.put(pos, fragment);
        }

        return fragment;
    }


    public void reloadBookmarks() {
        // Always lists today's events, not those of selectedDate.
        List<CalendarEvent> events = MainActivity.dbHelper.getEventsForDate(CalendarDate.today);
        showBookmarks(events.toArray(new CalendarEvent[0]));
    }

    public void refreshDateLabels() {
        // Discards any previous selection in favour of today.
        selectedDate = CalendarDate.today;
        dateTextStart.setText(formatTitle(CalendarDate.today));
        dateTextEnd.setText(formatSubtitle(CalendarDate.today));
    }

    public final void openEvent(CalendarEvent event, int action) {
        Intent intent = new Intent(getContext(), EventActivity.class);
        intent.putExtra("KEY_ACTION_TYPE", action);
        intent.putExtra("KEY_EVENT_DATA", event.toJson());
        // Only non-holiday types are passed with request code 66. Type 2 events never reach
        // MonthPagerFragment's result handler.
        if (event.type != 2)
            startActivityForResult(intent, 66);
        else
            startActivity(intent);
    }

    public final void showBookmarks(CalendarEvent... events) {
        // Clearing first keeps repeated reloads from stacking rows. With no events the strip is
        // left empty.
        bookmarkView.removeAllViews();
        for (CalendarEvent ev : events) {
            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.bookmark_view, null);
            TextView bookmarkText = view.findViewById(R.id.bookmarkText);
            ImageView bookmarkImg = view.findViewById(R.id.bookmarkIcon);

            // These defaults apply to any type other than 0, 1 or 2: primary-colour background,
            // event icon and the plain title.
            int bg_res = R.color.colorPrimary;
            int img_res = R.drawable.ic_action_event;
            String text = ev.title;
            switch (ev.type) {
                case 0:
                    bg_res = R.drawable.e_remind_bg;
                    break;
                case 1:
                    bg_res = R.drawable.e_birth_bg;
                    img_res = R.drawable.ic_action_birthday;
                    // Birthday rows show the title wrapped in the birthday_title format string.
                    text = getString(R.string.birthday_title, text);
                    break;
                case 2:
                    bg_res = R.drawable.e_holiy_bg;
                    img_res = R.drawable.ic_action_holiday;
                    break;
            }

            bookmarkText.setText(text);
            view.setBackgroundResource(bg_res);
            bookmarkImg.setImageResource(img_res);
            // Every bookmark opens its event with action 2.
            view.setOnClickListener(click -> openEvent(ev, 2));

            bookmarkView.addView(view);
        }
    }
}
