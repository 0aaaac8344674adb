/*
 * Runs as a WorkManager job that fetches a JSON object with JsonFetcher, converts each entry of
 * its "data" array into a NewsConstants.NewsItem with Gson, and passes the list to
 * WidgetUtils.saveNewsToFile. When the payload's "success" is not 1, nothing is saved and earlier
 * saved news is left alone. Every failure is printed and swallowed.
 */
package com.zenrovik.android.calendar;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.calendar.model.NewsConstants;
import app.calendar.model.WidgetUtils;
import app.remote.JsonFetcher;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundWorker extends Worker {

    public Context appContext;

    public BackgroundWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        this.appContext = context;
    }

    @Override
    public Result doWork() {

        try {
            JsonFetcher fetcher = new JsonFetcher();
            JSONObject json = fetcher.fetch();
            if (json.getInt("success") == 1) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<NewsConstants.NewsItem> newsList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject item = data.getJSONObject(i);
                        // A failing entry is printed and skipped, so one malformed item does not
                        // drop the rest of the list.
                        newsList.add(new Gson().fromJson(item.toString(), NewsConstants.NewsItem.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WidgetUtils.saveNewsToFile(appContext,newsList);
            }
        }catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
        }

        // Success is returned even after an exception, so WorkManager never retries this run; the
        // next periodic run is the only retry.
        Map<String,Object> map = new HashMap<>();
        map.put("result",true);
        Data data = new Data.Builder().putAll(map).build();
        return Result.success(data);
    }
}
