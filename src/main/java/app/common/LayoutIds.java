/*
 * Holds eighteen int constants whose values rise with the alphabetical order of their names. Each
 * is a compile-time constant, so its value is copied into any class reading it, and that class
 * must be rebuilt when a value here changes.
 */
package app.common;

/** @noinspection ALL*/
public abstract class LayoutIds {
    public static final int custom_dialog = 2131427374;
    public static final int dialog_message = 2131427393;
    public static final int fragment_logs = 2131427401;
    /**
     * From here through notification_template_part_time, fifteen names take the fifteen
     * consecutive values 2131427474 to 2131427488. The three names above are spaced irregularly,
     * so ids must not be derived from one another by arithmetic.
     */
    public static final int notification_action = 2131427474;
    public static final int notification_action_tombstone = 2131427475;
    public static final int notification_media_action = 2131427476;
    public static final int notification_media_cancel_action = 2131427477;
    public static final int notification_template_big_media = 2131427478;
    public static final int notification_template_big_media_custom = 2131427479;
    public static final int notification_template_big_media_narrow = 2131427480;
    public static final int notification_template_big_media_narrow_custom = 2131427481;
    public static final int notification_template_custom_big = 2131427482;
    public static final int notification_template_icon_group = 2131427483;
    public static final int notification_template_lines_media = 2131427484;
    public static final int notification_template_media = 2131427485;
    public static final int notification_template_media_custom = 2131427486;
    public static final int notification_template_part_chronometer = 2131427487;
    public static final int notification_template_part_time = 2131427488;
}
