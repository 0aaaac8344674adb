/*
 * Static helpers with no instance state: cycling a background drawable whose index persists in
 * SharedPreferences, parsing a built-in JSON list of dated events, converting dp to pixels,
 * building today's Ethiopian date strings, saving news items to a private file, and checking
 * whether a package is installed. getTodayDate reads the Gregorian date from the device clock,
 * converts it with EthiopianDateConverter and looks up names in the Amharic month and weekday
 * tables. The background index lives under one preference key, so repeated calls step through the
 * drawables in a loop.
 */
package app.calendar.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import com.zenrovik.android.calendar.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * monthNames has thirteen entries, indexed by Ethiopian month minus one in getTodayDate, and
 * ethWeekdayNames has seven, with index 0 used for Sunday; both are public, non-final arrays
 * shared by every caller.
 */
public class WidgetUtils {
    // Amharic months
    public static String[] monthNames = {"\u1218\u1230\u12a8\u1228\u121d", "\u1325\u1245\u121d\u1275", "\u1215\u12f3\u122d", "\u1273\u1205\u1233\u1235", "\u1325\u122d", "\u12e8\u12ab\u1272\u1275", "\u1218\u130b\u1262\u1275", "\u121a\u12eb\u12dd\u12eb", "\u130d\u1295\u1266\u1275", "\u1230\u1294", "\u1210\u121d\u120c", "\u1290\u1210\u1234", "\u1333\u1309\u121c"};
    // Amharic weekday names
    public static String[] ethWeekdayNames = {"\u12a5\u1201\u12f5", "\u1230\u129e", "\u121b\u12ad\u1230\u129e", "\u1228\u1261\u12d5", "\u1210\u1219\u1235", "\u12a0\u122d\u1265", "\u1245\u12f3\u121c"};

    /**
     * Six drawable ids; the stored preference holds an index into this array, so reordering or
     * removing entries changes which background a saved index selects.
     */
    public static int[] widgetBackgrounds = {
            R.drawable.widget_bg1,
            R.drawable.widget_bg2,
            R.drawable.widget_bg3,
            R.drawable.widget_bg4,
            R.drawable.widget_bg5,
            R.drawable.widget_bg6
    };

    /**
     * Returns the drawable for the stored index, advancing it first when next is true, and writes
     * the resulting index back. Example: stored 5 with next true gives 6, which reaches the length
     * of 6 and wraps to 0, so 0 is saved and widget_bg1 returned; with next false the stored index
     * is returned and rewritten unchanged.
     */
    public static int cycleWidgetBackground(Context context, boolean next) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
            // Before anything is stored the read yields 1, so the second drawable is the starting
            // background and a first call with next true moves straight to index 2.
            int defaultIndex = 1;
            int result = preferences.getInt("WidgetBG", defaultIndex);

            if (next) {
                result += 1;
            }
            // Any index at or past the array length goes back to 0.
            if (result >= widgetBackgrounds.length) {
                result = 0;
            }

            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            preferences.edit().putInt("WidgetBG", result).apply();
            return widgetBackgrounds[result];
        } catch (Exception ex) {
            // Any exception, for example a ClassCastException when WidgetBG holds a non-int value,
            // makes the method return the first drawable.
            return widgetBackgrounds[0];
        }
    }

    /**
     * Parses a built-in JSON array of event objects, each with numeric type and repeat fields, a
     * title and a year/month/day date string, and returns it as a Gson JsonArray built fresh on
     * every call.
     */
    public static JsonArray parseEventsJson() {
        // Some titles appear once per year from 2012 to 2017 with repeat 0, while the others
        // appear once with repeat 3; the entries are not in date order.
        String json = "[ \n" +
                "{\"type\": 2,\"title\": \"\u12e8\u12d8\u1218\u1295 \u1218\u1208\u12c8\u132b\",\"date\": \"2012/1/1\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1218\u1235\u1240\u120d \u1260\u12a0\u120d\",\"date\": \"2012/1/17\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1290\u1265\u12e9 \u1218\u1203\u1218\u12f5 \u120d\u12f0\u1275 (\u1218\u12cd\u120a\u12f5)\",\"date\": \"2012/3/12\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u12a2\u12e8\u1231\u1235 \u12ad\u122d\u1235\u1276\u1235 \u120d\u12f0\u1275 (\u1308\u1293)\",\"date\": \"2012/4/29\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1325\u121d\u1240\u1275 \u1260\u12a0\u120d\",\"date\": \"2012/5/11\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u12a0\u12f5\u12cb \u12f5\u120d \u1218\u1273\u1235\u1262\u12eb\",\"date\": \"2012/6/23\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1235\u1245\u1208\u1275 \u1260\u12a0\u120d\",\"date\": \"2012/8/9\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1275\u1295\u1233\u12a4 \u1260\u12a0\u120d\",\"date\": \"2012/8/11\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u120b\u1265 \u12a0\u12f0\u122e\u127d \u1240\u1295\",\"date\": \"2012/8/23\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u12a0\u122d\u1260\u129e\u127d \u1218\u1273\u1235\u1262\u12eb \u1240\u1295\",\"date\": \"2012/8/27\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u1348\u1325\u122d (\u1228\u1218\u12f3\u1295)\",\"date\": \"2012/9/16\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12f0\u122d\u130d \u12e8\u12c8\u12f0\u1240\u1260\u1275\",\"date\": \"2012/9/20\",\"repeat\": 3},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u12a0\u12f5\u1203 (\u12a0\u1228\u134b)\",\"date\": \"2012/12/16\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1235\u1245\u1208\u1275 \u1260\u12a0\u120d\",\"date\": \"2013/8/22\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1235\u1245\u1208\u1275 \u1260\u12a0\u120d\",\"date\": \"2014/8/14\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1235\u1245\u1208\u1275 \u1260\u12a0\u120d\",\"date\": \"2015/8/6\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1235\u1245\u1208\u1275 \u1260\u12a0\u120d\",\"date\": \"2016/8/25\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1235\u1245\u1208\u1275 \u1260\u12a0\u120d\",\"date\": \"2017/8/10\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1275\u1295\u1233\u12a4 \u1260\u12a0\u120d\",\"date\": \"2013/8/24\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1275\u1295\u1233\u12a4 \u1260\u12a0\u120d\",\"date\": \"2014/8/16\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1275\u1295\u1233\u12a4 \u1260\u12a0\u120d\",\"date\": \"2015/8/8\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1275\u1295\u1233\u12a4 \u1260\u12a0\u120d\",\"date\": \"2016/8/27\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1275\u1295\u1233\u12a4 \u1260\u12a0\u120d\",\"date\": \"2017/8/12\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u12a0\u12f5\u1203 (\u12a0\u1228\u134b)\",\"date\": \"2013/11/13\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u12a0\u12f5\u1203 (\u12a0\u1228\u134b)\",\"date\": \"2014/11/2\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u12a0\u12f5\u1203 (\u12a0\u1228\u134b)\",\"date\": \"2015/10/21\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u12a0\u12f5\u1203 (\u12a0\u1228\u134b)\",\"date\": \"2016/10/9\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u12a0\u12f5\u1203 (\u12a0\u1228\u134b)\",\"date\": \"2017/9/30\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u1348\u1325\u122d (\u1228\u1218\u12f3\u1295)\",\"date\": \"2013/9/4\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u1348\u1325\u122d (\u1228\u1218\u12f3\u1295)\",\"date\": \"2014/8/23\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u1348\u1325\u122d (\u1228\u1218\u12f3\u1295)\",\"date\": \"2015/8/12\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u1348\u1325\u122d (\u1228\u1218\u12f3\u1295)\",\"date\": \"2016/8/1\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12a2\u12f5 \u12a0\u120d \u1348\u1325\u122d (\u1228\u1218\u12f3\u1295)\",\"date\": \"2017/7/20\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1290\u1265\u12e9 \u1218\u1203\u1218\u12f5 \u120d\u12f0\u1275 (\u1218\u12cd\u120a\u12f5)\",\"date\": \"2013/2/19\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1290\u1265\u12e9 \u1218\u1203\u1218\u12f5 \u120d\u12f0\u1275 (\u1218\u12cd\u120a\u12f5)\",\"date\": \"2014/2/8\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1290\u1265\u12e9 \u1218\u1203\u1218\u12f5 \u120d\u12f0\u1275 (\u1218\u12cd\u120a\u12f5)\",\"date\": \"2015/1/28\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1290\u1265\u12e9 \u1218\u1203\u1218\u12f5 \u120d\u12f0\u1275 (\u1218\u12cd\u120a\u12f5)\",\"date\": \"2016/1/16\",\"repeat\": 0},\n" +
                "{\"type\": 2,\"title\": \"\u12e8\u1290\u1265\u12e9 \u1218\u1203\u1218\u12f5 \u120d\u12f0\u1275 (\u1218\u12cd\u120a\u12f5)\",\"date\": \"2017/1/5\",\"repeat\": 0}\n" +
                "]";

        // Streams.parse reads a single JSON value; the check below rejects any text left after it.
        try {
            Reader reader = new StringReader(json);
            JsonReader jsonReader = new JsonReader(reader);
            JsonElement value = Streams.parse(jsonReader);

            // A JSON null top value skips this check, and getAsJsonArray then throws
            // IllegalStateException, as it does for any top value that is not an array.
            if (!value.isJsonNull() && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonSyntaxException("Did not consume the entire document.");
            }

            return value.getAsJsonArray();
        } catch (MalformedJsonException e) {
            // Reader failures become Gson's unchecked exceptions, so callers need no IOException
            // handling; malformed text and bad numbers become JsonSyntaxException.
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Multiplies by the screen density and rounds to the nearest integer: 16 dp at density 1.5
        // gives 24 px, and 3 dp at 1.5 gives 4.5, which Math.round rounds up to 5.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Builds display strings for today's Ethiopian date from the device clock in the default time
     * zone, returned in a new map under the keys day, month and year.
     */
    public static HashMap<String, String> getTodayDate() {
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        // Three y letters still print the full year, because SimpleDateFormat truncates to two
        // digits only for exactly two letters.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyy", Locale.getDefault());

        Calendar calendar = Calendar.getInstance();
        // All three fields come from the same Calendar instant; a leading zero such as "07" parses
        // to 7.
        int day = Integer.parseInt(dayFormat.format(calendar.getTime()));
        int month = Integer.parseInt(monthFormat.format(calendar.getTime()));
        int year = Integer.parseInt(yearFormat.format(calendar.getTime()));

        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. The switch maps each one to
        // ethWeekdayNames[value - 1].
        String weekdayName = "";
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                weekdayName = ethWeekdayNames[0];
                break;
            case Calendar.MONDAY:
                weekdayName = ethWeekdayNames[1];
                break;
            case Calendar.TUESDAY:
                weekdayName = ethWeekdayNames[2];
                break;
            case Calendar.WEDNESDAY:
                weekdayName = ethWeekdayNames[3];
                break;
            case Calendar.THURSDAY:
                weekdayName = ethWeekdayNames[4];
                break;
            case Calendar.FRIDAY:
                weekdayName = ethWeekdayNames[5];
                break;
            case Calendar.SATURDAY:
                weekdayName = ethWeekdayNames[6];
                break;
        }

        EthiopianDateConverter dateConverter = new EthiopianDateConverter();
        // The result is read as year at index 0, month at 1, day at 2 and an era flag at 3, all
        // doubles cast to int below.
        double[] ethDate = dateConverter.gregorianToEthiopic(year, month, day);
        // An era value of exactly 1 selects the first suffix and any other value the second; each
        // suffix starts with a space so it can follow the year directly.
        String eraString = ethDate[3] == 1 ? " \u12d3/\u121d" : " \u12d3/\u12d3";
        String ethDay = "";
        // Pads the day to two digits: 7 becomes "07", while 12 stays "12".
        if (((int) ethDate[2]) > 9) {
            ethDay = "" + ((int) ethDate[2]);
        } else {
            ethDay = "0" + ((int) ethDate[2]);
        }

        // The month entry also carries the weekday as "weekday, month"; a converter month outside
        // 1 to 13 would throw ArrayIndexOutOfBoundsException here.
        String ethMonth = weekdayName + ", " + monthNames[((int) ethDate[1]) - 1];
        // For year 2016 with era flag 1 this gives "2016" followed by the first suffix.
        String ethYear = ((int)ethDate[0]) + eraString;

        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("day", ethDay);
        resultMap.put("month", ethMonth);
        resultMap.put("year", ethYear);

        return resultMap;
    }

    /**
     * Writes the whole list with Java object serialization, which needs NewsItem to be
     * Serializable; a reader must deserialize an ArrayList of NewsItem. Exceptions are caught and
     * ignored, so the method returns normally whether or not the write succeeded.
     */
    public static void saveNewsToFile(Context context, ArrayList<NewsConstants.NewsItem> newsList) {
        try {
            // MODE_PRIVATE replaces any earlier file. Readers must add the same ".bin" suffix.
            FileOutputStream fileOutputStream = context.openFileOutput(NewsConstants.widgetNewsFileName + ".bin", Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(newsList);
            objectOutputStream.flush();
            // Closing the ObjectOutputStream also closes the underlying FileOutputStream.
            objectOutputStream.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Reports whether the package manager knows the given name: getPackageInfo throws
     * NameNotFoundException for an unknown package, which becomes false. GET_META_DATA only adds
     * data to the returned info, which is discarded.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
