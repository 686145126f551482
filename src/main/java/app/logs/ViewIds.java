/*
 * Integer constants for view ids, kept as static fields of an abstract holder that is never
 * instantiated. The three tv* entries at the end are the ones LogsFragment passes to findViewById
 * to reach the log text view and its send and clear buttons.
 */
package app.logs;

public abstract class ViewIds {

	/**
	 * These values are fixed literals; a lookup only finds a view whose id equals the literal
	 * exactly.
	 */
	public static final int blocking = 2131230876;
	public static final int normal = 2131231179;
	public static final int text2 = 2131231341;
	public static final int async = 2131230866;
	public static final int forever = 2131231028;
	public static final int tag_unhandled_key_event_manager = 2131231332;
	public static final int italic = 2131231067;
	public static final int tag_transition_group = 2131231331;
	public static final int right_side = 2131231247;
	public static final int none = 2131231178;
	public static final int chronometer = 2131230918;
	public static final int cancel_action = 2131230901;
	public static final int right = 2131231244;
	public static final int tag_unhandled_key_listeners = 2131231333;
	public static final int notification_background = 2131231180;
	public static final int line3 = 2131231091;
	public static final int line1 = 2131231090;
	public static final int action_container = 2131230842;
	public static final int action_image = 2131230845;
	public static final int start = 2131231304;
	public static final int action_text = 2131230851;
	public static final int media_actions = 2131231134;
	public static final int icon_group = 2131231049;
	public static final int end = 2131230994;
	public static final int info = 2131231063;
	public static final int top = 2131231367;
	public static final int title = 2131231362;
	public static final int bottom = 2131230877;
	public static final int actions = 2131230852;
	public static final int status_bar_latest_event_content = 2131231310;
	public static final int right_icon = 2131231246;
	public static final int left = 2131231087;
	public static final int notification_main_column_container = 2131231182;
	public static final int time = 2131231361;
	public static final int notification_main_column = 2131231181;
	public static final int icon = 2131231048;
	public static final int end_padder = 2131230996;
	public static final int action_divider = 2131230844;
	public static final int text = 2131231340;
	public static final int action0 = 2131230834;


	/**
	 * Looked up in onCreateView. If no view in the inflated layout has this id, findViewById
	 * returns null and the following setText throws NullPointerException.
	 */
	public static final int tvLogs = 2131231441;
	/**
	 * Gets the click listener that runs sendLogs; a missing view makes setOnClickListener throw
	 * during onCreateView.
	 */
	public static final int tvBtnSend = 2131231411;
	/**
	 * Gets the click listener that runs resetLogs, which empties the log file and refreshes the
	 * shown text.
	 */
	public static final int tvBtnClear = 2131231392;

}
