package app.common;

/** @noinspection ALL*/
public abstract class StringIds {
    public static final int btn_clear = 2131624010;
    /**
     * Fields without an initializer here must each be assigned exactly once in the static block.
     */
    public static final int btn_ok;
    public static final int btn_send = 2131624028;
    public static final int common_google_play_services_unknown_issue = 2131624075;
    public static final int error_message_no_network;
    public static final int error_title_general;
    public static final int error_title_no_network;
    public static final int error_unknown;
    public static final int server_status_403;
    public static final int server_status_404;
    public static final int server_status_500;
    public static final int status_bar_notification_info_overflow = 2131624452;

    static {
        // These are not constant expressions, so none of them can be a switch case label, and
        // reading one initializes the class.
        btn_ok = 2131624023;
        error_message_no_network = 2131624157;
        error_title_general = 2131624166;
        error_title_no_network = 2131624173;
        error_unknown = 2131624176;
        server_status_403 = 2131624443;
        server_status_404 = 2131624444;
        server_status_500 = 2131624445;
    }
}
