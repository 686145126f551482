package app.common;

/** @noinspection ALL*/
public abstract class DrawableIds {
    public static final int btn_active = 2131165281;
    public static final int btn_inactive_options = 2131165288;
    public static final int btn_options = 2131165291;
    /**
     * fail and success are blank finals, so each must be assigned exactly once in the static
     * block.
     */
    public static final int fail;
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
    public static final int success;

    static {
        // Unlike the fields set at declaration, fail and success are not constant expressions.
        // They cannot be used as switch case labels or annotation values.
        fail = 2131165363;
        success = 2131165700;
    }
}
