/*
 * Hosts the main screen: a navigation drawer whose listener swaps fragments in containerView, with
 * the month pager tagged as home and used as the place Back returns to. onCreate opens an
 * EventDatabase into the static dbHelper, registers a date-change receiver that refreshes
 * CalendarDate.today, and schedules the alarm work. It also uses a launch counter to offer a
 * birthday import on the first launch and a widget pin request on the second. The birthday import
 * first asks for the contacts permission with request code 3, then runs ContactImportTask, whose
 * count or -1 is shown in a Snackbar.
 */
package com.zenrovik.android.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import app.calendar.model.AppPrefs;
import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarEvent;
import app.calendar.model.EventDatabase;
import app.calendar.model.NewsConstants;
import app.calendar.view.AboutFragment;
import app.calendar.view.ConverterFragment;
import app.calendar.view.EventListFragment;
import app.calendar.view.MonthPagerFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.zenrovik.android.calendar.receivers.AlarmSetterWork;

import java.util.concurrent.TimeUnit;

/**
 * Main Activity
 */

public class MainActivity extends AppCompatActivity {

    public NavigationView navigationView;
    public AppPrefs usageStore;
    public DrawerLayout drawerLayout;
    /**
     * Static, opened in onCreate and closed in onDestroy; any code reaching it through
     * MainActivity.dbHelper uses this one instance.
     */
    public static EventDatabase dbHelper;
    public BroadcastReceiver dateReceiver;

    public static void scheduleAlarmWork(Context context) {
        // REPLACE cancels any job enqueued under this name and starts a fresh one, so every call
        // restarts the 14-day period.
        PeriodicWorkRequest saveAlarms = new PeriodicWorkRequest.Builder(AlarmSetterWork.class,14L, TimeUnit.DAYS).build();
        WorkManagerImpl.getInstance(context).enqueueUniquePeriodicWork("alarmWorkRequest", ExistingPeriodicWorkPolicy.REPLACE, saveAlarms);
    }

    {
        // Refreshes the cached current date when the date changes.
        dateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                    CalendarDate.today = CalendarDate.currentDate();
                }
            }
        };
    }

    /**
     * Returns true for every item, so the tapped item is shown as selected.
     */
    public NavigationView.OnNavigationItemSelectedListener navListener = item -> {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.nav_birthday:
                importBirthdays();
                break;
            case R.id.nav_rate:
                // Opens the store app through a market: URI and falls back to the store's web page
                // when no activity handles that URI.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));

                }
                break;
            case R.id.nav_converter:
                // Converter, events and about each replace the container with a new fragment under
                // their own tag, even when that section is already showing.
                getSupportFragmentManager().beginTransaction().replace(R.id.containerView, new ConverterFragment(), NewsConstants.converterFragmentTag).commit();
                break;
            case R.id.nav_events:
                getSupportFragmentManager().beginTransaction().replace(R.id.containerView, new EventListFragment(), NewsConstants.eventsFragmentTag).commit();
                break;
            case R.id.nav_about:
                getSupportFragmentManager().beginTransaction().replace(R.id.containerView, new AboutFragment(), NewsConstants.aboutFragmentTag).commit();
                break;
            case R.id.nav_home:
            default:
                // Home and unknown ids rebuild the month pager only when no fragment carries the
                // home tag, so tapping home while already there keeps the current pager.
                if (getSupportFragmentManager().findFragmentByTag(NewsConstants.homeFragmentTag) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.containerView, MonthPagerFragment.newInstance(), NewsConstants.homeFragmentTag);
                    transaction.commit();
                }
                break;
        }

        return true;
    };

    @Override
    public void onBackPressed() {
        // From any other section Back returns to the month pager and checks the home item; only
        // from home does it leave the activity.
        if (getSupportFragmentManager().findFragmentByTag(NewsConstants.homeFragmentTag) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerView, MonthPagerFragment.newInstance(), NewsConstants.homeFragmentTag);
            transaction.commit();
            navigationView.setCheckedItem(R.id.nav_home);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cached date is set before super.onCreate, which recreates saved fragments, so those
        // fragments read the current date.
        CalendarDate.today = CalendarDate.currentDate();
        super.onCreate(savedInstanceState);
        usageStore = new AppPrefs(this);

        EventDatabase database = new EventDatabase(this);
        database.open();
        dbHelper = database;
        // Registered here and unregistered in onDestroy, so date changes are only caught while
        // this activity exists.
        registerReceiver(dateReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));

        setContentView(R.layout.activity_main);

        navigationView = findViewById(R.id.nav_drawer);
        drawerLayout = findViewById(R.id.drawerLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationView.setNavigationItemSelectedListener(navListener);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);

        // Sync the drawer indicator with the drawer's current state.
        toggle.syncState();

        // Only a fresh start adds the home pager. After recreation the fragment manager restores
        // its fragments, and adding again would stack a second pager.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.containerView, MonthPagerFragment.newInstance(), NewsConstants.homeFragmentTag);
            transaction.commit();
            navigationView.setCheckedItem(R.id.nav_home);
        }

        // The count is read before it is written back below: 0 on the first launch shows the
        // import dialog, and 1 on the second asks to pin the widget.
        if (usageStore.getTotalUsed() == 1) {
            requestPinWidget();
        }

        scheduleAlarmWork(this);

        boolean firstuse = usageStore.getTotalUsed() == 0;
        if (firstuse) {
            showImportDialog();
        }

        // Stored under "appTotalUsed" only after both checks, so each launch sees the previous
        // launch's count; apply() writes asynchronously.
        int totalUsed = usageStore.getTotalUsed() + 1;
        usageStore.prefs.edit().putInt("appTotalUsed", totalUsed).apply();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, then closes the database that onCreate opened
        // into dbHelper.
        unregisterReceiver(dateReceiver);
        if (dbHelper != null)
            dbHelper.database.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean requestPinWidget() {
        // Pinning needs API 26 or later and a launcher that supports it. The method returns true
        // only when the request was sent; otherwise it returns false and shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
            ComponentName provider = new ComponentName(this, CalendarWidgetProvider.class);

            if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
                Intent pinnedWidgetCallbackIntent = new Intent();
                PendingIntent successCallback = PendingIntent.getBroadcast(this, 0, pinnedWidgetCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                appWidgetManager.requestPinAppWidget(provider, null, successCallback);
                return true;
            }
        }

        return false;
    }

    public void showWidgetNotSupported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // dialog icon and title
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setTitle("Oops...");
        builder.setMessage(R.string.widget_not_supported);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    public void importBirthdays() {
        // Without READ_CONTACTS the import waits for the permission answer, and request code 3
        // routes that answer to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_CONTACTS }, 3);
        } else {
            // The listener shows an error Snackbar for -1 and the imported count for anything
            // else.
            new ContactImportTask(
                    result -> (result == -1 ? Snackbar.make(drawerLayout, R.string.error_msg, Snackbar.LENGTH_SHORT)
                            : Snackbar.make(
                                    drawerLayout,
                                    getString(R.string.birthday_imported, String.valueOf(result)),
                                    Snackbar.LENGTH_SHORT))
                            .show())
                    .execute(new Context[]{this});
        }
    }

    public void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_import_title);
        builder.setMessage(R.string.dialog_import_content);
        // dialog icon and cancelable flag
        builder.setIcon(R.drawable.ic_nav_birthday);
        builder.setCancelable(true);

        // Accepting runs importBirthdays, which may first ask for the contacts permission.
        builder.setPositiveButton(
                R.string.dialog_import_btn_yes,
                (dialog, which) -> importBirthdays());

        builder.setNegativeButton(
                R.string.dialog_import_btn_no,
                (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // An interrupted request delivers an empty grantResults, which is treated here as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ContactImportTask(
                        result -> (result == -1 ? Snackbar.make(drawerLayout, R.string.error_msg, Snackbar.LENGTH_SHORT)
                                : Snackbar.make(
                                        drawerLayout,
                                        getString(R.string.birthday_imported, String.valueOf(result)),
                                        Snackbar.LENGTH_SHORT))
                                .show())
                        .execute(new Context[]{this});
            } else {
                Snackbar.make(drawerLayout, R.string.give_permission, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Imports contact birthdays into the event database on a background thread, then reports the
     * number saved, or -1 on any failure, to the listener on the main thread. params[0] must be a
     * Context.
     */
    public static class ContactImportTask extends AsyncTask {

        public ImportResultListener callback;

        public ContactImportTask(ImportResultListener callback) {
            this.callback = callback;
        }

        @Override
        public Object doInBackground(Object[] params) {

            int result = 0;
            Context context = ((Context[]) params)[0];

            try {
                // Uses its own EventDatabase instance, separate from MainActivity.dbHelper, and
                // closes it after the last row.
                EventDatabase db = new EventDatabase(context);
                db.open();

                ContentResolver contentResolver = context.getContentResolver();
                final String BDAY = ContactsContract.CommonDataKinds.Event.START_DATE;
                final String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME
                };
                // Selects contact data rows of the event MIME type whose type column, DATA2,
                // equals the birthday type.
                final String selection = ContactsContract.Data.DATA2 + " = "
                        + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                        + " and " + ContactsContract.Data.MIMETYPE + " = '"
                        + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'";

                Cursor cursor = contentResolver.query(
                        ContactsContract.Data.CONTENT_URI, projection,
                        selection, null, null
                );

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        final String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        final String bDayTime = cursor.getString(cursor.getColumnIndex(BDAY));

                        // get the phone number
                        String phone = "";
                        // For each birthday a second query looks up that contact's phone numbers
                        // and keeps the first, or an empty string when the contact has none.
                        Cursor phoneCursor = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                                null, null
                        );

                        if (phoneCursor != null && phoneCursor.moveToFirst()) {
                            phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        if (phoneCursor != null)
                            phoneCursor.close();

                        // create the new event
                        CalendarEvent event = new CalendarEvent(1, name);
                        event.parseDate(bDayTime,true);
                        event.contact = phone;
                        event.extra = contactId;
                        db.saveEvent(event);
                        result++;
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
                db.database.close();
            } catch (Exception e) {
                // Any exception replaces the count with -1, even if some events were already
                // saved. For example, after three saves and a failure on the fourth, three events
                // stay in the database and the user sees the error message.
                result = -1;
            }
            return result;
        }

        @Override
        public void onPostExecute(Object quantity) {
            // Runs on the main thread, where the listener shows its Snackbar; the boxed Integer is
            // unboxed for the callback.
            callback.onResult((Integer) quantity);
        }
    }

    /**
     * importLength is the number of imported birthdays, or -1 after a failure.
     */
    public interface ImportResultListener {
        void onResult(int importLength);
    }
}
