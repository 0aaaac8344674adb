/*
 * Stores events in the SQLite table mainTable, one row per event, and answers date and month
 * queries over it. open() has to run before any other call, because database stays null until
 * then. In the selections, repeat 1 matches by weekday, repeat 2 ignores the month and repeat 3
 * ignores the year. On first creation, the helper starts an ImportTask that fills the table from
 * WidgetUtils.parseEventsJson.
 */
package app.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class
EventDatabase {

    public SQLiteDatabase database;
    public DatabaseHelper dbHelper;
    /**
     * EventCursor.readEvent reads columns by position, so this order must match its indices.
     */
    public static final String[] eventColumns = {"_id", "type", "year",
            "month", "day", "dow",
            "title", "remind", "repeat",
            "contact", "note", "remind_time",
            "extra"};

    public EventDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public EventDatabase open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public boolean deleteEvent(CalendarEvent event) {
        String where = "_id=" + event.id;
        return database.delete("mainTable", where, null) != 0;
    }

    // events that fall on a specific date
    public ArrayList<CalendarEvent> getEventsForDate(final CalendarDate date) {

        String get_events_on_this_date_selection =
                "((year=" + date.year + " or repeat=3) and (month=" + date.month + " or repeat=2)"

                        + " and day=" + date.day + ") or (repeat=1 and dow=" + date.dayOfWeek + ")";

        Cursor cursor = database.query(true, "mainTable", eventColumns, get_events_on_this_date_selection, null, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        EventCursor events_cursor = new EventCursor(cursor);

        ArrayList<CalendarEvent> events = new ArrayList<>();

        // An empty result still closes the cursor and returns an empty list.
        if (events_cursor.cursor == null || !events_cursor.cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            return events;
        }

        do {
            CalendarEvent ev = events_cursor.readEvent();

            // repeating events of a type other than 1 take the requested date
            if (ev.repeat > 1 && ev.type != 1) {
                // Type 1 rows and weekly rows keep their stored date.
                ev.day = date.day;
                ev.year = date.year;
                ev.month = date.month;
            }

            events.add(ev);

        } while (events_cursor.cursor.moveToNext());

        cursor.close();
        return events;
    }

    public HashMap<String, ArrayList<CalendarEvent>> getEventsMap(CalendarDate date) {
        EventCursor cursor = queryMonthCursor(date.year, date.month, 0, false);
        // Type 0 applies no type filter, and the grouped map is built before the cursor is closed.
        HashMap<String, ArrayList<CalendarEvent>> days = cursor.groupByDay(date);
        cursor.cursor.close();
        return days;
    }

    public final EventCursor queryMonthCursor(final int year, final int month, int type, boolean remindFilter) {

        // Returns the rows of the given month, in any year for repeat 3, plus every repeat 2 and
        // repeat 1 row whatever its month; EventCursor then fits them to days.
        String select =
                        "(((year=" + year + " or repeat=3) and month=" + month + ") or " +
                                "repeat=2 or " +
                                "repeat=1)";

        if (type != 0){
            // The filter is shifted by one, so type 0 means all types and type 1 selects stored
            // type 0.
            select +=  " and type=" + (type-1);
        }

        if (remindFilter){
            select += " and remind=0";
        }

        Cursor cursor = database.query(true, "mainTable", eventColumns, select, null, null, null, "day", null);

        if (cursor != null)
            cursor.moveToFirst();

        return new EventCursor(cursor);
    }

    public ArrayList<CalendarEvent> getEventsForDateOfType(CalendarDate date, int type) {

        EventCursor eventCursor = queryMonthCursor(date.year, date.month, type, false);
        ArrayList<CalendarEvent> events = eventCursor.getEventsOn(date);
        eventCursor.cursor.close();
        return events;
    }

    public long insertEvent(CalendarEvent event) {
        ContentValues values = toContentValues(event);
        return database.insert("mainTable", null, values);
    }

    public long saveEvent(CalendarEvent event) {

        String holidaysSelection =
                "type=1 and extra=" + (event.extra == null ? "null" : "?");
        String[] holidaysArgs = event.extra == null ? null : new String[]{event.extra};

        Cursor cursor = database.query(true, "mainTable", eventColumns,
                holidaysSelection, holidaysArgs, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            cursor.close();
            // The matched id replaces the event's own, so updateEvent and the return value refer
            // to that row.
            event.id = id;

            if (updateEvent(event))
                return id;
            else
                return -1;
        } else {
            cursor.close();
            ContentValues values = toContentValues(event);
            return database.insert("mainTable", null, values);
        }
    }

    public boolean updateEvent(CalendarEvent event){

        String selection = "_id=" + event.id;
        ContentValues cv = toContentValues(event);
        return database.update("mainTable", cv, selection, null) != 0;
    }

    public static ContentValues toContentValues(CalendarEvent event) {

        ContentValues values = new ContentValues();
        // With an id of 0 or less no _id is written, so the insert lets autoincrement assign one.
        if (event.id > 0)
            values.put("_id", event.id);

        values.put("type", event.type);
        values.put("title", event.title);
        values.put("year", event.year);
        values.put("month", event.month);
        values.put("day", event.day);
        values.put("dow", event.dayOfWeek);
        values.put("remind", event.reminder);
        values.put("repeat", event.repeat);
        values.put("contact", event.contact);
        values.put("note", event.note);
        values.put("remind_time", event.remindTime);
        values.put("extra", event.extra);
        return values;
    }

    public static class ImportTask extends AsyncTask<String, String, String> {
        public SQLiteDatabase database;

        public ImportTask(SQLiteDatabase db) {
            database = db;
        }

        @Override
        public String doInBackground(String... params) {
            try {
                for (JsonElement el : WidgetUtils.parseEventsJson()) {
                    JsonObject obj = el.getAsJsonObject();

                    String title = obj.get("title").getAsString();
                    String date = obj.get("date").getAsString();
                    int type = obj.get("type").getAsInt();

                    // The date string goes through parseDate with isGreg false, so it is read as
                    // an Ethiopian date.
                    CalendarEvent e = new CalendarEvent(type, title, date);
                    e.repeat = obj.get("repeat").getAsInt();
                    // Every imported row gets the same fixed note text.
                    e.note = "\u12a0\u1218\u1273\u12ca \u12e8\u1215\u12dd\u1265 \u1260\u12a0\u120b\u1275";

                    database.insert("mainTable", null, toContentValues(e));
                }

                return "Success";

            } catch (Exception ex) {
               // Any exception ends the loop and its message is returned; rows inserted before it
               // stay, since no transaction wraps them.
               return ex.getMessage();
            }
        }
    }

    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The version is 1; a higher version triggers onUpgrade, which drops all rows.
            super(context, "calender_db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // contact, note, remind_time and extra may be null, so readEvent can return null
            // strings for them.
            db.execSQL("create table mainTable (_id integer primary key autoincrement, type integer not null, year integer not null, month integer not null, day integer not null, dow integer not null, title text not null, remind integer not null, repeat integer not null, contact text ,note text ,remind_time integer ,extra text );");

            ImportTask task = new ImportTask(db);
            // The import runs on a background thread, so rows may appear after onCreate has
            // returned.
            task.execute();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Calender_DB", "Upgrading application's database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data!");
            // Recreating the table through onCreate also starts the import again.
            db.execSQL("DROP TABLE IF EXISTS mainTable");
            onCreate(db);
        }
    }
}
