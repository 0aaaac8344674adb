/*
 * Binds a reminder event to an edit form. onCreateView copies the event's date, time, note, title,
 * location, repeat mode and reminder flag into the widgets and wires the pickers and listeners.
 * finishEdit writes the title and location text back into the event. setEditable turns all inputs
 * on or off together and is applied once the views exist.
 */
package app.calendar.view;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenrovik.android.calendar.R;

/**
 * Fragment for editing a reminder event.
 */
public class EventReminderFragment extends EventEditFragment {

    public TextView timeText;
    public EditText titleEdit, locationEdit;
    public Spinner repeatSpinner;
    public SwitchCompat remindSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the edited event and state outlive a rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ev_reminder, container, false);

        dateText = root.findViewById(R.id.dateTV);
        timeText = root.findViewById(R.id.timeTV);
        noteEdit = root.findViewById(R.id.noteET);
        titleEdit = root.findViewById(R.id.titleTV);
        locationEdit = root.findViewById(R.id.locationET);
        repeatSpinner = root.findViewById(R.id.repeatSpinner);
        remindSwitch = root.findViewById(R.id.remindSwitch);

        // When repeat is not 1 and state is nonzero, the event's dayOfWeek is cleared to 0 before
        // the form is filled.
        if (event.repeat != 1 && state != 0)
            event.dayOfWeek = 0;

        // initialize
        dateText.setText(event.toCalendarDate().format());
        timeText.setText(event.getTimeText());
        noteEdit.setText(event.note);

        dateText.setOnClickListener(click -> showDatePicker());
        timeText.setOnClickListener(click -> {
            // The picker opens at the event's current hour and minute in 12-hour mode. A choice is
            // written to the event and the label is refreshed from it.
            new TimePickerDialog(getContext(),
                    (picker, hourOfDay, minute) -> {
                        event.setTime(hourOfDay, minute);
                        timeText.setText(event.getTimeText());
                    },
                    event.getHour(), event.getMinute(), false)
                    .show();
        });

        titleEdit.setText(event.title);
        locationEdit.setText(event.extra);
        // The repeat value is used directly as the spinner position, so it must fall within the
        // spinner's item count.
        repeatSpinner.setSelection(event.repeat);
        repeatSpinner.setOnItemSelectedListener(repeatListener);

        // Reminder value 2 shows the switch off and any other value shows it on. The listener is
        // attached after setChecked, so this initial value does not reach it.
        remindSwitch.setChecked(event.reminder != 2);
        remindSwitch.setOnCheckedChangeListener(remindListener);

        // Reapplies the stored editable flag now that the views are bound.
        setEditable(editable);

        return root;
    }

    @Override
    public void finishEdit() {
        event.title = titleEdit.getText().toString();
        event.extra = locationEdit.getText().toString();
    }

    @Override
    public void setEditable(boolean editable) {
        // The flag is stored so a later onCreateView can apply it again.
        this.editable = editable;

        dateText.setEnabled(editable);
        timeText.setEnabled(editable);
        remindSwitch.setEnabled(editable);
        noteEdit.setEnabled(editable);

        repeatSpinner.setEnabled(editable);
        titleEdit.setEnabled(editable);
        locationEdit.setEnabled(editable);
    }
}
