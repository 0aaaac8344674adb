/*
 * Shows a scrolling list of events grouped under month title rows, loaded in the background for
 * the category chosen in the action bar. Every reload builds a new EventAdapter, whose constructor
 * starts a LoadEventsTask; when it finishes, the adapter takes the loaded MonthList, scrolls to
 * today's row and resets the action-bar title. Month title rows carry an AttachStateListener that
 * retitles the bar while scrolling. Tapping a row or a floating-button action opens the event
 * screen, and a result with code 66 from that screen triggers a fresh load.
 */
package app.calendar.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.MonthList;

import com.zenrovik.android.calendar.EventActivity;
import com.zenrovik.android.calendar.R;
import com.zenrovik.android.calendar.ui.GkaFAB;

public class EventListFragment extends Fragment {

    /**
     * Replaced rather than refreshed on every reload; recyclerView must then be given the new
     * instance.
     */
    public EventListFragment.EventAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Spinner position passed to the load task; 0 for the first load.
     */
    public int categoryIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter comes from onCreate, which runs first, so the list may already hold data or
        // fill in once the load finishes.
        recyclerView.setAdapter(adapter);

        GkaFAB gkaFAB = view.findViewById(R.id.gkaFAB);
        // Both actions open a new event dated today with action 0; the first uses type 1, the
        // second type 0.
        gkaFAB.setAction1(v -> {
            startEventActivity(new CalendarEvent(1, CalendarDate.today), 0);
            gkaFAB.collapse();
        });
        gkaFAB.setAction2(v -> {
            startEventActivity(new CalendarEvent(0, CalendarDate.today), 0);
            gkaFAB.collapse();
        });

        // The title starts at today's month until a title row scrolls by.
        updateTitle(CalendarDate.today);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reload needs request 66, RESULT_OK and a RESULT_CODE extra of 66; a missing extra
        // reads as 0 and leaves the list as it is.
        if (requestCode == 66 && resultCode == Activity.RESULT_OK) {
            if (data != null) {

                int requestState = data.getIntExtra("RESULT_CODE", 0);

                if (requestState == 66) {
                    adapter = new EventAdapter();
                    recyclerView.setAdapter(adapter);

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its adapter and category, across configuration changes instead
        // of reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Building the adapter here starts the first background load before any view exists.
        adapter = new EventAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled; category changes arrive through the spinner listener
        // instead.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_month, menu);
        MenuItem categoryItem = menu.getItem(0).setActionView(R.layout.menu_item_view_1);
        categoryItem.setVisible(true);
        View actionView = categoryItem.getActionView();

        Spinner spinner = actionView.findViewById(R.id.catSpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Reloads only when the position really changes, so a spinner announcing its
                // starting position 0 does not start a second load.
                if (categoryIndex != position) {
                    categoryIndex = position;
                    adapter = new EventAdapter();
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public static void showDateTitle(EventListFragment listFragment, CalendarDate date) {
        listFragment.updateTitle(date);
    }

    public final void updateTitle(CalendarDate date) {
        // The current year is handed to formatMonth along with the date. The host activity must be
        // an AppCompatActivity with a support action bar.
        String title = date.formatMonth(CalendarDate.today.year);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    public final void startEventActivity(CalendarEvent event, int actionType) {
        Context context = getContext();
        Intent intent = new Intent(context, EventActivity.class);
        // Callers pass 0 for events built by the floating button and 2 for rows tapped in the
        // list; the event itself travels as JSON.
        intent.putExtra("KEY_ACTION_TYPE", actionType);
        intent.putExtra("KEY_EVENT_DATA", event.toJson());
        // Type 2 events open without a request code, so coming back from them never reloads the
        // list. Other types return through onActivityResult with 66.
        if (event.type != 2 )
            startActivityForResult(intent, 66);
        else
            startActivity(intent);
    }

    public class EventAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder> {
        // outer fragment, reached by AttachStateListener
        public final EventListFragment fragment = EventListFragment.this;
        /**
         * Empty until the load finishes, so the list first reports zero rows.
         */
        public MonthList events = new MonthList();
        public EventAdapter() {
            // The callback runs on the main thread after loading and replaces the whole data set
            // in one step.
            LoadEventsTask loadTask = new LoadEventsTask(data -> {
                events = data;
                notifyDataSetChanged();
                if (events.items.size() > 0) {
                    // todayPosition comes from the loaded MonthList; scrolling is skipped for an
                    // empty list.
                    recyclerView.scrollToPosition(events.todayPosition);
                }
                showDateTitle(EventListFragment.this, CalendarDate.today);
            });
            // Uses the category current at construction; a later spinner change builds a new
            // adapter rather than touching this one.
            loadTask.execute(categoryIndex);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // the view type is the position, so the holder is built for that item
            MonthList.ListItem item = events.items.get(viewType);

            // Type 0 is a month title row, type 1 an event row; all content is set here because
            // onBindViewHolder does nothing.
            if (item.type == 0) {
                TitleViewHolder titleViewHolder = new TitleViewHolder(LayoutInflater.from(parent.getContext()), parent, R.layout.item_bookmark_title);
                CalendarDate date = item.date;
                titleViewHolder.dateTitle.setText(date.formatMonth(CalendarDate.today.year));
                titleViewHolder.itemView.addOnAttachStateChangeListener(new AttachStateListener(this, date));
                holder = titleViewHolder;

            } else if (item.type == 1) {
                EventViewHolder eventViewHolder = new EventViewHolder(LayoutInflater.from(parent.getContext()), parent, R.layout.item_bookmark);
                CalendarEvent event = item.event;
                eventViewHolder.dateView.setText(event.toCalendarDate().format());
                // Types 0, 1 and 2 each get their own title text, card colour and icon; type 1
                // wraps the title in the birthday_title string.
                switch (event.type) {
                    case 0: {
                        eventViewHolder.titleView.setText(event.title);
                        eventViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorRemindDay));
                        eventViewHolder.iconView.setImageResource(R.drawable.ic_action_event);
                        break;
                    }
                    case 2: {
                        eventViewHolder.titleView.setText(event.title);
                        eventViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorHollyDay));
                        eventViewHolder.iconView.setImageResource(R.drawable.ic_action_holiday);
                        break;
                    }
                    case 1: {
                        eventViewHolder.titleView.setText(EventListFragment.this.getString(R.string.birthday_title, event.title));
                        eventViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorBirthDay));
                        eventViewHolder.iconView.setImageResource(R.drawable.ic_action_birthday);
                        break;
                    }
                }

                // Tapping opens the same event with action 2.
                eventViewHolder.itemView.setOnClickListener(v -> launchEvent(EventListFragment.this, event));
                holder = eventViewHolder;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so onCreateViewHolder finds its item by viewType
            // and a holder is never reused for another row.
            return position;
        }

        @Override
        public int getItemCount() {
            return events.items.size();
        }
    }

    /**
     * Builds a MonthList for one category off the main thread and hands it to the listener on the
     * main thread.
     */
    public static class LoadEventsTask extends AsyncTask<Integer, Integer, String> {

        public OnEventsLoadedListener listener;
        public MonthList events;

        public LoadEventsTask(OnEventsLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public String doInBackground(Integer... arguments) {

            try {
                int category = arguments[0];
                // Constructing the MonthList is the work kept off the main thread.
                events = new MonthList(category);
            } catch (Exception e) {
                // The returned string is not read by onPostExecute, which passes events on either
                // way.
                return e.getMessage();
            }

            return "Success";
        }

        @Override
        public void onPostExecute(String result) {
            listener.onEventsLoaded(events);
        }
    }

    /**
     * Receives the loaded list on the main thread.
     */
    public interface OnEventsLoadedListener {
        void onEventsLoaded(MonthList events);
    }

    /**
     * Opens a tapped row's event with action 2.
     */
    public static void launchEvent(EventListFragment listFragment, CalendarEvent event) {
        listFragment.startEventActivity(event, 2);
    }

    /**
     * Holds one event row's date, title, icon and card views, looked up once from the inflated
     * layout.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView titleView;
        public ImageView iconView;
        public CardView cardView;

        public EventViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            dateView = itemView.findViewById(R.id.eventDate);
            titleView = itemView.findViewById(R.id.eventTitle);
            iconView = itemView.findViewById(R.id.eventIcon);
            cardView = itemView.findViewById(R.id.eventCard);
        }
    }

    /**
     * Holds the text view of a month title row.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView dateTitle;

        public TitleViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            dateTitle = itemView.findViewById(R.id.titleDate);
        }
    }
}
