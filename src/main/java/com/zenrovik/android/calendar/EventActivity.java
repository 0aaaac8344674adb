/*
 * Shows one calendar event for viewing or editing, built from intent extras: KEY_EVENT_DATA holds
 * the event as JSON, KEY_ACTION_TYPE 0 means creation, and KEY_FROM_NOTIF marks a launch from a
 * notification. The event's type picks the title, cover image, theme and the EventEditFragment
 * subclass that holds the form. Both Back and the up arrow go through onBackPressed. Unless the
 * fragment's state is 2, it asks before discarding; otherwise it returns to MainActivity or
 * finishes with a result.
 */
package com.zenrovik.android.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.calendar.model.CalendarEvent;
import app.calendar.view.BirthdayEventFragment;
import app.calendar.view.EventEditFragment;
import app.calendar.view.EventReminderFragment;
import app.calendar.view.HolidayEditFragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * New Event Activity
 */

public class EventActivity extends AppCompatActivity {
    public int eventType;
    public CalendarEvent eventData;
    public EventEditFragment fragment;
    public int actionType;
    public boolean fromNotification;

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        fromNotification = getIntent().getBooleanExtra("KEY_FROM_NOTIF", false);
        actionType = getIntent().getIntExtra("KEY_ACTION_TYPE", 0);
        String json = getIntent().getStringExtra("KEY_EVENT_DATA");
        eventData = CalendarEvent.fromJson(json);

        // Unknown types share the reminder cover but get the plain AppTheme.
        eventType = eventData.type;

        String title = eventData.title;
        String screenTitle;
        int coverRes;
        int screenTheme;

        // 0: reminder, 1: birthday, 2: holiday
        if (eventType == 0) {
            screenTitle = title;
            coverRes = R.drawable.e_remind_bg;
            screenTheme = R.style.ReminderTheme;
        } else if (eventType == 1) {
            screenTitle = getString(R.string.birthday_title, title);
            coverRes = R.drawable.e_birth_bg;
            screenTheme = R.style.BirthDayTheme;
        } else if (eventType == 2) {
            screenTitle = title;
            coverRes = R.drawable.e_holiy_bg;
            screenTheme = R.style.HolliDayTheme;
        } else {
            screenTitle = title;
            coverRes = R.drawable.e_remind_bg;
            screenTheme = R.style.AppTheme;
        }

        // setTheme has to run before setContentView, or the inflated layout would not use the
        // chosen theme.
        setTheme(screenTheme);
        setContentView(R.layout.activity_event);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        ImageView eventImage = findViewById(R.id.toolbar_image);

        // action type 0 creates a new event
        if (actionType == 0) {

            // When creating, a holiday (type 2) also gets the new-reminder title, since only type
            // 1 is singled out.
            if (eventType == 1)
                screenTitle = getString(R.string.new_birthday);
            else
                screenTitle = getString(R.string.new_reminder);
        }

        eventImage.setImageResource(coverRes);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(screenTitle);

        // Type 0 and any type other than 1 or 2 use the reminder fragment.
        if (eventType == 1)
            fragment = new BirthdayEventFragment();
        else if (eventType == 2)
            fragment = new HolidayEditFragment();
        else
            fragment = new EventReminderFragment();
        fragment.setArguments(new Bundle());
        // bindEvent runs before the transaction is committed, ahead of the fragment's own
        // lifecycle callbacks.
        fragment.bindEvent(actionType,eventData);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, null);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is routed through onBackPressed so it gets the same discard check as the
        // Back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Any fragment state other than 2 asks for confirmation first, and a confirmed discard
        // finishes without setting a result.
        if (fragment.state != 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_discard_title);
            builder.setMessage(R.string.dialog_discard_content);
            // dialog icon and cancelable flag
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.dialog_discard_btn_yes, (dialog, which) -> finish());

            builder.setNegativeButton(R.string.dialog_discard_btn_no, (dialog, which) -> dialog.dismiss());
            builder.show();
        } else {
            if (fromNotification) {
                Intent intent = new Intent(this, MainActivity.class);
                // A notification launch goes to MainActivity instead of setting a result;
                // CLEAR_TOP reuses an existing MainActivity in the task by clearing the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
                startActivity(intent);
            } else {
                // Holiday events leave through the default back handling and return early, with
                // no result set and no finish() call here.
                if (eventType == 2) {
                    super.onBackPressed();
                    return;
                }

                Intent data = new Intent();
                // The outcome travels in the RESULT_CODE extra, while the result code itself is
                // always RESULT_OK. A saved event gives 66 and anything else gives RESULT_CANCELED
                // (0), so callers must read the extra.
                data.putExtra("RESULT_CODE", fragment.saved ? 66 : Activity.RESULT_CANCELED);
                setResult(Activity.RESULT_OK, data);
            }
            this.finish();
        }
    }
}
