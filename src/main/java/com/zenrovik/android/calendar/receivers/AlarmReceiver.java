/*
 * Receives the broadcast that AlarmSetterWork schedules for each event and turns it into a
 * notification. onReceive must run first, because it stores the context, the event, the request
 * code and the event JSON in fields that showNotification reads. showNotification then does three
 * things. It picks a colour, icon and title from the event type. On Android O and later it creates
 * a high-importance channel. It fills a Notification.Builder field by field behind API-level
 * checks and posts the result under the request code. A later alarm with the same code therefore
 * replaces the earlier notification.
 */
package com.zenrovik.android.calendar.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import support.core.app.NotificationActionHelper;
import support.core.app.NotificationBuilder;

import app.calendar.model.CalendarEvent;

import com.zenrovik.android.calendar.EventActivity;
import com.zenrovik.android.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * These fields are overwritten on every onReceive, so they hold only the latest broadcast's
     * values.
     */
    public Context context;
    public CalendarEvent event;

    public int requestCode;
    public String eventData;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // This is the event's index in AlarmSetterWork's list, and it falls back to -1 when the
        // extra is absent. The same number later serves as the notification id and as the
        // PendingIntent request code.
        requestCode = intent.getIntExtra("REQUEST_CODE",-1);
        eventData = intent.getStringExtra("KEY_EVENT_DATA");
        event = CalendarEvent.fromJson(eventData);

        // Only a reminder value of 0 leads to a notification. Any other value, such as the 1 that
        // AlarmSetterWork uses to ring a day early, ends the broadcast with nothing shown.
        if (event.reminder == 0){
            showNotification(requestCode);
        }
    }

    public void showNotification(int requestCode){
        String text = event.toCalendarDate().format();
        String title = event.title;
        // These defaults stay in place for every event type other than 1 and 2, which the switch
        // below overrides.
        int color = R.color.colorRemindDay;
        int icon = R.drawable.ic_action_event;
        switch (event.type){
            // holiday
            case 2:
                color = R.color.colorHollyDay;
                icon = R.drawable.ic_action_holiday;
                break;
            // birthday
            case 1:
                color = R.color.colorBirthDay;
                icon = R.drawable.ic_action_birthday;
                // The birthday_title format string wraps the event's own title, so birthdays get a
                // different heading from other events.
                title = context.getString(R.string.birthday_title, title);
                break;
        }


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is a non-empty literal, so the O-and-later check near the end always
        // takes its branch.
        String NOTIFICATION_CHANNEL_ID = "com.zenrovik.android.calendar.ALARM";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_HIGH lets the system show the reminder as a heads-up notification.
            // Creating a channel that already exists does not reset the settings the user has
            // changed.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "GkaEvent Reminder", NotificationManager.IMPORTANCE_HIGH);


            notificationManager.createNotificationChannel(notificationChannel);
        }


        long when = System.currentTimeMillis();         // notification time


        // This Notification only holds values until they are copied into the builder below. Fields
        // never set here, such as contentView, vibrate, sound and deleteIntent, stay null or 0 and
        // are passed on that way.
        Notification notification = new Notification();
        notification.when = when;



        PendingIntent pendingIntent;

        List<NotificationCompat.Action> mActions = new ArrayList<>();

        ArrayList<String> mPersonList = new ArrayList<>();
        ArrayList<NotificationCompat.Action> mInvisibleActions = new ArrayList<>();



        notification.audioStreamType = Notification.STREAM_DEFAULT;
        // With auto-cancel set, tapping the notification also dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = NotificationBuilder.limitCharSequenceLength(title);
        notification.icon = icon;


        CharSequence cTitle = NotificationBuilder.limitCharSequenceLength(title);
        CharSequence cText = NotificationBuilder.limitCharSequenceLength(text);


        // DEFAULT_ALL asks for the default sound, vibration and lights. This only has effect
        // before O, because on O and later the defaults are cleared further down and the channel
        // decides.
        notification.defaults = Notification.DEFAULT_ALL;

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // getColor turns the colour resource id into an ARGB value, which setColor uses from
        // Lollipop on.
        int colorValue = context.getResources().getColor(color);

        Intent intent = new Intent(context, EventActivity.class);
        intent.putExtra("KEY_ACTION_TYPE", 2);
        intent.putExtra("KEY_EVENT_DATA" , eventData);
        // The activity receives the same event JSON the alarm carried, plus an action type of 2
        // and a flag marking that it was opened from the notification.
        intent.putExtra("KEY_FROM_NOTIF", true);

        // Extras are not part of a PendingIntent's identity, so the request code is what keeps the
        // content intents of different events apart; a later event at the same code updates them.
        pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A maximum of 0 with a progress of 0 that is not indeterminate makes setProgress show no
        // progress bar.
        int mProgressMax = 0;
        int mProgress = 0;
        boolean mProgressIndeterminate = false;

        // mExtras gathers the extras the helper returns for actions added below API 20. mExtras2
        // becomes the notification's extras bundle on the older API levels handled at the end.
        List<Bundle> mExtras = new ArrayList<Bundle>();
        Bundle mExtras2 = new Bundle();

        Notification.Builder builder;

        // The channel-id constructor exists only from O, so older versions use the single-argument
        // constructor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        }else{
            builder = new Notification.Builder(context);
        }


        // Each flag test reads back the bits set above. Flags hold only FLAG_AUTO_CANCEL and
        // FLAG_SHOW_LIGHTS, so setAutoCancel gets true while setOngoing, setOnlyAlertOnce and the
        // full-screen high-priority argument all get false.
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS,
                        notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(cTitle)
                .setContentText(cText)
                .setContentInfo(null)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null,
                        (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(mProgressMax, mProgress, mProgressIndeterminate);

        // Before Lollipop the sound takes a stream type; from Lollipop it is set with audio
        // attributes instead.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSound(notification.sound, notification.audioStreamType);
        }


        // Priority governs alerting only before O; from O the channel's importance takes its
        // place.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);


        for(NotificationCompat.Action action : mActions){
            // From API 20 each action becomes a native Notification.Action. On M and later it gets
            // an Icon, and before M it gets the icon's resource id, or 0 when there is no icon.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                IconCompat iconCompat = action.getIconCompat();
                Notification.Action.Builder actionBuilder2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon ic = iconCompat != null ? iconCompat.toIcon() : null;
                    actionBuilder2 = new Notification.Action.Builder(
                            ic, action.getTitle(), action.getActionIntent());
                } else {
                    int icon2 = iconCompat != null ? iconCompat.getResId() : 0;
                    actionBuilder2 = new Notification.Action.Builder(
                            icon2, action.getTitle(), action.getActionIntent());
                }
                if (action.getRemoteInputs() != null) {
                    RemoteInput[] mRemoteInputs2 = new RemoteInput[action.getRemoteInputs().length];
                    if (mRemoteInputs2.length > 0) {
                        throw new NullPointerException();
                    }
                    for (RemoteInput ri2 : mRemoteInputs2) {
                        actionBuilder2.addRemoteInput(ri2);
                    }
                }

                Bundle actionExtras;
                if (action.getExtras() != null) {
                    // The Bundle copy keeps the keys added below out of the action's own extras.
                    actionExtras = new Bundle(action.getExtras());
                } else {
                    actionExtras = new Bundle();
                }
                // Each value is written into the extras on every version. The native setter is
                // called only from the API level that has it: N, P or Q.
                actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    actionBuilder2.setAllowGeneratedReplies(action.getAllowGeneratedReplies());
                }
                actionExtras.putInt("android.support.action.semanticAction", action.getSemanticAction());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    actionBuilder2.setSemanticAction(action.getSemanticAction());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    actionBuilder2.setContextual(action.isContextual());
                }
                actionExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
                actionBuilder2.addExtras(actionExtras);
                builder.addAction(actionBuilder2.build());
            }else {
                // Below API 20 the helper adds the action and returns its extras, which are
                // gathered for the action-extras map built at the end.
                mExtras.add(NotificationActionHelper.addAction(builder, action));
            }

        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setShowWhen(true) displays the timestamp set from the current time above.
            builder.setShowWhen(true);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, people go into the extras bundle; from Lollipop they are added
                // with addPerson instead.
                if (!mPersonList.isEmpty()) {
                    mExtras2.putStringArray(Notification.EXTRA_PEOPLE,
                            mPersonList.toArray(new String[mPersonList.size()]));
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Marking the notification as not local-only allows it to be bridged to paired
            // devices.
            builder.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
        }
        Bundle carExtenderBundle = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // VISIBILITY_PUBLIC shows the full title and text on the lock screen, and the colour
            // tints the small icon.
            builder.setCategory(null)
                    .setColor(colorValue)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPublicVersion(null)
                    .setSound(notification.sound, notification.audioAttributes);
            for(String person: mPersonList){
                builder.addPerson(person);
            }

            if (mInvisibleActions.size() > 0) {
                carExtenderBundle = new Bundle();
                Bundle invisibleActionsBundle = carExtenderBundle.getBundle("android.car.EXTENSIONS");
                if (invisibleActionsBundle == null) {
                    invisibleActionsBundle = new Bundle();
                }

                Bundle actionsBundle = new Bundle();
                // Invisible actions are stored under "invisible_actions", each keyed by its list
                // index as a string: "0", "1" and so on.
                for (int i = 0; i < mInvisibleActions.size(); i++) {
                    actionsBundle.putBundle(Integer.toString(i),
                            NotificationActionHelper.getBundleForAction(mInvisibleActions.get(i)));
                }
                invisibleActionsBundle.putBundle("invisible_actions",
                        actionsBundle);
                if (carExtenderBundle == null) {
                    carExtenderBundle = new Bundle();
                }
                carExtenderBundle.putBundle("android.car.EXTENSIONS", invisibleActionsBundle);
                mExtras2.putBundle("android.car.EXTENSIONS", invisibleActionsBundle);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // carExtenderBundle is still null here unless invisible actions were present.
            builder.setExtras(carExtenderBundle).setRemoteInputHistory((CharSequence[]) null);

        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setTimeoutAfter(0) sets no timeout, so the notification stays until the user taps or
            // dismisses it.
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setShortcutId(null)
                    .setTimeoutAfter(0)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);

            if (!TextUtils.isEmpty(NOTIFICATION_CHANNEL_ID)) {
                // Clearing sound, defaults, lights and vibration here leaves all alerting to the
                // channel's own settings.
                builder.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This lets the system attach suggested actions of its own on Q and later.
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }

        Notification notification2;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification2 = builder.build();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notification2 = builder.build();
                if (notification2.getGroup() != null && (notification2.flags
                        & Notification.FLAG_GROUP_SUMMARY) != 0 && false) {
                    notification2.sound = null;
                    notification2.vibrate = null;
                    notification2.defaults &= ~Notification.DEFAULT_SOUND;
                    notification2.defaults &= ~Notification.DEFAULT_VIBRATE;
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Before N, extras cannot be passed to the builder through the carExtenderBundle
                // path, so mExtras2 is set as the extras right before build.
                builder.setExtras(mExtras2);
                notification2 = builder.build();
                if (notification2.getGroup() != null && (notification2.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && false) {
                    notification2.sound = null;
                    notification2.vibrate = null;
                    notification2.defaults &= ~Notification.DEFAULT_SOUND;
                    notification2.defaults &= ~Notification.DEFAULT_VIBRATE;
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.setExtras(mExtras2);
                notification2 = builder.build();
                if (notification2.getGroup() != null && (notification2.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && false) {
                    notification2.sound = null;
                    notification2.vibrate = null;
                    notification2.defaults &= ~Notification.DEFAULT_SOUND;
                    notification2.defaults &= ~Notification.DEFAULT_VIBRATE;
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat, the per-action extras gathered from the helper are packed into a
                // SparseArray under "android.support.actionExtras".
                SparseArray<Bundle> actionExtrasMap2 = NotificationActionHelper.buildActionExtrasMap(mExtras);
                if (actionExtrasMap2 != null) {
                    mExtras2.putSparseParcelableArray(
                            "android.support.actionExtras", actionExtrasMap2);
                }
                builder.setExtras(mExtras2);
                notification2 = builder.build();
            } else {
                notification2 = builder.build();
                Bundle extras = NotificationCompat.getExtras(notification2);
                // Before KitKat the extras are merged after build. Keys the built notification
                // already holds are dropped from the copy, so its values win. For example, if both
                // bundles have "android.title", the built notification's value stays.
                Bundle mExtrasCopy = new Bundle(mExtras2);
                for (String key : mExtras2.keySet()) {
                    if (extras.containsKey(key)) {
                        mExtrasCopy.remove(key);
                    }
                }
                extras.putAll(mExtrasCopy);
                SparseArray<Bundle> actionExtrasMap = NotificationActionHelper.buildActionExtrasMap(mExtras);
                if (actionExtrasMap != null) {
                    NotificationCompat.getExtras(notification2).putSparseParcelableArray(
                            "android.support.actionExtras", actionExtrasMap);
                }
            }
        }

        // Posting under an id a previous notification used replaces that notification in place.
        notificationManager.notify(requestCode, notification2);
    }
}
