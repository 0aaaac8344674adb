package com.zenrovik.android.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.calendar.model.CalendarDate;
import app.calendar.model.CalendarNames;
import app.calendar.model.NewsConstants;
import app.calendar.model.WidgetUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {

    /** The launcher's part that Robolectric lacks: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() {
        Host.start();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Host.context()));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString().trim();
    }

    static List<String> news(View widget) {
        ViewGroup flipper = widget.findViewById(R.id.newsFlipper);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < flipper.getChildCount(); i++)
            titles.add(((TextView) flipper.getChildAt(i)).getText().toString());
        return titles;
    }

    static void update(int id) {
        Host.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(Host.context(), CalendarWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        Host.idle();
    }

    static WorkInfo.State newsWork() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(Host.context()).getWorkInfosForUniqueWork("updateWorkRequest").get();
        assertEquals(1, work.size());
        return work.get(0).getState();
    }

    @Test
    public void showsTodayAndSavedNewsAndCyclesThemeUntilDisabled() throws Exception {
        ArrayList<NewsConstants.NewsItem> saved = new ArrayList<>();
        for (String title : new String[]{"Rains begin", "Market opens"}) {
            NewsConstants.NewsItem item = new NewsConstants.NewsItem();
            item.title = title;
            saved.add(item);
        }
        WidgetUtils.saveNewsToFile(Host.context(), saved);

        int id = widgets().createWidget(CalendarWidgetProvider.class, R.layout.widget_main);
        Host.idle();

        View widget = widgets().getViewFor(id);
        CalendarDate today = CalendarDate.currentDate();
        String weekday = WidgetUtils.ethWeekdayNames[LocalDate.now().getDayOfWeek().getValue() % 7];
        assertEquals(String.format("%02d", today.day), text(widget, R.id.dayTV));
        assertEquals(weekday + ", " + CalendarNames.amharicMonths[today.month], text(widget, R.id.monthTV));
        assertEquals(today.year + " \u12d3/\u121d", text(widget, R.id.yearTV));
        assertEquals(Arrays.asList("Rains begin", "Market opens"), news(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_body).getVisibility());
        assertEquals(R.drawable.widget_bg2, shadowOf(((ImageView) widget.findViewById(R.id.widget_bg)).getDrawable()).getCreatedFromResId());
        assertEquals(WorkInfo.State.ENQUEUED, newsWork());

        widgets().getViewFor(id).findViewById(R.id.themeIV).performClick();
        Host.idle();
        widget = widgets().getViewFor(id);
        assertEquals(R.drawable.widget_bg3, shadowOf(((ImageView) widget.findViewById(R.id.widget_bg)).getDrawable()).getCreatedFromResId());

        Host.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(Host.context(), CalendarWidgetProvider.class)));
        Host.idle();
        assertEquals(WorkInfo.State.CANCELLED, newsWork());
    }

    /** The stand-in news server of stubs/ (in the unnamed package, so reached by name). */
    static HttpServer startNews(Path file) throws Exception {
        return (HttpServer) Class.forName("NewsServer").getMethod("start", int.class, Path.class).invoke(null, 0, file);
    }

    @Test
    public void newsWorkSavesServedNewsNewestFirstAndKeepsThemWhenOffline() throws Exception {
        File file = File.createTempFile("news", ".txt");
        Files.write(file.toPath(), Arrays.asList("2024-01-05\tOld story", "2024-03-01\t\u12a0\u12f2\u1235 \u12dc\u1293",
                "2024-02-10\tMiddle story"), StandardCharsets.UTF_8);
        HttpServer server = startNews(file.toPath());
        String url = NewsConstants.newsApiUrl;
        List<String> served = Arrays.asList("\u12a0\u12f2\u1235 \u12dc\u1293", "Middle story", "Old story");
        try {
            NewsConstants.newsApiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/news";
            widgets().setAlwaysRecreateViewsDuringUpdate(true);
            int id = widgets().createWidget(CalendarWidgetProvider.class, R.layout.widget_main);
            assertEquals(new ArrayList<String>(), news(widgets().getViewFor(id)));

            Host.runWorker(BackgroundWorker.class);
            update(id);
            assertEquals(served, news(widgets().getViewFor(id)));

            server.stop(0);
            Host.runWorker(BackgroundWorker.class);
            update(id);
            assertEquals(served, news(widgets().getViewFor(id)));
        } finally {
            server.stop(0);
            NewsConstants.newsApiUrl = url;
            file.delete();
        }
    }
}
