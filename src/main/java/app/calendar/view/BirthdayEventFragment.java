/*
 * Edits a birthday event, reusing fields and helpers inherited from EventEditFragment such as
 * event, editable, dateText, noteEdit and showDatePicker. The contact's name is kept in
 * event.title, the phone number in event.contact and the picked contact's id in event.extra.
 * onCreateView binds the views, fills them from the event and then applies the edit mode. Picking
 * a contact writes the event in onActivityResult and refreshes the inputs through restoreFormData.
 * finishEdit copies the two text inputs back into the event. setEditable switches between showing
 * the phone input and contact picker while editing, and the call and SMS buttons while viewing.
 */
package app.calendar.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenrovik.android.calendar.R;

public class BirthdayEventFragment extends EventEditFragment {

    /**
     * Request code that lets onActivityResult tell the contact picker's result apart from others.
     */
    private static final int REQUEST_PICK_CONTACT = 55;

    public AppCompatEditText contactInput;
    public AppCompatEditText phoneInput;
    public Button callButton;
    public Button smsButton;
    public ImageButton contactButton;
    public LinearLayout actionView;
    public LinearLayout phoneView;
    public Spinner remindSpinner;


    @Override
    public void finishEdit() {
        // Only the name and phone inputs are copied back here; date, note and reminder are not
        // touched in this method.
        event.title = contactInput.getText().toString();
        event.contact = phoneInput.getText().toString();
    }

    public final void restoreFormData() {
        String contactName = event.title;
        // Empty values leave the inputs as they are, so existing text is not cleared.
        if (!contactName.isEmpty()) {
            contactInput.setText(contactName);
        }

        String phoneNo = event.contact;
        if (!phoneNo.isEmpty()) {
            phoneInput.setText(phoneNo);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ev_birthday, container, false);

        dateText = view.findViewById(R.id.dateTV);
        noteEdit = view.findViewById(R.id.noteET);

        contactInput = view.findViewById(R.id.contactET);
        phoneInput = view.findViewById(R.id.phoneET);
        phoneView = view.findViewById(R.id.phoneView);

        actionView = view.findViewById(R.id.actionView);
        remindSpinner = view.findViewById(R.id.remindSpinner);
        callButton = view.findViewById(R.id.callAction);
        smsButton = view.findViewById(R.id.smsAction);

        // init button
        contactButton = view.findViewById(R.id.contactBTN);


        // Every view used by setEditable and restoreFormData must be bound before these calls.
        dateText.setText(event.toCalendarDate().format());
        noteEdit.setText(event.note);
        dateText.setOnClickListener(v -> showDatePicker());
        // The reminder is stored as the spinner's item index.
        remindSpinner.setSelection(event.reminder);
        remindSpinner.setOnItemSelectedListener(remindSpinnerListener);

        restoreFormData();

        contactButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            // Setting the phone content type makes the picker return a phone data row, which is
            // why onActivityResult reads the Phone columns.
            intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, REQUEST_PICK_CONTACT);
        });


        callButton.setOnClickListener(v -> {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            String number = "tel:" + event.contact;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
            startActivity(intent);
        });

        smsButton.setOnClickListener(v -> {
            String smsNumber = "smsto:" + event.contact;
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsNumber));
            startActivity(intent);
        });

        // Runs last because it changes the enabled state and visibility of views bound above.
        setEditable(editable);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or any other request code leaves the event unchanged.
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {

            Uri contactUri = null;

            if (data != null) {
                contactUri = data.getData();
            }
            if (contactUri == null) {
                return;
            }
            // The URI string is stored first; if the query returns a row it is replaced by the
            // phone number, otherwise the event keeps the URI as its contact.
            event.contact = contactUri.toString();

            // A null projection returns all columns, and only the first row is read.
            Cursor cursor = getContext().getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String id = cursor.getString(idIndex);
                String name = cursor.getString(nameIndex);
                String phone = cursor.getString(phoneIndex);
                event.title = name;
                event.contact = phone;
                event.extra = id;
                restoreFormData();
            }
            // The cursor is closed whether or not it had a row.
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fragment and its event across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        dateText.setEnabled(editable);
        remindSpinner.setEnabled(editable);
        noteEdit.setEnabled(editable);

        contactInput.setEnabled(editable);

        // Set phone view
        phoneView.setVisibility(editable ? View.VISIBLE : View.GONE);
        // For example, a saved number in view mode shows the call and SMS buttons; while editing
        // they are always hidden.
        actionView.setVisibility(!event.contact.isEmpty() && !editable ? View.VISIBLE : View.GONE);

        contactButton.setVisibility(editable ? View.VISIBLE : View.GONE);

    }


}
