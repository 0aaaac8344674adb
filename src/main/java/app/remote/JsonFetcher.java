package app.remote;

import android.net.Uri;
import android.util.Log;

import app.calendar.model.NewsConstants;

import d.a.f.c_2;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {
    /**
     * Returns the parsed response, or null if the request, the read or the JSON parse fails;
     * callers must handle null.
     */
    public JSONObject fetch() {

        int selectedIndex = NewsConstants.selectedIndex;
        // The comparison always holds, so the sort is always "latest"
        String sort = selectedIndex == selectedIndex ? "latest" : "top";
        //Building parameters
        Map<String, String> params = new HashMap<>();
        params.put(NewsConstants.appIdParam, NewsConstants.clientKey);
        params.put(NewsConstants.methodParam, NewsConstants.widgetNewsFileName);
        params.put(NewsConstants.sortParam, sort);
        // ProtocolException is a subclass of IOException, so it must be caught first; reversing
        // the two catches would not compile.
        try {
            //Building query parameters, key and value pairs
            String query = "";
            Uri.Builder builder = new Uri.Builder();
            // HashMap has no fixed order, so the parameter order in the query string can vary
            // between runs.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            String encodedQuery = builder.build().getEncodedQuery();
            // getEncodedQuery() returns null when no parameter was appended; the query then stays
            // empty.
            if (encodedQuery != null) {
                query = encodedQuery;
            }
            //Url Connection
            String url = NewsConstants.newsApiUrl;
            // Creating URL Connection
            c_2 request = (c_2) a.a.a.a.a_2.a(url + "?" + query);
            ((c_2.c_3) request.a).a(60000);
            ((c_2.c_3) request.a).l = true;
            String valueResponse = request.a().v();
            return new JSONObject(valueResponse);
        } catch (ProtocolException e) {
            e.printStackTrace();
            Log.e("Protocol Exception", "Error parsing data " + e.toString());
        } catch (IOException e) {
            Log.e("IO Exception", "Error parsing data " + e.toString());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        } catch (Exception e) {
            Log.e("Exception", "Error parsing data GET " + e.toString());
        }
        return null;
    }
}
