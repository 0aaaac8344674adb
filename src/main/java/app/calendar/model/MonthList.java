/*
 * Builds a flat list for a month-by-month view over the 13 months of three Ethiopian years,
 * starting with the year before today's. Each month adds a type 0 header item holding its first
 * day, then one type 1 item for each event of the requested type.
 */
package app.calendar.model;

import com.zenrovik.android.calendar.MainActivity;

import java.util.ArrayList;

public class MonthList {
    public static class ListItem {
        public int type = 0;
        public CalendarEvent event;
        public CalendarDate date;

        public ListItem(int type, CalendarDate dateValue){
            this.type = type;
            date = dateValue;
        }

        public ListItem(int type, CalendarEvent eventValue ){
            this.type = type;
            event = eventValue;
        }
    }

    public MonthList(){
    }
    public MonthList(int eventType){
        int start_year = CalendarDate.today.year -1;

        for(int i_year = start_year; i_year< start_year + 3; i_year++){
            for (int i_month=1;i_month<14;i_month++){
            
                double first_day = new EthiopianDateConverter().ethiopicToJulianDay(i_year, i_month, 1);
                // The weekday is the first day's count mod 7 plus 1, the converter's rule, and
                // EventCursor's weekly placement relies on date being day 1.
                CalendarDate date = new CalendarDate(i_year, i_month, 1, (int)(first_day%7)+1);
                
                ArrayList<CalendarEvent>  monthEvents = MainActivity.dbHelper.getEventsForDateOfType(date, eventType);

                items.add(new ListItem(0, date));
                
                if (i_year == CalendarDate.today.year && i_month == CalendarDate.today.month)
                    todayPosition = items.size();

                for (CalendarEvent ev: monthEvents) {
                    items.add(new ListItem(1, ev));
                }
            }
        }
    }
    public int todayPosition = 0;
    /**
     * Field initializers run before the constructor body, so items already exists when the loop
     * above adds to it.
     */
    public ArrayList<ListItem> items = new ArrayList<>();
}
