/*
 * Drives the home-screen calendar widget. Each update renders today's date, a background image and
 * the cached news titles into every instance of this provider. It also keeps a periodic
 * BackgroundWorker job enqueued under the unique name "updateWorkRequest", which onDisabled
 * cancels. Tapping the theme icon broadcasts an update carrying the "theme" extra; onReceive
 * copies that extra into themeEnabled before super dispatches to onUpdate, so that update passes
 * true into WidgetUpdateTask. Rendering runs off the main thread in an AsyncTask that also reads
 * the cached news file.
 */
package com.zenrovik.android.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import app.calendar.model.NewsConstants;
import app.calendar.model.WidgetUtils;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

    /**
     * Overwritten on every onReceive, and false whenever the incoming intent has no "theme" extra.
     */
    public boolean themeEnabled = false;

    @Override
    public void onDisabled(Context context) {
        try {
            // The name must match the one enqueued in onUpdate, or the periodic job would keep
            // running with no widget left.
            WorkManagerImpl.getInstance(context).cancelUniqueWork("updateWorkRequest");
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadWidgetData(context);

        // KEEP leaves an already enqueued job and its timing untouched, so repeated onUpdate calls
        // neither restart the period nor add a second job.
        ExistingPeriodicWorkPolicy existingPolicy = ExistingPeriodicWorkPolicy.KEEP;
        try {
            Constraints.Builder builder = new Constraints.Builder();
            // required network type
            builder.setRequiredNetworkType(NetworkType.CONNECTED);

            Constraints constraints = builder.build();

            // The period is refreshIntervals[3] hours, and the constraints let the job run only
            // while a network connection is available.
            PeriodicWorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(BackgroundWorker.class,
                    NewsConstants.refreshIntervals[3], TimeUnit.HOURS);
            // constraints of the request's work spec
            requestBuilder.setConstraints(constraints);
            PeriodicWorkRequest updateWorkRequest = requestBuilder.build();

            WorkManagerImpl.getInstance(context).enqueueUniquePeriodicWork("updateWorkRequest", existingPolicy, updateWorkRequest);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadWidgetData(Context context) {
        // Passes the current themeEnabled, so only an update that came through the theme icon's
        // broadcast hands true to cycleWidgetBackground.
        new WidgetUpdateTask(themeEnabled).execute(new Context[]{context});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before super.onReceive, which dispatches ACTION_APPWIDGET_UPDATE to onUpdate
        // and thereby reads themeEnabled.
        themeEnabled = intent.getBooleanExtra("theme",false);
        super.onReceive(context,intent);
    }

    /**
     * Builds one RemoteViews for the widget and pushes it to all instances. params[0] must be a
     * Context, and nextBackground is handed straight to cycleWidgetBackground.
     */
    public static class WidgetUpdateTask extends AsyncTask {

        public int backgroundResId;
        public HashMap<String,String> todayDate = new HashMap<>();
        public boolean nextBackground;

        public WidgetUpdateTask(boolean nextBackground) {
            this.nextBackground = nextBackground;
        }

        @Override
        public Object doInBackground(Object[] params) {
            Context context = ((Context[]) params)[0];
            ArrayList<NewsConstants.NewsItem> newsList = new ArrayList<>();

            try {
                // The background and the date are inside the outer try. If either throws, todayDate
                // stays empty and no update is pushed at all.
                backgroundResId = WidgetUtils.cycleWidgetBackground(context,nextBackground);
                todayDate = WidgetUtils.getTodayDate();
                try {
                    // The news list is read by Java deserialization from an app-private file. A
                    // missing or unreadable file is printed and the list stays empty, so the
                    // widget still shows the date, just without titles.
                    FileInputStream fis = context.openFileInput(NewsConstants.widgetNewsFileName + ".bin");
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    newsList = (ArrayList) ois.readObject();
                    ois.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (Exception e2) {
                e2.printStackTrace();
            }

            try {
                ComponentName themeWidget = new ComponentName(context, CalendarWidgetProvider.class);

                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = manager.getAppWidgetIds(themeWidget);

                // With no date nothing is pushed, so the widget keeps whatever it last showed.
                if (todayDate.size() > 0 && appWidgetIds != null) {
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
                    // widget_body becomes visible and widget_holder is hidden only on this path,
                    // that is, once a date has been rendered.
                    views.setViewVisibility(R.id.widget_holder,View.GONE);
                    views.setViewVisibility(R.id.widget_body,View.VISIBLE);
                    views.setTextViewText(R.id.dayTV, " " + todayDate.get("day"));
                    views.setTextViewText(R.id.yearTV, " " + todayDate.get("year"));
                    views.setTextViewText(R.id.monthTV, todayDate.get("month") + "  ");
                    views.setImageViewResource(R.id.widget_bg, backgroundResId);

                    if (newsList != null && newsList.size() > 0) {
                        // The flipper is cleared before one widget_news_tv child is added per
                        // item, so titles don't stack across updates; an empty list adds no
                        // titles.
                        views.removeAllViews(R.id.newsFlipper);
                        for (int i=0; i < newsList.size(); i++) {
                            RemoteViews childView = new RemoteViews(context.getPackageName(), R.layout.widget_news_tv);
                            childView.setTextViewText(R.id.wNewsTV, newsList.get(i).title);
                            views.addView(R.id.newsFlipper,childView);
                        }
                    }

                    Intent addisIntent;
                    // Taps on that icon and on the news open the other package if it is installed,
                    // and otherwise its store page through a market: URI.
                    if (WidgetUtils.isPackageInstalled("com.zenrovik.android.addiszena",context)) {
                        addisIntent = context.getPackageManager().getLaunchIntentForPackage("com.zenrovik.android.addiszena");
                    }else {
                        addisIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenrovik.android.addiszena"));
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, addisIntent, 0);

                    Intent openApp = new Intent(context,MainActivity.class);
                    PendingIntent pendingIntentDay = PendingIntent.getActivity(context, 0, openApp, 0);

                    // The theme icon sends this provider an update broadcast for all its widget
                    // ids with "theme" set to true, which onReceive turns into themeEnabled.
                    Intent theme  = new Intent(context, CalendarWidgetProvider.class);
                    theme.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    theme.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    theme.putExtra("theme", true);
                    PendingIntent themePendingIntent = PendingIntent.getBroadcast(context, 0, theme, 0);

                    views.setOnClickPendingIntent(R.id.themeIV,themePendingIntent);
                    views.setOnClickPendingIntent(R.id.addisIV,pendingIntent);
                    views.setOnClickPendingIntent(R.id.newsFlipper,pendingIntent);
                    views.setOnClickPendingIntent(R.id.dayTV,pendingIntentDay);
                    views.setOnClickPendingIntent(R.id.yearTV,pendingIntentDay);

                    try {                    
                        // Updating by ComponentName applies the same views to every instance of
                        // this provider; a failure here is silently dropped.
                        manager.updateAppWidget(themeWidget, views);
                    }catch (Exception e) {

                    }                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
