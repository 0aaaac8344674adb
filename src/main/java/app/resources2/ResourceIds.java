/*
 * Holds int resource identifiers as public static final fields that other code reads through this
 * class.
 */
package app.resources2;

/** Ids */
public final class ResourceIds {
    /**
     * above_shadow and below_shadow get their values in the static block rather than inline.
     * Unlike the other fields, they are therefore not compile-time constants: other classes read
     * them at runtime and cannot use them as switch case labels.
     */
    public static final int above_shadow;
    public static final int below_shadow;
    public static final int notification_action_background = 2131230905;
    public static final int notification_bg = 2131230906;
    public static final int notification_bg_low = 2131230907;
    public static final int notification_bg_low_normal = 2131230908;
    public static final int notification_bg_low_pressed = 2131230909;
    public static final int notification_bg_normal = 2131230910;
    public static final int notification_bg_normal_pressed = 2131230911;
    public static final int notification_icon_background = 2131230912;
    public static final int notification_template_icon_bg = 2131230913;
    public static final int notification_template_icon_low_bg = 2131230914;
    public static final int notification_tile_bg = 2131230915;
    public static final int notify_panel_notification_icon_bg = 2131230916;

    static {
        above_shadow = 2131230812;
        below_shadow = 2131230815;
    }
}
