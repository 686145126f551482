/*
 * Holds eighteen int constants whose values rise with the alphabetical order of their names. Each
 * is a compile-time constant, so its value is copied into readers at build time. The values skip
 * numbers between some neighbors: from btn_options to fail the value jumps by 72. No value can
 * therefore be worked out from another.
 */
package app.common;

/** @noinspection ALL*/
public abstract class DrawableIds {
    public static final int btn_active = 2131165281;
    public static final int btn_inactive_options = 2131165288;
    public static final int btn_options = 2131165291;
    public static final int fail = 2131165363;
    /**
     * The twelve names from here through notify_panel_notification_icon_bg take the consecutive
     * values 2131165678 to 2131165689, because no name sorts between them.
     */
    public static final int notification_action_background = 2131165678;
    public static final int notification_bg = 2131165679;
    public static final int notification_bg_low = 2131165680;
    public static final int notification_bg_low_normal = 2131165681;
    public static final int notification_bg_low_pressed = 2131165682;
    public static final int notification_bg_normal = 2131165683;
    public static final int notification_bg_normal_pressed = 2131165684;
    public static final int notification_icon_background = 2131165685;
    public static final int notification_template_icon_bg = 2131165686;
    public static final int notification_template_icon_low_bg = 2131165687;
    public static final int notification_tile_bg = 2131165688;
    public static final int notify_panel_notification_icon_bg = 2131165689;
    public static final int selector_log_button = 2131165698;
    public static final int success = 2131165700;
}
