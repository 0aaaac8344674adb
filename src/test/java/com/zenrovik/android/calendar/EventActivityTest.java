/*
 * UI tests that drive MainActivity and EventActivity under Robolectric on a 360 by 640 dp screen.
 * They cover new reminders and birthdays from the FAB, editing stored events opened from
 * bookmarks, the confirm dialogs for delete and discard, and a read-only holiday. Helpers store
 * events before launch and read today's events back through MainActivity.dbHelper. Each
 * EventActivity is built from the intent its caller last started, so every step follows the app's
 * own navigation.
 */
package com.zenrovik.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.EventDatabase;
import app.calendar.model.NewsConstants;
import app.calendar.view.BirthdayEventFragment;
import app.calendar.view.EventReminderFragment;
import app.calendar.view.MonthPagerFragment;

import com.zenrovik.android.calendar.ui.GkaFAB;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EventActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** Stores an event on today's date, as it would be before the app starts. */
    static void addToday(int type, String title, String contact) {
        CalendarEvent event = new CalendarEvent(type, CalendarDate.currentDate());
        event.title = title;
        event.contact = contact;
        EventDatabase database = new EventDatabase(Host.context()).open();
        database.insertEvent(event);
        // The helper's own connection is closed, leaving the app to open its own when launched.
        database.database.close();
    }

    static List<CalendarEvent> today(int type) {
        List<CalendarEvent> events = new ArrayList<>();
        // Everything stored for today, filtered here by type.
        for (CalendarEvent event : MainActivity.dbHelper.getEventsForDate(CalendarDate.today))
            if (event.type == type) events.add(event);
        return events;
    }

    /** Builds the EventActivity that the last startActivity(ForResult) asked for. */
    static EventActivity started(Activity from) {
        // getNextStartedActivity consumes the intent, so each call builds the next activity
        // started. setup runs create, start and resume, and idle lets posted work finish.
        Intent intent = shadowOf(from).getNextStartedActivity();
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    static EventActivity fromFab(MainActivity main, int action) {
        GkaFAB fab = main.findViewById(R.id.gkaFAB);
        // The toggle opens the menu. Button 1 starts a birthday and button 2 a reminder, as
        // MonthPagerFragment wires them.
        fab.toggleButton.performClick();
        (action == 1 ? fab.actionButton1 : fab.actionButton2).performClick();
        return started(main);
    }

    static EventActivity fromBookmark(MainActivity main, String text) {
        ViewGroup bookmarks = main.findViewById(R.id.bookmarkView);
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            View bookmark = bookmarks.getChildAt(i);
            if (((TextView) bookmark.findViewById(R.id.bookmarkText)).getText().toString().equals(text))
                bookmark.performClick();
        }
        return started(main);
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void press(Activity activity, int item) {
        // performIdentifierAction returns true only when the item was handled, so an unhandled
        // item fails here.
        assertTrue(menu(activity).performIdentifierAction(item, 0));
        Host.idle();
    }

    /** Answers yes to the dialog now showing, which must ask this. */
    static void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's text must match the given string resource before yes is pressed.
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void aQuickSecondTapOnTheFabBringsItsButtonsHome() {
        GkaFAB fab = Host.launch().get().findViewById(R.id.gkaFAB);
        // The second tap comes before the buttons have moved.
        fab.toggleButton.performClick();
        fab.toggleButton.performClick();
        Host.idle();

        // After idling, the FAB is CLOSED and the toggle rests at a multiple of 90 degrees. Both
        // buttons are back at no offset and at a whole turn of rotation.
        assertEquals(GkaFAB.FabState.CLOSED, fab.state);
        assertEquals(0f, fab.toggleButton.getRotation() % 90, 0.01f);
        for (View button : new View[]{fab.actionButton1, fab.actionButton2}) {
            assertEquals(0f, button.getTranslationX(), 0.01f);
            assertEquals(0f, button.getRotation() % 360, 0.01f);
        }
    }

    @Test
    public void newReminderFromTheFabIsSavedAndShownOnItsDay() {
        MainActivity main = Host.launch().get();
        EventActivity activity = fromFab(main, 2);
        // A new event has nothing to delete, so the delete item is hidden.
        assertFalse(menu(activity).findItem(R.id.menu_delete).isVisible());

        EventReminderFragment editor = (EventReminderFragment) activity.fragment;
        editor.titleEdit.setText("Dentist");
        editor.locationEdit.setText("Bole");
        editor.noteEdit.setText("Bring the card");
        // The spinner's position 3 is saved as repeat 3, and after the switch click the reminder
        // is saved as 0.
        editor.repeatSpinner.setSelection(3);
        editor.remindSwitch.performClick();
        Host.idle();
        // main_menu saves the new event; back then finishes with RESULT_OK and RESULT_CODE 66.
        press(activity, R.id.main_menu);
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(66, result.getIntExtra("RESULT_CODE", 0));
        List<CalendarEvent> saved = today(0);
        assertEquals(1, saved.size());
        CalendarEvent event = saved.get(0);
        // The location field is stored in extra.
        assertEquals("Dentist Bole Bring the card 3 0",
                event.title + " " + event.extra + " " + event.note + " " + event.repeat + " " + event.reminder);

        // Handing the editor's result back to MainActivity must make today's cell show the
        // reminder tag; on page 0 that cell is at index day - 1.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_OK, result);
        Host.idle();
        TextView tag = MainActivityTest.dayCells(0).get(CalendarDate.today.day - 1).findViewById(R.id.reminder);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals("Dentist", tag.getText().toString());
    }

    @Test
    public void newBirthdayTakesThePickedContact() {
        // The fake contact row holds an id, a name, a phone number and a birthday.
        Host.Contacts.install(new String[]{"7", "Abebe", "+251911000000", "1990-05-20"});
        EventActivity activity = fromFab(Host.launch().get(), 1);
        BirthdayEventFragment editor = (BirthdayEventFragment) activity.fragment;

        editor.contactButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI ends in contact id 7. That id is saved in extra, and the number goes to
        // contact.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        press(activity, R.id.main_menu);

        List<CalendarEvent> saved = today(1);
        assertEquals(1, saved.size());
        CalendarEvent event = saved.get(0);
        assertEquals("Abebe +251911000000 7", event.title + " " + event.contact + " " + event.extra);
    }

    @Test
    public void readOnlyEventIsEditedInPlaceAndBirthdayOffersCallAndSms() {
        addToday(0, "Dentist", "");
        addToday(1, "Abebe", "+251911000000");
        MainActivity main = Host.launch().get();
        int id = today(0).get(0).id;

        EventActivity activity = fromBookmark(main, "Dentist");
        EventReminderFragment editor = (EventReminderFragment) activity.fragment;
        // A stored event opens read-only. The first main_menu press makes it editable, and the
        // second saves it over the same row id.
        assertFalse(editor.titleEdit.isEnabled());
        press(activity, R.id.main_menu);
        editor.titleEdit.setText("Dentist at 9");
        press(activity, R.id.main_menu);
        List<CalendarEvent> saved = today(0);
        assertEquals(1, saved.size());
        assertEquals(id, saved.get(0).id);
        assertEquals("Dentist at 9", saved.get(0).title);

        // The birthday bookmark reads as the name followed by 's Birthday, and its buttons dial
        // and text the saved number.
        activity = fromBookmark(main, "Abebe's Birthday");
        BirthdayEventFragment birthday = (BirthdayEventFragment) activity.fragment;
        assertEquals(View.VISIBLE, birthday.actionView.getVisibility());
        birthday.callButton.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+251911000000", call.getAction() + " " + call.getData());
        birthday.smsButton.performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:+251911000000", sms.getAction() + " " + sms.getData());
    }

    @Test
    public void deleteAsksFirstAndLeavingAnEditAsksToDiscard() {
        addToday(0, "Dentist", "");
        addToday(0, "Gym", "");
        MainActivity main = Host.launch().get();

        EventActivity activity = fromBookmark(main, "Dentist");
        // Delete shows a confirm dialog; saying yes finishes with RESULT_CODE 66 and leaves only
        // Gym.
        press(activity, R.id.menu_delete);
        confirm(R.string.dialog_delete_content);
        assertTrue(activity.isFinishing());
        assertEquals(66, shadowOf(activity).getResultIntent().getIntExtra("RESULT_CODE", 0));
        assertEquals(1, today(0).size());

        activity = fromBookmark(main, "Gym");
        press(activity, R.id.main_menu);
        ((EventReminderFragment) activity.fragment).titleEdit.setText("Swim");
        // Back after an unsaved edit keeps the activity open behind a discard dialog. Confirming
        // leaves without saving, so the title stays Gym.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        confirm(R.string.dialog_discard_content);
        assertTrue(activity.isFinishing());
        assertEquals("Gym", today(0).get(0).title);
    }

    @Test
    public void holidayOpensReadOnlyWithoutMenuAndLeavesWithoutResult() {
        MainActivity main = Host.launch().get();
        MonthPagerFragment home = (MonthPagerFragment) main.getSupportFragmentManager().findFragmentByTag(NewsConstants.homeFragmentTag);
        // Pages to move to reach month 1: from month 5 that is (14 - 5) % 13 = 9, from month 13 it
        // is 1, and from month 1 it is 0.
        int offset = (14 - CalendarDate.today.month) % 13;
        home.monthPager.setCurrentItem(home.pageOffset + offset, false);
        Host.idle();
        // Cell 16 is day 17 of that month. The dialog showing now is kept so the test can later
        // prove that back opens no new one.
        MainActivityTest.dayCells(offset).get(16).performClick();
        Dialog importDialog = ShadowDialog.getLatestDialog();

        // The bookmark is found by the holiday's title exactly as stored.
        EventActivity activity = fromBookmark(main, "\u12e8\u1218\u1235\u1240\u120d \u1260\u12a0\u120d");
        assertFalse(activity.fragment.noteEdit.isEnabled());
        // A holiday has a disabled note field and no menu items, so it cannot be changed or
        // deleted.
        assertEquals(0, menu(activity).size());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertSame(importDialog, ShadowDialog.getLatestDialog());
        // Back finishes at once, shows no discard dialog and sets no result, so the month is not
        // reloaded.
        assertNull(shadowOf(activity).getResultIntent());
    }
}
