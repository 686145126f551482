/*
 * Holds twelve int constants whose values rise with the alphabetical order of their names. Each is
 * copied into readers at compile time.
 */
package app.common;

/** @noinspection ALL*/
public abstract class StringIds {
    public static final int btn_clear = 2131624010;
    public static final int btn_ok = 2131624023;
    public static final int btn_send = 2131624028;
    public static final int common_google_play_services_unknown_issue = 2131624075;
    public static final int error_message_no_network = 2131624157;
    public static final int error_title_general = 2131624166;
    public static final int error_title_no_network = 2131624173;
    public static final int error_unknown = 2131624176;
    /**
     * The 403, 404 and 500 in these names are not carried by the values, which simply run on
     * consecutively as the names sort.
     */
    public static final int server_status_403 = 2131624443;
    public static final int server_status_404 = 2131624444;
    public static final int server_status_500 = 2131624445;
    public static final int status_bar_notification_info_overflow = 2131624452;
}
