/*
 * Converts dates between two linked date pickers: the source keeps its default calendar type and
 * the target is set to the EU type. A change in either picker pushes its year, month and day into
 * the other, so both show the same day. The floating button opens the event editor for the source
 * date, and the options menu shows today's day number and resets both pickers to today.
 */
package app.calendar.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;

import com.zenrovik.android.calendar.EventActivity;
import com.zenrovik.android.calendar.R;
import com.zenrovik.android.calendar.ui.GkaDatePicker;
import com.zenrovik.android.calendar.ui.GkaFAB;

public class ConverterFragment extends Fragment {

    public GkaDatePicker sourcePicker, targetPicker;


    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        AppCompatActivity hostActivity = (AppCompatActivity) getActivity();
        hostActivity.getSupportActionBar().setTitle(R.string.nav_converter);

        View view = inflater.inflate(R.layout.fragment_converter, container, false);

        sourcePicker = view.findViewById(R.id.gkaDatePickerET);
        targetPicker = view.findViewById(R.id.gkaDatePickerEU);
        targetPicker.setType(GkaDatePicker.CalendarType.EU);


        // Each picker forwards its new date to the other, which keeps the pair in step whichever
        // one the user edits.
        sourcePicker.setOnDateChangedListener((year, month, day) -> targetPicker.setDateFromParts(year, month, day, true));
        targetPicker.setOnDateChangedListener((year, month, day) -> sourcePicker.setDateFromParts(year, month, day, true));

        GkaFAB gkaFAB = view.findViewById(R.id.gkaFAB);
        gkaFAB.setAction1(v -> {
            // Action 1 opens the editor with event type 1 and action 2 with type 0; each then
            // collapses the button.
            openEventEditor(1);
            gkaFAB.collapse();
        });
        gkaFAB.setAction2(v -> {
            openEventEditor(0);
            gkaFAB.collapse();
        });
        return view;
    }

    public final void openEventEditor(int type) {
        // The source picker's date is used, which matches the target because the two are kept in
        // step.
        CalendarDate date = sourcePicker.getDateMeta();

        CalendarEvent event = new CalendarEvent(type, date);
        Intent intent = new Intent(getContext(), EventActivity.class);
        // EventActivity receives action type 0 and the new event serialized as JSON under these
        // keys.
        intent.putExtra("KEY_ACTION_TYPE", 0);
        intent.putExtra("KEY_EVENT_DATA", event.toJson());
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.menu_month, menu);

        // The second item of menu_month gets a custom view, so the menu must have at least two
        // items.
        MenuItem menuItem = menu.getItem(1);
        menuItem.setActionView(R.layout.menu_item_view);
        menuItem.setVisible(true);
        View count = menuItem.getActionView();
        TextView textView = count.findViewById(R.id.today_menu_text);
        // The label shows today's day of the month as text.
        textView.setText("" + CalendarDate.today.day);
        // Taps on the custom view go to this listener rather than to onOptionsItemSelected.
        count.setOnClickListener(v -> {
            sourcePicker.resetToToday();
            targetPicker.resetToToday();

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item resets both pickers and reports the selection as handled.
        sourcePicker.resetToToday();
        targetPicker.resetToToday();
        return true;
    }


}
