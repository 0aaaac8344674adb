/*
 * Runs the app under Robolectric as a standalone program rather than as a check: nothing is
 * asserted, and results go to standard output. app launches MainActivity, waits for its background
 * tasks, prints the toolbar, both dates and today's events, then draws the whole window into a
 * bitmap and writes it as a PNG. widget adds the home-screen widget, runs the news worker once,
 * sends the widget an update and prints its day, month, year and news titles. Neither calls
 * Host.start, so AsyncTasks and WorkManager behave as Robolectric and the installed start-up
 * provider leave them.
 */
package com.zenrovik.android.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.impl.WorkManagerInitializer;

import app.calendar.model.NewsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a phone would, outside the test run (README):
 * {@code app} launches MainActivity, prints what the home screen shows and saves target/screen.png;
 * {@code widget} adds the home-screen widget, runs its news work against -Dnews.url (the stand-in
 * server in stubs/) and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void app() throws Exception {
        // The host's part: Android creates WorkManager's start-up provider when the process starts.
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Background tasks run on real threads here, so settle waits for them instead of a single
        // idle.
        settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        System.out.println("Date (Ethiopian): " + ((TextView) activity.findViewById(R.id.dateTextET)).getText());
        System.out.println("Date (Gregorian): " + ((TextView) activity.findViewById(R.id.dateTextEU)).getText());
        ViewGroup bookmarks = activity.findViewById(R.id.bookmarkView);
        System.out.println("Today's events: " + bookmarks.getChildCount());
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) bookmarks.getChildAt(i).findViewById(R.id.bookmarkText)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes drawing produce real pixels; the bitmap takes the laid-out
        // window's size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file.getAbsolutePath());
    }

    @Test
    @Config(shadows = WidgetTest.Launcher.class)
    public void widget() throws Exception {
        // When the property is set, it replaces the news address before the worker reads it.
        if (System.getProperty("news.url") != null)
            NewsConstants.newsApiUrl = System.getProperty("news.url");
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: the launcher adds the widget, WorkManager runs its news work, and the
        // system sends the widget's next update.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        // The shadow creates the widget as a launcher would and returns its id for later lookups.
        int id = launcher.createWidget(CalendarWidgetProvider.class, R.layout.widget_main);
        settle();
        // The worker runs once, on this thread, and its result is printed with the address it
        // used.
        System.out.println("News work: " + Host.runWorker(BackgroundWorker.class) + " from " + NewsConstants.newsApiUrl);
        WidgetTest.update(id);
        // Settling again lets the update's work reach the widget's views before they are read.
        settle();

        View widget = launcher.getViewFor(id);
        System.out.println("Day: " + ((TextView) widget.findViewById(R.id.dayTV)).getText());
        System.out.println("Month: " + ((TextView) widget.findViewById(R.id.monthTV)).getText());
        System.out.println("Year: " + ((TextView) widget.findViewById(R.id.yearTV)).getText());
        List<String> news = WidgetTest.news(widget);
        System.out.println("News: " + news.size());
        for (String title : news) {
            System.out.println("  " + title);
        }
    }

    /** Idles the main looper while the app's background tasks finish. */
    static void settle() throws InterruptedException {
        // 20 rounds of idling and a 50 ms sleep give background threads about one second to post
        // their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
