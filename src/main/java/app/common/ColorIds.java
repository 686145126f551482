/*
 * Holds twelve int constants whose values rise with the alphabetical order of their names. Each is
 * a compile-time constant, so its value is copied into every class that reads it, and those
 * classes must be rebuilt when a value here changes.
 */
package app.common;

/** @noinspection ALL*/
public abstract class ColorIds {
    public static final int background_gray_light = 2131034145;
    public static final int btn_white = 2131034163;
    public static final int danger = 2131034203;
    public static final int log_button = 2131034255;
    public static final int log_button_pressed = 2131034256;
    public static final int notification_action_color_filter = 2131034342;
    public static final int notification_icon_bg_color = 2131034343;
    public static final int notification_material_background_media_default_color = 2131034344;
    public static final int primary_text_default_material_dark = 2131034370;
    public static final int ripple_material_light = 2131034720;
    public static final int secondary_text_default_material_dark = 2131034721;
    public static final int secondary_text_default_material_light = 2131034722;
}
