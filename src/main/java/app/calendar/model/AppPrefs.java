/*
 * Opens the private "appPreferences" store in the constructor and reads its "appTotalUsed" count,
 * which is 0 when unset.
 */
package app.calendar.model;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }

    public int getTotalUsed(){return prefs.getInt("appTotalUsed", 0);}
}
