/*
 * Fetches the news list as JSON. It builds a query from the NewsConstants app id, method name and
 * sort order, sends a GET request through Jsoup and parses the body into a JSONObject. Any failure
 * is logged and the method returns null, so callers must check for null. The request blocks until
 * it finishes, so it has to run off the main thread.
 */
package app.remote;

import android.net.Uri;
import android.util.Log;

import app.calendar.model.NewsConstants;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class JsonFetcher {
    public JSONObject fetch() {

        int selectedIndex = NewsConstants.selectedIndex;
        // The first option, the default, is the latest news; any other is the top news.
        String sort = selectedIndex == 0 ? "latest" : "top";
        //Building parameters
        Map<String, String> params = new HashMap<>();
        params.put(NewsConstants.appIdParam, NewsConstants.clientKey);
        params.put(NewsConstants.methodParam, NewsConstants.widgetNewsFileName);
        params.put(NewsConstants.sortParam, sort);
        try {
            //Building query parameters, key and value pairs
            String query = "";
            Uri.Builder builder = new Uri.Builder();
            // HashMap iteration order is not defined, so the order of parameters in the query can
            // vary.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            // The builder percent-encodes keys and values; with no parameters the encoded query is
            // null and the empty string is kept.
            String encodedQuery = builder.build().getEncodedQuery();
            if (encodedQuery != null) {
                query = encodedQuery;
            }
            //Url Connection
            String url = NewsConstants.newsApiUrl;
            // Creating URL Connection
            Connection request = Jsoup.connect(url + "?" + query);
            // 60000 ms gives the connection and the read up to 60 seconds.
            request.timeout(60000);
            // Without this, Jsoup rejects responses that are not HTML or XML, such as JSON.
            request.ignoreContentType(true);
            String valueResponse = request.execute().body();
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
        // Reached only after one of the exceptions above has been logged.
        return null;
    }
}
