/*
 * Holds named int constants that other code reads by name instead of writing the numbers out. All
 * of them are static final ints initialised with literals, so they are compile-time constants, and
 * no two of them share a value. The class has no other state or behaviour.
 */
package app.auth2;

/**
 * Declared abstract so it cannot be instantiated directly, although it can still be subclassed.
 * Each member is static, so callers read the constants through the class name.
 */
public abstract class ViewIds {

    /**
     * Because these fields are compile-time constants, Java copies each value into every class
     * that reads it. After a value here changes, those classes must be recompiled to see the new
     * number.
     */
    public static final int etMessage = 2131231004;

    public static final int vContent = 2131231479;

    /**
     * These names start with short lower-case prefixes, and their numbers are spread through the
     * range of the larger group below without matching any of its values.
     */
    public static final int ivBtnChat = 2131231069;
    public static final int ivBtnClose = 2131231070;
    public static final int ivBtnSend = 2131231072;
    public static final int rvMessages = 2131231254;
    public static final int tvBtnNo = 2131231400;
    public static final int tvBtnQ = 2131231401;
    public static final int tvBtnYes = 2131231416;
    public static final int tvDate = 2131231421;
    public static final int tvMessage = 2131231442;

    /**
     * Each value in this group is distinct, so any set of these constants can serve together as
     * case labels in one switch without a duplicate-label error.
     */
    public static final int accelerate = 2131230800;
    public static final int accessibility_action_clickable_span = 2131230801;
    public static final int accessibility_custom_action_0 = 2131230802;
    public static final int accessibility_custom_action_1 = 2131230803;
    /**
     * The numbers here follow the names in text order, not numeric order. For example _1 is
     * 2131230803, _10 is 2131230804 and _2 is 2131230814, so _10 through _19 fall between _1 and
     * _2.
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
    public static final int accessibility_custom_action_9 = 2131230833;
    public static final int action_bar = 2131230835;
    public static final int action_bar_activity_content = 2131230836;
    public static final int action_bar_container = 2131230837;
    public static final int action_bar_root = 2131230838;
    public static final int action_bar_spinner = 2131230839;
    public static final int action_bar_subtitle = 2131230840;
    public static final int action_bar_title = 2131230841;
    public static final int action_container = 2131230842;
    public static final int action_context_bar = 2131230843;
    public static final int action_divider = 2131230844;
    public static final int action_image = 2131230845;
    public static final int action_menu_divider = 2131230846;
    public static final int action_menu_presenter = 2131230847;
    public static final int action_mode_bar = 2131230848;
    public static final int action_mode_bar_stub = 2131230849;
    public static final int action_mode_close_button = 2131230850;
    public static final int action_text = 2131230851;
    public static final int actions = 2131230852;
    public static final int activity_chooser_view_content = 2131230853;
    public static final int add = 2131230854;
    public static final int adjust_height = 2131230855;
    public static final int adjust_width = 2131230856;
    public static final int alertTitle = 2131230857;
    public static final int aligned = 2131230858;
    public static final int animateToEnd = 2131230862;
    public static final int animateToStart = 2131230863;
    public static final int asConfigured = 2131230865;
    public static final int async = 2131230866;
    public static final int auto = 2131230867;
    public static final int autoComplete = 2131230868;
    public static final int autoCompleteToEnd = 2131230869;
    public static final int autoCompleteToStart = 2131230870;
    public static final int baseline = 2131230873;
    public static final int blocking = 2131230876;
    public static final int bottom = 2131230877;
    public static final int bounce = 2131230878;
    public static final int browser_actions_header_text = 2131230881;
    public static final int browser_actions_menu_item_icon = 2131230882;
    public static final int browser_actions_menu_item_text = 2131230883;
    public static final int browser_actions_menu_items = 2131230884;
    public static final int browser_actions_menu_view = 2131230885;
    public static final int buttonPanel = 2131230899;
    public static final int center = 2131230906;
    public static final int chain = 2131230909;
    public static final int checkbox = 2131230911;
    public static final int checked = 2131230912;
    public static final int chronometer = 2131230918;
    public static final int content = 2131230949;
    public static final int contentPanel = 2131230950;
    public static final int cos = 2131230953;
    public static final int custom = 2131230956;
    public static final int customPanel = 2131230957;
    public static final int dark = 2131230959;
    public static final int decelerate = 2131230961;
    public static final int decelerateAndComplete = 2131230962;
    public static final int decor_content_parent = 2131230963;
    public static final int default_activity_button = 2131230964;
    public static final int deltaRelative = 2131230965;
    public static final int dialog_button = 2131230972;
    public static final int dragDown = 2131230980;
    public static final int dragEnd = 2131230981;
    public static final int dragLeft = 2131230982;
    public static final int dragRight = 2131230983;
    public static final int dragStart = 2131230984;
    public static final int dragUp = 2131230985;
    public static final int easeIn = 2131230988;
    public static final int easeInOut = 2131230989;
    public static final int easeOut = 2131230990;
    public static final int edit_query = 2131230992;
    public static final int end = 2131230994;
    public static final int expand_activities_button = 2131231014;
    public static final int expanded_menu = 2131231015;
    public static final int flip = 2131231026;
    public static final int forever = 2131231028;
    public static final int fragment_container_view_tag = 2131231030;
    public static final int gone = 2131231034;
    public static final int group_divider = 2131231037;
    public static final int home = 2131231043;
    public static final int honorRequest = 2131231045;
    public static final int icon = 2131231048;
    public static final int icon_group = 2131231049;
    public static final int icon_only = 2131231050;
    public static final int ignore = 2131231052;
    public static final int ignoreRequest = 2131231053;
    public static final int image = 2131231054;
    public static final int info = 2131231063;
    public static final int invisible = 2131231065;
    public static final int italic = 2131231067;
    public static final int item_touch_helper_previous_elevation = 2131231068;
    public static final int jumpToEnd = 2131231078;
    public static final int jumpToStart = 2131231079;
    public static final int layout = 2131231082;
    public static final int left = 2131231087;
    public static final int light = 2131231089;
    public static final int line1 = 2131231090;
    public static final int line3 = 2131231091;
    public static final int linear = 2131231092;
    public static final int listMode = 2131231095;
    public static final int list_item = 2131231097;
    public static final int message = 2131231135;
    public static final int middle = 2131231137;
    public static final int motion_base = 2131231145;
    public static final int multiply = 2131231169;
    public static final int none = 2131231178;
    public static final int normal = 2131231179;
    public static final int notification_background = 2131231180;
    public static final int notification_main_column = 2131231181;
    public static final int notification_main_column_container = 2131231182;
    public static final int off = 2131231183;
    public static final int on = 2131231184;
    public static final int packed = 2131231188;
    public static final int parent = 2131231192;
    public static final int parentPanel = 2131231193;
    public static final int parentRelative = 2131231194;
    public static final int path = 2131231197;
    public static final int pathRelative = 2131231198;
    public static final int percent = 2131231202;
    public static final int position = 2131231229;
    public static final int postLayout = 2131231230;
    public static final int progress_circular = 2131231235;
    public static final int progress_horizontal = 2131231236;
    public static final int radio = 2131231237;
    public static final int rectangles = 2131231241;
    public static final int reverseSawtooth = 2131231243;
    public static final int right = 2131231244;
    public static final int right_icon = 2131231246;
    public static final int right_side = 2131231247;
    public static final int sawtooth = 2131231258;
    public static final int scrollIndicatorDown = 2131231262;
    public static final int scrollIndicatorUp = 2131231263;
    public static final int scrollView = 2131231264;
    /**
     * This is the only place where a value is lower than the one before it: screen is 2131231260
     * while scrollView above is 2131231264. Code that relies on the order of these declarations
     * must not assume the values are sorted.
     */
    public static final int screen = 2131231260;
    public static final int search_badge = 2131231266;
    public static final int search_bar = 2131231267;
    public static final int search_button = 2131231268;
    public static final int search_close_btn = 2131231269;
    public static final int search_edit_frame = 2131231270;
    public static final int search_go_btn = 2131231271;
    public static final int search_mag_icon = 2131231272;
    public static final int search_plate = 2131231273;
    public static final int search_src_text = 2131231274;
    public static final int search_voice_btn = 2131231275;
    public static final int select_dialog_listview = 2131231276;
    public static final int shortcut = 2131231279;
    public static final int sin = 2131231283;
    public static final int spacer = 2131231291;
    public static final int special_effects_controller_view_tag = 2131231292;
    public static final int spline = 2131231295;
    public static final int split_action_bar = 2131231296;
    public static final int spread = 2131231297;
    public static final int spread_inside = 2131231298;
    public static final int square = 2131231299;
    public static final int src_atop = 2131231300;
    public static final int src_in = 2131231301;
    public static final int src_over = 2131231302;
    public static final int standard = 2131231303;
    public static final int start = 2131231304;
    public static final int startHorizontal = 2131231305;
    public static final int startVertical = 2131231307;
    public static final int staticLayout = 2131231308;
    public static final int staticPostLayout = 2131231309;
    public static final int stop = 2131231311;
    public static final int submenuarrow = 2131231313;
    public static final int submit_area = 2131231314;
    public static final int tabMode = 2131231321;
    public static final int tag_accessibility_actions = 2131231322;
    public static final int tag_accessibility_clickable_spans = 2131231323;
    public static final int tag_accessibility_heading = 2131231324;
    public static final int tag_accessibility_pane_title = 2131231325;
    public static final int tag_on_apply_window_listener = 2131231326;
    public static final int tag_on_receive_content_listener = 2131231327;
    public static final int tag_on_receive_content_mime_types = 2131231328;
    public static final int tag_screen_reader_focusable = 2131231329;
    public static final int tag_state_description = 2131231330;
    public static final int tag_transition_group = 2131231331;
    public static final int tag_unhandled_key_event_manager = 2131231332;
    public static final int tag_unhandled_key_listeners = 2131231333;
    public static final int tag_window_insets_animation_callback = 2131231334;
    public static final int text = 2131231340;
    public static final int text2 = 2131231341;
    public static final int textSpacerNoButtons = 2131231343;
    public static final int textSpacerNoTitle = 2131231344;
    public static final int time = 2131231361;
    public static final int title = 2131231362;
    public static final int titleDividerNoCustom = 2131231363;
    public static final int title_template = 2131231364;
    public static final int top = 2131231367;
    public static final int topPanel = 2131231368;
    public static final int triangle = 2131231377;
    public static final int unchecked = 2131231473;
    public static final int uniform = 2131231474;
    public static final int up = 2131231477;
    public static final int view_tree_lifecycle_owner = 2131231483;
    public static final int view_tree_saved_state_registry_owner = 2131231485;
    public static final int view_tree_view_model_store_owner = 2131231486;
    public static final int visible = 2131231487;
    public static final int visible_removing_fragment_view_tag = 2131231488;
    public static final int wide = 2131231490;
    public static final int wrap = 2131231494;
    public static final int wrap_content = 2131231495;

    /**
     * The upper-case constants have the lowest numbers in the class, all below the 2131230800 that
     * starts the group above.
     */
    public static final int NO_DEBUG = 2131230763;
    public static final int SHOW_ALL = 2131230774;
    public static final int SHOW_PATH = 2131230775;
    public static final int SHOW_PROGRESS = 2131230776;

}
