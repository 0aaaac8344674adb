/*
 * Holds shared static values: a selected index, refresh intervals, fragment tags, the news API
 * URL, its parameter names and key, the widget news file name, and a serializable news item with a
 * title.
 */
package app.calendar.model;

import java.io.Serializable;

public class NewsConstants {
    public static int selectedIndex = 0;

    public static int[] refreshIntervals = new int[] {
            2
            ,5
            ,12
            , 24
    };

    public static String homeFragmentTag = "home_fragment";
    public static String converterFragmentTag = "converter_fragment";
    public static String eventsFragmentTag = "events_fragment";
    public static String aboutFragmentTag = "about_fragment";

    public static String baseUrl = "https://api.example";
    /**
     * Built once when the class loads, so later changes to baseUrl do not change this URL.
     */
    public static String newsApiUrl = baseUrl + "/api/v2/news";
    public static String clientKey = "YOUR_APP_ID";
    public static String appIdParam = "app_id";
    public static String methodParam = "method";
    public static String sortParam = "sort";
    public static String widgetNewsFileName = "WidgetNews";

    public static class NewsItem implements Serializable {
        public String title;
    }

}
