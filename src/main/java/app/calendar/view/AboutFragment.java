/*
 * Builds the about screen: it inflates the layout, retitles the host's action bar, fills in the
 * version label and wires four buttons that each hand off to another app through an intent. Two
 * buttons open web pages, one opens a store listing for rating, and one opens an email app with a
 * prefilled subject and device report. The view is built fresh on each call and the fragment keeps
 * no state of its own.
 */
package app.calendar.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenrovik.android.calendar.R;

public class AboutFragment extends Fragment {


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about,
                container,
                false);

        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity hostActivity = (AppCompatActivity) getActivity();
        // The title is changed as a side effect of building the view, so the host shows this title
        // whenever the screen is created.
        hostActivity.getSupportActionBar().setTitle(R.string.nav_about);

        TextView version = view.findViewById(R.id.version);
        // The version text is fixed here and passed as the format argument of the about_version
        // string resource.
        String versionString = getString(R.string.about_version, "1.0.2");
        version.setText(versionString);

        view.findViewById(R.id.action_apps)
                .setOnClickListener(v -> {
                    // An https view intent lets the system pick a browser or any app registered
                    // for that link.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                });

        view.findViewById(R.id.action_rate)
                .setOnClickListener(v -> {
                    // The market scheme needs an installed store app; without one, the store's
                    // web page opens instead.
                    Uri uri = Uri.parse("market://details?id=APP_PACKAGE_ID");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Only the rate button has this fallback; the other buttons call
                        // startActivity with no catch.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=APP_PACKAGE_ID")));
                    }
                });

        view.findViewById(R.id.action_feedback).setOnClickListener(v -> {
            Activity activity = getActivity();
            // With the version appended, the subject reads like "Feedback On <app name> Version
            // 1.0.2".
            String appName = activity.getString(R.string.app_name) + " Version 1.0.2";
            String subject = "Feedback On " + appName;
            // The blank lines come first so the user's own text sits above the device details.
            String info = " \n \n \n \n\n\n" +
                    "App Version Code: 3\n" +
                    "Phone: " + Build.MANUFACTURER + "\n" +
                    "Model: " + Build.MODEL + "\n" +
                    "Android Version: " + Build.VERSION.RELEASE + "\n" +
                    "OS Version: " + System.getProperty("os.version");

            // ACTION_SENDTO with a mailto URI limits the handlers to email apps, which then read
            // the subject and body extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@calendar.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, info);
            activity.startActivity(intent);
        });

        view.findViewById(R.id.action_like)
                .setOnClickListener(v -> {
                    Uri uri = Uri.parse("https://www.facebook.com/example/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                });

        return view;
    }


}
