/*
 * Base screen for showing, creating and editing one calendar event; subclasses supply the layout
 * and implement setEditable and finishEdit. bindEvent must run before the views are built, since
 * it sets the event, its date and whether editing is allowed. The state field drives the save
 * path: 0 inserts a new row, any other value updates it, and after a save it becomes 2. The switch
 * and spinner listeners write choices straight into the bound event, which the menu's save action
 * then stores.
 */
package app.calendar.view;

import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;

import com.zenrovik.android.calendar.MainActivity;
import com.zenrovik.android.calendar.R;
import com.zenrovik.android.calendar.ui.GkaDatePicker;

public abstract class EventEditFragment extends Fragment {
    public boolean editable = false;
    public int eventType;
    public CalendarEvent event;
    public CalendarDate date;

    // a reminder value of 2 means no reminder
    public CompoundButton.OnCheckedChangeListener remindListener = (switchObj, isChecked) -> {
        // Checked stores 0, the value that makes a save schedule alarm work; unchecked stores 2.
        if (isChecked) {
            event.reminder = 0;
        } else
            event.reminder = 2;

    };

    public AdapterView.OnItemSelectedListener remindSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The spinner position becomes the reminder value, so position 0 also schedules alarm
            // work on save.
            event.reminder = i;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    public AdapterView.OnItemSelectedListener repeatListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            event.repeat = i;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    public TextView dateText;
    public EditText noteEdit;

    public void bindEvent(int bindState, CalendarEvent bindEvent) {
        event = bindEvent;
        eventType = bindEvent.type;
        date = bindEvent.toCalendarDate();
        // Type 2 events are never editable, and state 2 opens read-only; for example state 0 with
        // type 1 gives an editable screen.
        editable = bindState != 2 && eventType != 2;
        state = bindState;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Type 2 events get no menu at all, so they cannot be edited or deleted from here.
        if (eventType != 2) {
            inflater.inflate(R.menu.menu_event, menu);
            MenuItem item = menu.getItem(0);
            if (editable) {
                item.setIcon(R.drawable.ic_action_save);
                item.setTitle("Save");
            } else{
                item.setIcon(R.drawable.ic_action_edit);
                item.setTitle("Edit");
            }
            MenuItem delete = menu.findItem(R.id.menu_delete);
            // Delete is hidden in state 0, an event not yet stored.
            delete.setVisible(state != 0);

        }
    }

    /**
     * 0 new and unsaved, 1 after the Edit action, 2 stored and shown read-only.
     */
    public int state;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.main_menu) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (!editable) {
                item.setIcon(R.drawable.ic_action_save);
                item.setTitle("Save");
                setEditable(true);
                state = 1;
            } else {
                item.setIcon(R.drawable.ic_action_edit);
                item.setTitle("Edit");
                // Lets the subclass copy its widgets into the event before the note is read and
                // the row written.
                finishEdit();
                event.note = noteEdit.getText().toString();
                // Only state 0 inserts; every other state updates the existing row.
                if (state == 0)
                    MainActivity.dbHelper.insertEvent(event);
                else
                    MainActivity.dbHelper.updateEvent(event);

                if (event.reminder == 0)
                    MainActivity.scheduleAlarmWork(getContext());
                saved = true;
                setEditable(false);
                state = 2;
            }
        }
        else if (id == R.id.menu_delete){
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.dialog_delete_title);// set the title
            builder.setMessage(R.string.dialog_delete_content);
            builder.setIcon(R.drawable.ic_action_delete);
            builder.setCancelable(true);
            // Only the confirming button deletes; the row is removed, then the screen closes
            // through the back path.
            builder.setPositiveButton(R.string.dialog_delete_btn_yes, (dialogInterface, i) -> {
                MainActivity.dbHelper.deleteEvent(event);
                saved = true;
                getActivity().onBackPressed();
            });
            builder.setNegativeButton(R.string.dialog_delete_btn_no, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
        }
        else
            return false;
        return true;
    }

    /**
     * Becomes true after a save or a confirmed delete and is never reset in this class.
     */
    public boolean saved = false;

    public void showDatePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final GkaDatePicker gkaDatePicker = new GkaDatePicker(getContext());
        // The picker starts on the current date; OK writes the chosen date into the event and
        // shows it as re-read from the event.
        gkaDatePicker.setDate(date);
        builder.setView(gkaDatePicker);

        builder.setPositiveButton(R.string.dialog_select_btn_yes, (dialog, which) -> {
            date = gkaDatePicker.getDateMeta();
            event.setDate(date);
            dateText.setText(event.toCalendarDate().format());
        });

        builder.setNegativeButton(R.string.dialog_select_btn_no, (dialog, which) -> dialog.dismiss());
        builder.show();

    }

    /**
     * Called with true by the Edit action and false after saving; the subclass sets editable and
     * its widgets' enabled state.
     */
    public abstract void setEditable(boolean on);

    public abstract void finishEdit();

}
