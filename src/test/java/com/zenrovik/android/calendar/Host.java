/*
 * Sets up, before each test, the process-level state that Robolectric does not reset by itself,
 * and gives tests ways to launch MainActivity, drain the main looper and run a worker on demand.
 * start must come first in every test: it makes AsyncTasks run inline, empties the static month
 * page cache and installs a WorkManager whose executor drops every task. Work the app enqueues
 * therefore never runs until a test calls runWorker, which builds that worker and calls it
 * directly. Contacts is a content provider under the contacts authority; it answers queries from a
 * static list of rows that install sets.
 */
package com.zenrovik.android.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.calendar.view.BaseCalendarFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests, which Robolectric lacks: a new process for each test (fresh
 * WorkManager and month page cache), AsyncTasks run in order, and workers run when a test says.
 */
public final class Host {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** As at process start; enqueued work waits for {@link #runWorker}. */
    public static void start() {
        // Each AsyncTask runs on the calling thread as soon as it is executed, so tasks finish in
        // the order they start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache is static, so without clearing it pages made in an earlier test would outlive
        // that test's activity.
        BaseCalendarFragment.pageCache.clear();
        // The executor discards every task it is given, so work the app enqueues is recorded but
        // never run.
        Configuration configuration = new Configuration.Builder().setExecutor(work -> { }).build();
        // Replaces the WorkManager singleton so the app gets this fresh instance in the new test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup takes the activity through to resumed; idling then runs whatever it posted to the
        // main looper along the way.
        idle();
        return controller;
    }

    /** Runs a worker as WorkManager would, through its default factory. */
    public static ListenableWorker.Result runWorker(Class<? extends Worker> type) {
        // Random id, empty input, run attempt 0 and Runnable::run as the background executor, so
        // anything the worker hands that executor runs on the calling thread.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory builds the worker by reflection from its class name, the same route
        // WorkManager takes.
        Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context(), type.getName(), parameters);
        // doWork runs synchronously here, and its Result is returned unchanged for the test to
        // check or print.
        return worker.doWork();
    }

    /**
     * The phone's contacts as its contacts provider serves them; each row is contact id, name,
     * phone number and birthday. Data rows give the birthday as data1, phone rows the number.
     */
    public static class Contacts extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>();

        public static void install(String[]... contacts) {
            // Rows are static and shared by every provider instance, so each install replaces the
            // previous test's contacts entirely.
            rows.clear();
            rows.addAll(Arrays.asList(contacts));
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query on the Data URI is the birthday query; any other URI is answered as the
            // phone query.
            boolean birthdays = uri.equals(ContactsContract.Data.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[]{"contact_id", "display_name", "data1"});
            for (String[] contact : rows) {
                // Phone queries with a selection keep only the contact whose id follows a space at
                // the end, e.g. a selection ending " 7" matches id "7" but not "17"; birthday
                // queries ignore the selection and return every row.
                if (selection != null && !birthdays && !selection.endsWith(" " + contact[0]))
                    continue;
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : cursor.getColumnNames()) {
                    switch (column) {
                        case "contact_id": row.add(contact[0]); break;
                        case "display_name": row.add(contact[1]); break;
                        // data1 is the birthday text for the Data URI and the phone number
                        // otherwise.
                        case "data1": row.add(birthdays ? contact[3] : contact[2]); break;
                        case "data2": row.add(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY); break;
                        // Any other requested column, whatever its name, gets the event item type.
                        default: row.add(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only serves reads; its write methods change nothing and report nothing
            // changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
