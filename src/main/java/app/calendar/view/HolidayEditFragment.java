/*
 * Edit screen for a single event with a date, a note and a reminder switch, filled from the event
 * bound beforehand and enabled according to the base class's editable flag; menu and saving come
 * from the base class.
 */
package app.calendar.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.zenrovik.android.calendar.R;

public class HolidayEditFragment extends EventEditFragment {

    public SwitchCompat remindSwitch;

    /**
     * No extra copying is needed: the base class reads the note itself, and the date and reminder
     * are written into the event as they change.
     */
    @Override
    public void finishEdit() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ev_holliday, container, false);

        dateText = view.findViewById(R.id.dateTV);
        noteEdit = view.findViewById(R.id.noteET);
        remindSwitch =  view.findViewById(R.id.remindSwitch);

        dateText.setText(event.toCalendarDate().format());
        noteEdit.setText(event.note);
        dateText.setOnClickListener((v) -> showDatePicker());

        // On whenever a reminder is set, meaning any value other than 2.
        remindSwitch.setChecked(event.reminder != 2);
        remindSwitch.setOnCheckedChangeListener(remindListener);

        setEditable(editable);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void setEditable(boolean on) {
        editable = on;
        dateText.setEnabled(on);
        remindSwitch.setEnabled(on);
        noteEdit.setEnabled(on);
    }
}
