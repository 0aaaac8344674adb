/*
 * Converts a NotificationCompat.Action into forms that a platform Notification.Builder or a Bundle
 * reader can hold. addAction gives the builder only the icon resource id, title and PendingIntent,
 * and hands the rest back as an extras Bundle. Callers can gather those Bundles by action index
 * with buildActionExtrasMap. getBundleForAction packs the whole action under fixed string keys,
 * and both paths take their extras from actionExtras, so the two always agree.
 */
package support.core.app;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.List;

/**
 * Notification action helpers that androidx.core keeps to itself, for platforms whose builder
 * does not take an action's extras.
 */
public class NotificationActionHelper {

    /**
     * Adds the action as icon, title and intent, and returns the extras the builder could not
     * take.
     */
    public static Bundle addAction(Notification.Builder builder, NotificationCompat.Action action) {
        IconCompat icon = action.getIconCompat();
        // An action without an icon is added with resource id 0.
        builder.addAction(icon != null ? icon.getResId() : 0, action.getTitle(), action.getActionIntent());
        return actionExtras(action);
    }

    /**
     * A copy of the action's extras with its generated-replies flag.
     */
    private static Bundle actionExtras(NotificationCompat.Action action) {
        // Copying keeps the putBoolean below out of the action's own extras; an action with no
        // extras still gets a fresh Bundle.
        Bundle actionExtras = action.getExtras() != null ? new Bundle(action.getExtras()) : new Bundle();
        // The flag is written whether it is true or false, so a reader always finds it.
        actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
        return actionExtras;
    }

    /**
     * The whole action as a Bundle, as the car extension lists its invisible actions.
     */
    public static Bundle getBundleForAction(NotificationCompat.Action action) {
        IconCompat icon = action.getIconCompat();
        Bundle bundle = new Bundle();
        // These key strings are what a reader of this Bundle looks up, so they must be spelled the
        // same on both sides.
        bundle.putInt("icon", icon != null ? icon.getResId() : 0);
        bundle.putCharSequence("title", action.getTitle());
        bundle.putParcelable("actionIntent", action.getActionIntent());
        bundle.putBundle("extras", actionExtras(action));
        bundle.putBoolean("showsUserInterface", action.getShowsUserInterface());
        bundle.putInt("semanticAction", action.getSemanticAction());
        return bundle;
    }

    /**
     * Each action's extras keyed by the action's position; null when no action has any.
     */
    public static SparseArray<Bundle> buildActionExtrasMap(List<Bundle> actionExtrasList) {
        SparseArray<Bundle> actionExtrasMap = null;
        // Positions are kept even when earlier entries are null: [null, b] gives {1: b}. An empty
        // or all-null list gives null, not an empty map.
        for (int i = 0; i < actionExtrasList.size(); i++) {
            Bundle actionExtras = actionExtrasList.get(i);
            if (actionExtras != null) {
                if (actionExtrasMap == null) {
                    actionExtrasMap = new SparseArray<>();
                }
                actionExtrasMap.put(i, actionExtras);
            }
        }
        return actionExtrasMap;
    }
}
