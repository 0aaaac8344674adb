/*
 * Shows one month as a seven-column grid: a row of seven header labels followed by 42 day cells,
 * with tags summing up the events of each day. The page's month comes from the constructor or,
 * when the system rebuilds the page, from the calendarSource reached through the parent's page
 * listener, using the offset saved in the arguments. Events load in the background into a map
 * keyed by day number, and tapping a day sends its date and events to the fragment behind that
 * listener. Each position is its own view type, so cells are never reused, and creating and
 * binding compute a position's day with the same arithmetic.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.CalendarNames;

import com.zenrovik.android.calendar.MainActivity;
import com.zenrovik.android.calendar.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;

/* This fragment displays the days of a month */
public class MonthFragment extends Fragment {

    public MonthAdapter adapter;
    public CalendarNames.MonthInfo calendar;
    public BaseCalendarFragment.PageListener listener;

    /**
     * Used when the system recreates the page; onAttach then restores the month from the
     * arguments.
     */
    public MonthFragment() {
    }

    public MonthFragment(CalendarNames.MonthInfo calendar, BaseCalendarFragment.PageListener listener) {
        this.calendar = calendar;
        this.listener = listener;
        // kept with the page's state, so a page the system makes again finds its month
        Bundle arguments = new Bundle();
        arguments.putInt("offset", calendar.offset);
        setArguments(arguments);
    }

    public static class LoadMonthTask extends AsyncTask<CalendarDate, Integer, String> {

        /**
         * Day number as a string mapped to that day's events; stays empty if the query throws.
         */
        public HashMap<String, ArrayList<CalendarEvent>> days = new HashMap<>();
        public OnMonthLoadedListener listener;

        public LoadMonthTask(OnMonthLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public String doInBackground(CalendarDate... arguments) {

            try {
                // Runs the database query off the main thread.
                days = MainActivity.dbHelper.getEventsMap(arguments[0]);
            } catch (Exception e) {
                return e.getMessage();
            }

            return "Success";
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread and passes the map even after a failure, when it is still
            // empty.
            listener.onMonthLoaded(days);
        }
    }

    /**
     * Replaces the adapter's map with a fresh query and redraws every cell, rather than only the
     * days that changed.
     */
    public void loadMonthData() {
        LoadMonthTask loadTask = new LoadMonthTask((data) -> {
            adapter.events.clear();
            adapter.events.putAll(data);
            adapter.notifyDataSetChanged();
        });
        loadTask.execute(calendar.toCalendarDate());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Seven columns, so each grid row is one week and position % 7 is the column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));

        Handler handler = new Handler();
        // The adapter is attached on a later turn of the main loop rather than during inflation.
        handler.post(() -> recyclerView.setAdapter(adapter));

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // report to the calendar fragment that shows this page now, not the one that made it
        listener = ((BaseCalendarFragment) getParentFragment()).pageListener;
        // calendar is null only after the no-argument constructor; restoring it here happens
        // before onCreate, where the adapter reads it.
        if (calendar == null)
            calendar = listener.fragment.calendarSource.getMonthInfo(getArguments().getInt("offset"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Needs calendar already set, which onAttach ensures, because the constructor reads the
        // month's day count and starts its load.
        adapter = new MonthAdapter();
    }

    public class MonthAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {
        public String[] headerLabels;
        public HashMap<String, ArrayList<CalendarEvent>> events = new HashMap<>();
        public int itemCount;
        public int daysInMonth;

        public MonthAdapter() {
            headerLabels = new String[]{"\u1230", "\u121b", "\u1228", "\u1210", "\u12a0", "\u1245", "\u12a5"};
            daysInMonth = calendar.getPart(5);
            // 49 cells: the 7 header labels plus 42, enough for six week rows.
            itemCount = headerLabels.length + 42;
            LoadMonthTask loadTask = new LoadMonthTask((data) -> {
                events.clear();
                events.putAll(data);
                // Refreshes only the cells whose day has events; every key must parse as an
                // integer.
                for (String key : data.keySet()) {
                    int day = Integer.parseInt(key);
                    // grid position: the header row, then the offset of the month's first day
                    int index = day + 7 - 2;
                    // For example, with getPart(4) of 3, day 1 maps to 1 + 7 - 2 + 3 = 9, the
                    // third cell of the second row.
                    index +=calendar.getPart(4);
                    notifyItemRangeChanged(index, 1);
                }
            });
            loadTask.execute(calendar.toCalendarDate());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The inverse of the load's mapping: position 9 with getPart(4) of 3 gives 9 - 7 + 2 -
            // 3 = day 1.
            int index = viewType - 7 + 2 -
                            calendar.getPart(4);
            DayViewHolder dayViewHolder = new DayViewHolder(LayoutInflater.from(parent.getContext()), parent, R.layout.cell_view);
            // Column 6, the last, gets the colorSunDay text colour, header included.
            if(viewType%7 == 6)
                dayViewHolder.dayText.setTextColor(getResources().getColor(R.color.colorSunDay));

            // Header cells take their label and wrap their height instead of using the cell
            // layout's own size.
            if(viewType < headerLabels.length) {
                dayViewHolder.dayText.setText(headerLabels[viewType]);
                dayViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (index < 1 || index > daysInMonth){
                dayViewHolder.itemView.setVisibility(View.INVISIBLE);
            }
            return dayViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DayViewHolder dayViewHolder = (DayViewHolder) holder;
            int index = position - 7 + 2 -
                    calendar.getPart(4);
            // The fourth argument is the column plus one, 1 to 7.
            CalendarDate date = new CalendarDate(calendar.getPart(2),
                                calendar.getPart(1),
                                index,
                        (position % 7) + 1);

            // Header and padding cells fall outside 1..daysInMonth and get no text, click or tags.
            if (date.day > 0 && date.day<= daysInMonth) {
                ArrayList<CalendarEvent> dayEvents = events.get("" + date.day);
                CalendarEvent[] bookmarks;
                if (dayEvents != null)
                    bookmarks = dayEvents.toArray( new CalendarEvent[0]);
                else
                    bookmarks = new CalendarEvent[0];
                // bind the value to list items
                TextView dayText = dayViewHolder.dayText;
                // Pads single digits, so day 5 shows as 05.
                dayText.setText(date.day<10?("0" + date.day):"" + date.day);
                dayViewHolder.itemView.setClickable(true);
                // The events array is captured at bind time, so a tap shows the events from the
                // last load that rebound this cell.
                dayViewHolder.itemView.setOnClickListener(v -> {
                    listener.fragment.selectedDate = date;
                    listener.fragment.dateTextStart.setText(listener.fragment.formatTitle(date));
                    listener.fragment.dateTextEnd.setText(listener.fragment.formatSubtitle(date));
                    listener.fragment.showBookmarks(bookmarks);
                    listener.fragment.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                });

                if (CalendarNames.isToday(calendar, date.day)) {
                    dayText.setTextColor(Color.WHITE);
                    dayText.setBackgroundResource(R.drawable.today_bg);
                    dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
                }

                // All tags are hidden first so a rebind after a reload drops tags of removed
                // events.
                dayViewHolder.holidayText.setVisibility(View.GONE);
                dayViewHolder.birthdayText.setVisibility(View.GONE);
                dayViewHolder.reminderText.setVisibility(View.GONE);

                int holidayCount = 0, rCount = 0, bCount = 0;
                TextView tagView = null;
                String tagText = "";
                // Each type keeps its own counter: the first event shows its title, and from the
                // second on the tag shows the count with a fixed label, so two type 0 events show
                // 2 followed by that label.
                for(CalendarEvent event: bookmarks) {

                    switch (event.type) {

                        case 0:
                            rCount++;
                            tagView = dayViewHolder.reminderText;
                            tagText = (rCount>1)? rCount + " ማስታወሻ" : event.title;

                            break;
                        case 2:
                            holidayCount++;
                            tagView = dayViewHolder.holidayText;
                            tagText = (holidayCount>1)? holidayCount+" አመታዊ በአል" : event.title;
                            break;
                        case 1:
                            bCount++;
                            tagView = dayViewHolder.birthdayText;
                            // A single type 1 event wraps its title in the birthday_title string.
                            tagText = (bCount>1)? bCount + " ልደት" : MonthFragment.this.getString(R.string.birthday_title, event.title);

                            break;
                    }

                    if (tagView != null) {
                        tagView.setVisibility(View.VISIBLE);
                        tagView.setText(tagText);

                    }
                }

            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }
    }

    /**
     * Holds a day cell's number and its three tag views.
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView holidayText;
        public TextView birthdayText;
        public TextView reminderText;
        public DayViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            dayText = itemView.findViewById(R.id.textDay);
            holidayText = itemView.findViewById(R.id.holiday);
            birthdayText = itemView.findViewById(R.id.birthday);
            reminderText = itemView.findViewById(R.id.reminder);
        }
    }

    /**
     * Receives the day map on the main thread once a LoadMonthTask finishes.
     */
    public interface OnMonthLoadedListener {
        void onMonthLoaded(HashMap<String, ArrayList<CalendarEvent>> data);
    }

}
