/*
 * Holds int constants, each copied into reading classes at compile time. The ordering noted below
 * compares character codes: digits sort before underscores, and uppercase letters before lowercase
 * ones. This explains placements that look odd at first sight. Values also skip numbers between
 * some neighbors, so no id can be worked out from another.
 */
package app.common;

/** @noinspection ALL*/
public abstract class ViewIds {
    /**
     * Values rise with the alphabetical order of the names across the whole class.
     */
    public static final int accessibility_action_clickable_span = 2131230801;
    /**
     * Exactly one above the span entry, since no name sorts between them.
     */
    public static final int accessibility_custom_action_0 = 2131230802;
    public static final int accessibility_custom_action_1 = 2131230803;
    /**
     * Lexical order puts _10 right after _1, because after "1" the character '0' sorts before '2'.
     * So 2131230804 lands here rather than after _9.
     */
    public static final int accessibility_custom_action_10 = 2131230804;
    public static final int accessibility_custom_action_11 = 2131230805;
    public static final int accessibility_custom_action_12 = 2131230806;
    public static final int accessibility_custom_action_13 = 2131230807;
    public static final int accessibility_custom_action_14 = 2131230808;
    public static final int accessibility_custom_action_15 = 2131230809;
    public static final int accessibility_custom_action_16 = 2131230810;
    public static final int accessibility_custom_action_17 = 2131230811;
    public static final int accessibility_custom_action_18 = 2131230812;
    public static final int accessibility_custom_action_19 = 2131230813;
    /**
     * _2 comes only after _10 to _19, taking 2131230814, eleven above _1.
     */
    public static final int accessibility_custom_action_2 = 2131230814;
    public static final int accessibility_custom_action_20 = 2131230815;
    public static final int accessibility_custom_action_21 = 2131230816;
    public static final int accessibility_custom_action_22 = 2131230817;
    public static final int accessibility_custom_action_23 = 2131230818;
    public static final int accessibility_custom_action_24 = 2131230819;
    public static final int accessibility_custom_action_25 = 2131230820;
    public static final int accessibility_custom_action_26 = 2131230821;
    public static final int accessibility_custom_action_27 = 2131230822;
    public static final int accessibility_custom_action_28 = 2131230823;
    public static final int accessibility_custom_action_29 = 2131230824;
    public static final int accessibility_custom_action_3 = 2131230825;
    public static final int accessibility_custom_action_30 = 2131230826;
    public static final int accessibility_custom_action_31 = 2131230827;
    public static final int accessibility_custom_action_4 = 2131230828;
    public static final int accessibility_custom_action_5 = 2131230829;
    public static final int accessibility_custom_action_6 = 2131230830;
    public static final int accessibility_custom_action_7 = 2131230831;
    public static final int accessibility_custom_action_8 = 2131230832;
    /**
     * _9 sorts last of the 32 custom actions; _0 through _31 fill 2131230802 to 2131230833 with no
     * gap.
     */
    public static final int accessibility_custom_action_9 = 2131230833;
    /**
     * action0 sorts before action_container because '0' has a lower code than '_'. The jump from
     * 2131230834 to 2131230842 shows that values are not consecutive here.
     */
    public static final int action0 = 2131230834;
    public static final int action_container = 2131230842;
    public static final int action_divider = 2131230844;
    public static final int action_image = 2131230845;
    /**
     * action_text precedes actions because '_' sorts before 's'.
     */
    public static final int action_text = 2131230851;
    public static final int actions = 2131230852;
    public static final int async = 2131230866;
    public static final int blocking = 2131230876;
    public static final int bottom = 2131230877;
    /**
     * Mixed-case names sort by character code too; btnNegative and btnPositive are two values
     * apart.
     */
    public static final int btnNegative = 2131230889;
    public static final int btnPositive = 2131230891;
    public static final int cancel_action = 2131230901;
    public static final int chronometer = 2131230918;
    public static final int dialog_button = 2131230972;
    public static final int end = 2131230994;
    public static final int end_padder = 2131230996;
    public static final int forever = 2131231028;
    public static final int icon = 2131231048;
    public static final int icon_group = 2131231049;
    public static final int info = 2131231063;
    public static final int italic = 2131231067;
    public static final int left = 2131231087;
    public static final int line1 = 2131231090;
    /**
     * line1 and line3 take consecutive values, 2131231090 and 2131231091, even though their digits
     * differ by two.
     */
    public static final int line3 = 2131231091;
    public static final int media_actions = 2131231134;
    public static final int none = 2131231178;
    public static final int normal = 2131231179;
    public static final int notification_background = 2131231180;
    public static final int notification_main_column = 2131231181;
    public static final int notification_main_column_container = 2131231182;
    public static final int right = 2131231244;
    public static final int right_icon = 2131231246;
    public static final int right_side = 2131231247;
    public static final int start = 2131231304;
    public static final int status_bar_latest_event_content = 2131231310;
    public static final int tag_accessibility_actions = 2131231322;
    public static final int tag_accessibility_clickable_spans = 2131231323;
    public static final int tag_accessibility_heading = 2131231324;
    public static final int tag_accessibility_pane_title = 2131231325;
    public static final int tag_screen_reader_focusable = 2131231329;
    public static final int tag_transition_group = 2131231331;
    public static final int tag_unhandled_key_event_manager = 2131231332;
    public static final int tag_unhandled_key_listeners = 2131231333;
    public static final int text = 2131231340;
    /**
     * text2 follows text because a name sorts after any prefix of itself.
     */
    public static final int text2 = 2131231341;
    public static final int time = 2131231361;
    public static final int title = 2131231362;
    public static final int top = 2131231367;
    /**
     * 'v' sorts after 'o', which places the tv names after top. Within them, 'B' before 'D' before
     * 'L' orders Btn, Dialog and Logs.
     */
    public static final int tvBtnClear = 2131231392;
    public static final int tvBtnSend = 2131231411;
    public static final int tvDialogMessage = 2131231425;
    public static final int tvDialogTitle = 2131231426;
    /**
     * tvLogs has the largest value because its name sorts last.
     */
    public static final int tvLogs = 2131231441;
}
