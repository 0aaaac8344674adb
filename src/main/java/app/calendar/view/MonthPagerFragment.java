/*
 * Shows calendar months in a ViewPager of MonthFragments, with a sliding bookmark panel and a
 * two-button FAB for new events. A page's cache key is its distance in months from the current
 * month, and its pager index is that key plus pageOffset, so index pageOffset is month 0. onCreate
 * preloads keys -1 to 1 and builds the adapter. onCreateView binds the views and attaches the
 * adapter only after it has returned. Each page change retitles the action bar and prepares the
 * pages two months away on a worker thread, and an OK result from the event editor reloads the
 * visible month.
 */
package app.calendar.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;

import com.zenrovik.android.calendar.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Fragment for displaying the month pager.
 */
public class MonthPagerFragment extends BaseCalendarFragment {

    /**
     * Built in onCreate, so it already exists when the deferred block in onCreateView attaches it.
     */
    public MonthPagerAdapter pagerAdapter;
    public ViewPager monthPager;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pager, container, false);
        monthPager = root.findViewById(R.id.viewpager);

        dateTextStart = root.findViewById(R.id.dateTextET);
        dateTextEnd = root.findViewById(R.id.dateTextEU);
        bookmarkView = root.findViewById(R.id.bookmarkView);
        slidingLayout = root.findViewById(R.id.sliding_layout);
        gkaFab = root.findViewById(R.id.gkaFAB);

        // Type 1 is shown as a birthday in showBookmarks.
        gkaFab.setAction1(click -> {
            openEvent(new CalendarEvent(1, selectedDate), 0);
            // Closes the FAB menu once the editor is opened, so it is shut when the user comes
            // back.
            gkaFab.collapse();
        });

        // Type 0 is shown as a reminder in showBookmarks.
        gkaFab.setAction2(click -> {
            openEvent(new CalendarEvent(0, selectedDate), 0);
            gkaFab.collapse();
        });

        // initialize text to today
        selectedDate = CalendarDate.today;
        slidingLayout.addPanelSlideListener(panelListener);
        // A tap on the faded area outside the panel collapses it.
        slidingLayout.setFadeOnClickListener(v -> slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
        // One page stays alive on each side, matching the three months preloaded in onCreate;
        // pages two away are prepared in onPageSelected.
        monthPager.setOffscreenPageLimit(1);
        // Posting defers attaching the adapter and listener until after this method has returned
        // the root view. Adapter page pageOffset is month 0.
        new Handler().post(() -> {
            monthPager.setAdapter(pagerAdapter);
            monthPager.setCurrentItem(pageOffset, false);
            // The listener is added after the jump to pageOffset, so that first jump fires no
            // onPageSelected. That is why the title is set directly below, and why only the
            // preloaded neighbours exist at start.
            monthPager.addOnPageChangeListener(pageChangeListener);
        });
        setActionBarTitle(CalendarDate.today);
        refreshDateLabels();

        reloadBookmarks();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not kept across a configuration change, so each new instance preloads
        // again in this method.
        setRetainInstance(false);

        // preload 3 months
        pageCache.put(-1, new MonthFragment(calendarSource.getMonthInfo(-1), pageListener));
        pageCache.put(0, new MonthFragment(calendarSource.getMonthInfo(0), pageListener));
        pageCache.put(1, new MonthFragment(calendarSource.getMonthInfo(1), pageListener));

        // The child fragment manager is used because the month pages live inside this fragment's
        // view.
        pagerAdapter = new MonthPagerAdapter(getChildFragmentManager());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_month, menu);

        MenuItem item = menu.getItem(1);
        item.setActionView(R.layout.menu_item_view);
        item.setVisible(true);

        View view = item.getActionView();

        // The day is turned into a String first, since setText with a bare int would be read as a
        // string resource id.
        TextView textView = view.findViewById(R.id.today_menu_text);
        // The menu shows today's day number, not the selected date's.
        textView.setText(new StringBuilder().append(CalendarDate.today.day).toString());

        // Tapping the today item closes the panel and scrolls back, animated, to index pageOffset,
        // the current month.
        view.setOnClickListener(v -> {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            monthPager.setCurrentItem(pageOffset, true);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 66 is the request code openEvent uses for every event type except 2.
        if (requestCode == 66)
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return;
                int action = data.getIntExtra("RESULT_CODE", 0);
                // The result must also carry RESULT_CODE 66; otherwise nothing is refreshed.
                if (action != 66) return;

                // Converts the pager index back to a cache key, e.g. item 41 with pageOffset 40
                // gives key 1.
                int page = monthPager.getCurrentItem() - pageOffset;
                // Only the visible month is reloaded here; other cached months keep the data they
                // already had.
                pageCache.get(page).loadMonthData();
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Same index-to-key rule as the result handler: item 38 with pageOffset 40 is month
            // -2.
            int pos = position - pageOffset;
            // The title follows the month of the page just selected.
            setActionBarTitle(getPage(pos).calendar.toCalendarDate());
            // start page load, away from the main thread
            new Thread(() -> {
                // Forward first, then back: with pos -2 this prepares months 0 and -4, so one more
                // swipe either way finds the page beyond the neighbours already prepared.
                preparePage(pos + 2);
                preparePage(pos - 2);
            }).start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public class MonthPagerAdapter extends FragmentStatePagerAdapter {

        public MonthPagerAdapter(FragmentManager fm) {
            // Only the visible month page is resumed; off-screen pages stop at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Turns a pager index into a cache key: index pageOffset gives month 0, and pageOffset
            // + 1 gives the next month.
            return getPage(position - pageOffset);
        }

        @Override
        public int getCount() {
            // Indices run from 0 to pageCount - 1, so months range from -pageOffset to pageCount -
            // 1 - pageOffset.
            return pageCount;
        }
    }

    public static MonthPagerFragment newInstance() {
        MonthPagerFragment frag = new MonthPagerFragment();
        // Arguments are set here, before the fragment is attached, since setArguments cannot be
        // called once its state is saved.
        frag.setArguments(new Bundle());
        return frag;
    }

}
