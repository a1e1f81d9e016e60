/*
 * Holds a fixed table of int constants, one per named view id, with no methods and no state beyond
 * these compile-time values. Nothing here computes or looks anything up: other code reads a field
 * such as ViewIds.toolbar and gets its literal number. Each field is public static final with a
 * constant initializer, so the Java compiler copies the number into every class that uses it, and
 * a changed value only reaches those classes once they are recompiled. Names run in sorted order,
 * uppercase before lowercase, and the values rise strictly along with them, so no two fields share
 * a value.
 */
package app.res.drawable;

/**
 * View id constants.
 */
public final class ViewIds {
    /**
     * Lowest value in the table. The highest, wrapper_states, is 2131297932, so all 610 fields sit
     * inside a span of 1676 numbers, and 1066 of those numbers belong to no field. Every value is
     * positive and stays about sixteen million below Integer.MAX_VALUE (2147483647 - 2131297932 =
     * 16185715).
     */
    public static final int BLOCK = 2131296257;
    /**
     * Every field is a constant expression, so any of them can be a case label. Since all values
     * differ, any mix of these fields can share one switch without a duplicate-label compile
     * error.
     */
    public static final int BOTH = 2131296258;
    /**
     * BOTTOM, Bottom and bottom are three separate fields because Java names are case sensitive.
     * Their values, 2131296259, 2131296260 and 2131296329, all differ, so swapping one spelling
     * for another still compiles but yields a different id.
     */
    public static final int BOTTOM = 2131296259;
    public static final int Bottom = 2131296260;
    public static final int CENTER = 2131296261;
    /**
     * Center takes 2131296263 and skips 2131296262, which follows CENTER (2131296261); lowercase
     * center is 2131296357. No field here holds the skipped number, so a run-time value equal to
     * it matches none of these constants.
     */
    public static final int Center = 2131296263;
    /**
     * NONE (2131296266) and NORMAL (2131296267) have lowercase twins, none (2131297074) and normal
     * (2131297075), placed much later. Both pairs differ by exactly 808, yet each field is its own
     * constant, and comparing against the wrong case gives false.
     */
    public static final int NONE = 2131296266;
    public static final int NORMAL = 2131296267;
    public static final int SELECT = 2131296268;
    /**
     * TOP, Top and top hold 2131296271, 2131296273 and 2131297375. As with the BOTTOM and CENTER
     * groups, only the exact spelling chosen where the field is used decides which number the
     * caller gets.
     */
    public static final int TOP = 2131296271;
    public static final int TRIANGLE = 2131296272;
    public static final int Top = 2131296273;
    public static final int action = 2131296274;
    /**
     * action and action0 are adjacent values, 2131296274 and 2131296275. The trailing digit adds
     * nothing: action0 is simply the next number in the sorted run.
     */
    public static final int action0 = 2131296275;
    /**
     * The action_bar_* fields occupy 2131296276 through 2131296282, seven consecutive values, so
     * no unused number lies between any two of them.
     */
    public static final int action_bar = 2131296276;
    public static final int action_bar_activity_content = 2131296277;
    public static final int action_bar_container = 2131296278;
    public static final int action_bar_root = 2131296279;
    public static final int action_bar_spinner = 2131296280;
    public static final int action_bar_subtitle = 2131296281;
    public static final int action_bar_title = 2131296282;
    public static final int action_container = 2131296283;
    public static final int action_context_bar = 2131296284;
    public static final int action_divider = 2131296285;
    public static final int action_image = 2131296286;
    public static final int action_menu_divider = 2131296287;
    public static final int action_menu_presenter = 2131296288;
    public static final int action_mode_bar = 2131296289;
    public static final int action_mode_bar_stub = 2131296290;
    public static final int action_mode_close_button = 2131296291;
    public static final int action_text = 2131296292;
    public static final int actions = 2131296293;
    public static final int activityRoot = 2131296294;
    public static final int activity_chooser_view_content = 2131296295;
    public static final int add = 2131296296;
    /**
     * Four numbers between add (2131296296) and album_full_screen_img (2131296301), 2131296297 to
     * 2131296300, belong to no field here. Gaps like this recur throughout, so a field's position
     * in the list does not give its value.
     */
    public static final int album_full_screen_img = 2131296301;
    public static final int alertTitle = 2131296302;
    public static final int allsize_textview = 2131296306;
    public static final int always = 2131296307;
    public static final int appsize_textview = 2131296310;
    public static final int ascending = 2131296311;
    public static final int assigneeListView = 2131296312;
    public static final int assigneeView = 2131296313;
    public static final int async = 2131296314;
    public static final int auto = 2131296315;
    public static final int beginning = 2131296324;
    public static final int big_pic = 2131296327;
    public static final int blocking = 2131296328;
    public static final int bottom = 2131296329;
    public static final int bottomView = 2131296330;
    public static final int btn_confirm = 2131296339;
    public static final int btn_ok = 2131296343;
    public static final int buttonPanel = 2131296348;
    public static final int cancelButton = 2131296349;
    public static final int cancel_action = 2131296350;
    public static final int cancel_bg = 2131296351;
    public static final int cancel_imageview = 2131296352;
    public static final int captchaImage = 2131296353;
    public static final int captchaText = 2131296354;
    public static final int captchaView = 2131296355;
    public static final int capturedImage = 2131296356;
    public static final int center = 2131296357;
    public static final int chat_bottom_view = 2131296368;
    public static final int checkbox = 2131296369;
    public static final int checkedImage = 2131296370;
    public static final int chronometer = 2131296371;
    /**
     * The three circleView fields are consecutive, 2131296372 to 2131296374, but the digit in each
     * name is not an offset from a base: circleView1 minus 1 is 2131296371, which is chronometer.
     */
    public static final int circleView1 = 2131296372;
    public static final int circleView2 = 2131296373;
    public static final int circleView3 = 2131296374;
    public static final int circleimageView = 2131296375;
    public static final int civ_choose_album = 2131296378;
    public static final int closeTrigger = 2131296388;
    public static final int collapseActionView = 2131296389;
    public static final int container = 2131296391;
    public static final int content = 2131296394;
    public static final int contentPanel = 2131296395;
    public static final int content_layout = 2131296396;
    public static final int content_textview = 2131296397;
    public static final int coordinator = 2131296398;
    public static final int cp = 2131296400;
    public static final int crv_drawer_avatar = 2131296401;
    public static final int custom = 2131296402;
    public static final int customPanel = 2131296403;
    public static final int decor_content_parent = 2131296404;
    public static final int default_activity_button = 2131296405;
    public static final int desText = 2131296406;
    public static final int descending = 2131296407;
    public static final int design_bottom_sheet = 2131296408;
    public static final int design_menu_item_action_area = 2131296409;
    public static final int design_menu_item_action_area_stub = 2131296410;
    public static final int design_menu_item_text = 2131296411;
    public static final int design_navigation_view = 2131296412;
    public static final int disableHome = 2131296418;
    public static final int discover = 2131296419;
    public static final int divider = 2131296423;
    public static final int download_info_progress = 2131296424;
    public static final int edit_query = 2131296429;
    /**
     * Values track alphabetical position, not meaning. end (2131296431) is lower than start
     * (2131297283), and left (2131296907) is lower than right (2131297159), so no ordering between
     * such pairs can be read from their numbers.
     */
    public static final int end = 2131296431;
    public static final int end_padder = 2131296433;
    public static final int errorMsg = 2131296436;
    public static final int error_view_refresh_btn = 2131296437;
    public static final int et_content = 2131296440;
    public static final int et_custom_reasons = 2131296441;
    public static final int et_group_name = 2131296442;
    public static final int et_money_total = 2131296451;
    public static final int et_redbag_leaveword = 2131296455;
    public static final int et_redbag_sum = 2131296456;
    public static final int et_report_user = 2131296457;
    public static final int et_search_friend = 2131296459;
    public static final int et_text_input = 2131296461;
    public static final int expand_activities_button = 2131296465;
    public static final int expanded_menu = 2131296466;
    public static final int fabButton = 2131296467;
    public static final int fill = 2131296468;
    public static final int filled = 2131296471;
    public static final int finishButton = 2131296472;
    public static final int fixed = 2131296478;
    /**
     * The fl_* fields run from 2131296486 (fl_actionbar) to 2131296568 (fl_topbar). That is 21
     * fields over 83 numbers, so most numbers in that stretch belong to no field listed here.
     */
    public static final int fl_actionbar = 2131296486;
    public static final int fl_answer_free = 2131296488;
    public static final int fl_audio_start = 2131296490;
    public static final int fl_avatar = 2131296491;
    public static final int fl_base = 2131296492;
    public static final int fl_clear_message = 2131296507;
    public static final int fl_create_chatroom = 2131296509;
    public static final int fl_de_friend = 2131296510;
    /**
     * The six fl_greeting_* fields are consecutive, 2131296518 to 2131296523, with
     * fl_greeting_like_num directly after fl_greeting_like because the longer name sorts right
     * behind its prefix.
     */
    public static final int fl_greeting_avatar = 2131296518;
    public static final int fl_greeting_diss = 2131296519;
    public static final int fl_greeting_like = 2131296520;
    public static final int fl_greeting_like_num = 2131296521;
    public static final int fl_greeting_new_msg = 2131296522;
    public static final int fl_greeting_send_msg = 2131296523;
    public static final int fl_modify_note = 2131296540;
    public static final int fl_multi_content_panel = 2131296542;
    public static final int fl_open_result = 2131296545;
    public static final int fl_record_audio = 2131296550;
    public static final int fl_spam = 2131296560;
    public static final int fl_sticker_panel = 2131296561;
    public static final int fl_topbar = 2131296568;
    public static final int forever = 2131296574;
    public static final int fresh = 2131296578;
    public static final int geetest_view = 2131296579;
    public static final int ghost_view = 2131296581;
    public static final int gift_number_progress = 2131296583;
    public static final int glide_custom_view_target_tag = 2131296585;
    /**
     * gone (2131296586), invisible (2131296640) and visible (2131297908) are ordinary distinct
     * ids. Their numbers come from sorted position alone, so nothing about their relative size
     * carries meaning.
     */
    public static final int gone = 2131296586;
    public static final int group_divider = 2131296587;
    /**
     * Fifteen gt3_* fields fill 2131296589 to 2131296603 without a gap. Sorting groups them as ot
     * (2131296589 to 2131296593), success (2131296594 to 2131296598) and wait (2131296599 to
     * 2131296603), five adjacent values each.
     */
    public static final int gt3_ot_iv = 2131296589;
    public static final int gt3_ot_llll = 2131296590;
    public static final int gt3_ot_tv1 = 2131296591;
    public static final int gt3_ot_tvvv = 2131296592;
    public static final int gt3_ot_view3 = 2131296593;
    public static final int gt3_success_iv = 2131296594;
    public static final int gt3_success_lll = 2131296595;
    public static final int gt3_success_tv1 = 2131296596;
    public static final int gt3_success_tvvv = 2131296597;
    public static final int gt3_success_view2 = 2131296598;
    public static final int gt3_wait_iv = 2131296599;
    public static final int gt3_wait_ll = 2131296600;
    public static final int gt3_wait_tv2 = 2131296601;
    public static final int gt3_wait_tvvv = 2131296602;
    public static final int gt3_wait_view1 = 2131296603;
    /**
     * The three hms_* fields are adjacent, 2131296611 to 2131296613, as are the three
     * ibn_indicator_* fields further on, 2131296619 to 2131296621.
     */
    public static final int hms_message_text = 2131296611;
    public static final int hms_progress_bar = 2131296612;
    public static final int hms_progress_text = 2131296613;
    public static final int home = 2131296614;
    public static final int homeAsUp = 2131296615;
    /**
     * horizontal (2131296617) and vertical (2131297894) lie 1277 apart; each is independent, and
     * one cannot be derived from the other.
     */
    public static final int horizontal = 2131296617;
    public static final int hybird_container = 2131296618;
    public static final int ibn_indicator_emoji = 2131296619;
    public static final int ibn_indicator_gif = 2131296620;
    public static final int ibn_indicator_zhizhang = 2131296621;
    public static final int icon = 2131296622;
    public static final int iconImage = 2131296623;
    public static final int icon_group = 2131296624;
    public static final int ifRoom = 2131296628;
    public static final int im = 2131296629;
    public static final int image = 2131296632;
    public static final int image_view_crop = 2131296633;
    public static final int image_view_logo = 2131296634;
    public static final int image_view_state_aspect_ratio = 2131296635;
    public static final int image_view_state_rotate = 2131296636;
    public static final int image_view_state_scale = 2131296637;
    public static final int info = 2131296638;
    public static final int invisible = 2131296640;
    public static final int irv_audio = 2131296641;
    public static final int italic = 2131296642;
    public static final int item_touch_helper_previous_elevation = 2131296643;
    /**
     * The iv_* run spans iv_admin (2131296647) to iv_user_avatar (2131296890), 66 fields over 244
     * numbers. Lookups by number therefore cannot assume that the next or previous integer is
     * another iv_* field.
     */
    public static final int iv_admin = 2131296647;
    public static final int iv_arrow_right = 2131296651;
    public static final int iv_avatar = 2131296658;
    public static final int iv_back = 2131296661;
    public static final int iv_big_emotion_item = 2131296663;
    /**
     * iv_chat_room_avatar (2131296677) and iv_chatroom_avatar (2131296678) differ only by an
     * underscore but are separate fields one apart. The same holds for tv_chat_room_name
     * (2131297436) and tv_chatroom_name (2131297437), so picking the wrong spelling compiles
     * silently and refers to another id.
     */
    public static final int iv_chat_room_avatar = 2131296677;
    public static final int iv_chatroom_avatar = 2131296678;
    public static final int iv_clear = 2131296680;
    public static final int iv_close = 2131296682;
    public static final int iv_close_dialog = 2131296683;
    public static final int iv_delete = 2131296694;
    public static final int iv_delete_emoji = 2131296695;
    public static final int iv_delete_member = 2131296697;
    public static final int iv_emoji_icon = 2131296708;
    public static final int iv_empty = 2131296711;
    public static final int iv_face_gif = 2131296717;
    public static final int iv_friends_empty = 2131296726;
    public static final int iv_geetest_logo = 2131296728;
    public static final int iv_gender = 2131296729;
    public static final int iv_gif_icon = 2131296730;
    public static final int iv_gift_avatar = 2131296731;
    public static final int iv_gift_self_border = 2131296732;
    public static final int iv_greeting_avatar = 2131296733;
    public static final int iv_greeting_avatar_gender = 2131296734;
    public static final int iv_greeting_dl = 2131296735;
    public static final int iv_greeting_left_animation = 2131296736;
    public static final int iv_greeting_left_start = 2131296737;
    public static final int iv_greeting_play = 2131296738;
    public static final int iv_greeting_right_animation = 2131296739;
    public static final int iv_greeting_right_start = 2131296740;
    public static final int iv_group_list_empty = 2131296741;
    public static final int iv_icon = 2131296751;
    public static final int iv_image = 2131296752;
    public static final int iv_invited_user = 2131296754;
    /**
     * The six iv_mode_* fields are consecutive, 2131296794 to 2131296799, in alphabetical order of
     * their suffixes, from call through text_sound.
     */
    public static final int iv_mode_call = 2131296794;
    public static final int iv_mode_image = 2131296795;
    public static final int iv_mode_multi = 2131296796;
    public static final int iv_mode_red_envelope = 2131296797;
    public static final int iv_mode_sticker = 2131296798;
    public static final int iv_mode_text_sound = 2131296799;
    public static final int iv_multi_image = 2131296805;
    public static final int iv_network_error = 2131296807;
    public static final int iv_open = 2131296812;
    public static final int iv_packet_icon = 2131296816;
    public static final int iv_play = 2131296822;
    public static final int iv_portrait = 2131296825;
    public static final int iv_preview_face_view = 2131296826;
    public static final int iv_record_audio = 2131296835;
    /**
     * The seven iv_report_user_* fields are consecutive, 2131296841 to 2131296847. The later
     * tv_report_reason_* fields form their own consecutive run of four, 2131297696 to 2131297699,
     * with no numeric link between the two groups.
     */
    public static final int iv_report_user_ad = 2131296841;
    public static final int iv_report_user_add_photo = 2131296842;
    public static final int iv_report_user_delete = 2131296843;
    public static final int iv_report_user_drive = 2131296844;
    public static final int iv_report_user_other = 2131296845;
    public static final int iv_report_user_photo = 2131296846;
    public static final int iv_report_user_theme = 2131296847;
    public static final int iv_resend = 2131296848;
    public static final int iv_result_avatar = 2131296850;
    public static final int iv_save_image = 2131296851;
    public static final int iv_search_friend = 2131296855;
    public static final int iv_select_state = 2131296858;
    public static final int iv_selected = 2131296859;
    public static final int iv_settings = 2131296862;
    public static final int iv_single_image = 2131296871;
    public static final int iv_start_audio = 2131296873;
    public static final int iv_top_image = 2131296884;
    public static final int iv_user_avatar = 2131296890;
    public static final int krypton = 2131296895;
    public static final int labeled = 2131296896;
    public static final int largeLabel = 2131296897;
    public static final int lay_re = 2131296902;
    public static final int layout_aspect_ratio = 2131296903;
    public static final int layout_group_avatar_name = 2131296904;
    public static final int layout_rotate_wheel = 2131296905;
    public static final int layout_scale_wheel = 2131296906;
    public static final int left = 2131296907;
    public static final int leftImage = 2131296912;
    public static final int line = 2131296915;
    /**
     * line1 and line3 are adjacent values, 2131296916 and 2131296917. No line2 field exists, so
     * the digits in these names do not follow the numbers.
     */
    public static final int line1 = 2131296916;
    public static final int line3 = 2131296917;
    public static final int linear_buttons = 2131296918;
    public static final int linear_icons = 2131296919;
    public static final int listMode = 2131296920;
    public static final int listView = 2131296921;
    public static final int list_item = 2131296922;
    /**
     * The ll_* run spans 2131296938 (ll_audio_restart_and_send) to 2131297030 (ll_web), 15 fields
     * over 93 numbers, with wide unused stretches such as 2131296974 to 2131296991 before
     * ll_loading.
     */
    public static final int ll_audio_restart_and_send = 2131296938;
    public static final int ll_chatroom_name = 2131296948;
    public static final int ll_chatroom_nickname = 2131296949;
    public static final int ll_chatroom_notice = 2131296950;
    public static final int ll_content = 2131296957;
    public static final int ll_gift_panel = 2131296970;
    public static final int ll_greeting = 2131296971;
    public static final int ll_greeting_like_or_diss = 2131296972;
    public static final int ll_greeting_voice = 2131296973;
    public static final int ll_loading = 2131296992;
    public static final int ll_navigation = 2131297003;
    public static final int ll_open_result = 2131297007;
    public static final int ll_spam = 2131297025;
    public static final int ll_web = 2131297030;
    public static final int loading = 2131297032;
    public static final int loading_progress = 2131297033;
    public static final int masked = 2131297037;
    public static final int media_actions = 2131297038;
    public static final int menu_complete = 2131297043;
    public static final int menu_crop = 2131297044;
    public static final int menu_edit = 2131297045;
    public static final int menu_feedback = 2131297046;
    public static final int menu_finance_detail = 2131297047;
    public static final int menu_loader = 2131297048;
    /**
     * message (2131297054) and tv_message (2131297624) are unrelated fields despite the shared
     * word. Likewise, title, titleText and title_text further on are three distinct values.
     */
    public static final int message = 2131297054;
    public static final int middle = 2131297055;
    public static final int middleText = 2131297056;
    public static final int mini = 2131297057;
    public static final int mtrl_child_content_container = 2131297064;
    public static final int mtrl_internal_children_alpha_tag = 2131297065;
    /**
     * multiply (2131297066) and screen (2131297218) sit far from the src_* fields because each
     * takes the number for its own alphabetical slot.
     */
    public static final int multiply = 2131297066;
    public static final int nameText = 2131297068;
    public static final int name_layout = 2131297069;
    public static final int name_textview = 2131297070;
    public static final int navigation_header_container = 2131297071;
    public static final int never = 2131297073;
    public static final int none = 2131297074;
    public static final int normal = 2131297075;
    public static final int notification_background = 2131297076;
    public static final int notification_main_column = 2131297077;
    public static final int notification_main_column_container = 2131297078;
    public static final int np__numberpicker_input = 2131297079;
    public static final int okButton = 2131297082;
    public static final int outline = 2131297084;
    public static final int packed = 2131297085;
    public static final int parallax = 2131297086;
    public static final int parent = 2131297087;
    public static final int parentPanel = 2131297088;
    public static final int parent_matrix = 2131297089;
    public static final int passwordText = 2131297090;
    public static final int percent = 2131297091;
    public static final int pickerLayout = 2131297092;
    public static final int pin = 2131297093;
    public static final int pinImage = 2131297094;
    public static final int priorityPickView = 2131297095;
    public static final int priorityView = 2131297096;
    public static final int progressBar = 2131297097;
    public static final int progress_circular = 2131297098;
    public static final int progress_horizontal = 2131297099;
    public static final int progress_loading = 2131297100;
    public static final int progress_name = 2131297101;
    public static final int pushContainer = 2131297102;
    public static final int quickSignIn = 2131297103;
    public static final int radio = 2131297104;
    public static final int rcl_del_friend = 2131297107;
    public static final int rcl_greeting_diss = 2131297108;
    public static final int rcv_invited_user = 2131297114;
    /**
     * The recycler_* fields are 2131297136, 2131297137, 2131297141 and 2131297147, not a
     * contiguous run, so a range test over them would also include numbers that belong to no field
     * here.
     */
    public static final int recycler_members = 2131297136;
    public static final int recycler_messages = 2131297137;
    public static final int recycler_product = 2131297141;
    public static final int recycler_stickers = 2131297147;
    public static final int red_point = 2131297149;
    public static final int rich_text_view = 2131297158;
    public static final int right = 2131297159;
    public static final int rightImage = 2131297164;
    public static final int right_btn = 2131297167;
    public static final int right_icon = 2131297168;
    public static final int right_side = 2131297169;
    public static final int rl_friends_list = 2131297173;
    public static final int rl_group_list = 2131297174;
    public static final int rotate_scroll_wheel = 2131297202;
    public static final int rpv_progress = 2131297203;
    /**
     * The three save_* fields are adjacent, 2131297208 to 2131297210.
     */
    public static final int save_image_matrix = 2131297208;
    public static final int save_non_transition_alpha = 2131297209;
    public static final int save_scale_type = 2131297210;
    public static final int scale_scroll_wheel = 2131297217;
    public static final int screen = 2131297218;
    /**
     * scrollIndicatorDown (2131297220) precedes scrollIndicatorUp (2131297221) only because D
     * sorts before U.
     */
    public static final int scrollIndicatorDown = 2131297220;
    public static final int scrollIndicatorUp = 2131297221;
    public static final int scrollView = 2131297222;
    public static final int scroll_layout = 2131297223;
    public static final int scrollable = 2131297224;
    /**
     * The search_* group holds 11 fields over 12 numbers, 2131297225 to 2131297236. The single
     * unused value, 2131297227, falls between search_bar and search_button.
     */
    public static final int search_badge = 2131297225;
    public static final int search_bar = 2131297226;
    public static final int search_button = 2131297228;
    public static final int search_close_btn = 2131297229;
    public static final int search_edit_frame = 2131297230;
    public static final int search_go_btn = 2131297231;
    public static final int search_mag_icon = 2131297232;
    public static final int search_member = 2131297233;
    public static final int search_plate = 2131297234;
    public static final int search_src_text = 2131297235;
    public static final int search_voice_btn = 2131297236;
    public static final int select_dialog_listview = 2131297238;
    public static final int selected = 2131297239;
    /**
     * The three selectedTextAlign* fields (2131297240 to 2131297242) and the three textAlign*
     * fields (2131297341 to 2131297343) are separate triples. Matching suffixes do not give
     * matching values; the two Center variants differ by 101.
     */
    public static final int selectedTextAlignCenter = 2131297240;
    public static final int selectedTextAlignLeft = 2131297241;
    public static final int selectedTextAlignRight = 2131297242;
    public static final int send_message_layout = 2131297244;
    /**
     * The eight sensors_analytics_tag_view_* fields are consecutive, 2131297245 to 2131297252.
     * fragment_name2 directly follows fragment_name, as a suffix-extended name always sorts right
     * after its prefix when nothing else shares that prefix.
     */
    public static final int sensors_analytics_tag_view_activity = 2131297245;
    public static final int sensors_analytics_tag_view_fragment_name = 2131297246;
    public static final int sensors_analytics_tag_view_fragment_name2 = 2131297247;
    public static final int sensors_analytics_tag_view_id = 2131297248;
    public static final int sensors_analytics_tag_view_ignored = 2131297249;
    public static final int sensors_analytics_tag_view_onclick_timestamp = 2131297250;
    public static final int sensors_analytics_tag_view_properties = 2131297251;
    public static final int sensors_analytics_tag_view_value = 2131297252;
    public static final int shortcut = 2131297258;
    public static final int showCustom = 2131297259;
    public static final int showHome = 2131297260;
    public static final int showTitle = 2131297261;
    public static final int size_layout = 2131297262;
    public static final int smallLabel = 2131297264;
    public static final int small_btn = 2131297265;
    public static final int smallicon = 2131297266;
    public static final int snackbar_action = 2131297268;
    public static final int snackbar_text = 2131297269;
    public static final int spacer = 2131297275;
    public static final int split_action_bar = 2131297276;
    public static final int spread = 2131297277;
    public static final int spread_inside = 2131297278;
    /**
     * src_atop, src_in and src_over are consecutive, 2131297279 to 2131297281.
     */
    public static final int src_atop = 2131297279;
    public static final int src_in = 2131297280;
    public static final int src_over = 2131297281;
    public static final int start = 2131297283;
    /**
     * state_aspect_ratio, state_rotate and state_scale (2131297285 to 2131297287) parallel
     * image_view_state_aspect_ratio, image_view_state_rotate and image_view_state_scale
     * (2131296635 to 2131296637). Each pair member differs by 650, but the values come from
     * alphabetical position, not from this offset.
     */
    public static final int state_aspect_ratio = 2131297285;
    public static final int state_rotate = 2131297286;
    public static final int state_scale = 2131297287;
    public static final int status_bar_latest_event_content = 2131297290;
    public static final int stretch = 2131297291;
    public static final int submenuarrow = 2131297303;
    public static final int submit_area = 2131297304;
    public static final int surface_view = 2131297305;
    public static final int swipe_table_layout = 2131297313;
    /**
     * The switch_* fields take 2131297314, 2131297315, 2131297317 and 2131297318. 2131297316
     * belongs to no field here, so the group is not one contiguous block.
     */
    public static final int switch_answer_free = 2131297314;
    public static final int switch_block = 2131297315;
    public static final int switch_not_notify = 2131297317;
    public static final int switch_show_nickname = 2131297318;
    public static final int tabMode = 2131297319;
    public static final int tabs_charge = 2131297329;
    public static final int tagCloudView = 2131297332;
    public static final int tag_transition_group = 2131297333;
    public static final int tag_unhandled_key_event_manager = 2131297334;
    public static final int tag_unhandled_key_listeners = 2131297335;
    /**
     * text (2131297339) and text2 (2131297340) are adjacent. The digit does not mean text plus 2;
     * text plus 2 is 2131297341, which is textAlignCenter.
     */
    public static final int text = 2131297339;
    public static final int text2 = 2131297340;
    public static final int textAlignCenter = 2131297341;
    public static final int textAlignLeft = 2131297342;
    public static final int textAlignRight = 2131297343;
    public static final int textSpacerNoButtons = 2131297344;
    public static final int textSpacerNoTitle = 2131297345;
    public static final int text_input_password_toggle = 2131297347;
    public static final int text_view_rotate = 2131297348;
    public static final int text_view_scale = 2131297349;
    public static final int textinput_counter = 2131297350;
    public static final int textinput_error = 2131297351;
    public static final int textinput_helper_text = 2131297352;
    public static final int texture_view = 2131297353;
    public static final int third_app_dl_progress_text = 2131297354;
    public static final int third_app_dl_progressbar = 2131297355;
    public static final int third_app_warn_text = 2131297356;
    public static final int time = 2131297358;
    public static final int title = 2131297360;
    public static final int titleDividerNoCustom = 2131297361;
    public static final int titleText = 2131297362;
    public static final int title_back = 2131297363;
    public static final int title_bar_shadow_view = 2131297364;
    public static final int title_button = 2131297365;
    public static final int title_template = 2131297366;
    public static final int title_text = 2131297367;
    /**
     * The three toolbar* fields are consecutive, 2131297372 to 2131297374; toolbar_sub_title sorts
     * before toolbar_title because s precedes t.
     */
    public static final int toolbar = 2131297372;
    public static final int toolbar_sub_title = 2131297373;
    public static final int toolbar_title = 2131297374;
    public static final int top = 2131297375;
    public static final int topPanel = 2131297376;
    public static final int topView = 2131297377;
    public static final int touch_outside = 2131297379;
    /**
     * The five transition_* fields fill 2131297380 to 2131297384 without a gap.
     */
    public static final int transition_current_scene = 2131297380;
    public static final int transition_layout_save = 2131297381;
    public static final int transition_position = 2131297382;
    public static final int transition_scene_layoutid_cache = 2131297383;
    public static final int transition_transform = 2131297384;
    /**
     * The tv_* run is the largest group, from tv_album_name (2131297390) to tv_weibo (2131297788),
     * 91 fields over 399 numbers. Consecutive fields here often differ by much more than one, e.g.
     * tv_cancel 2131297430 follows tv_big_emotion_des 2131297406.
     */
    public static final int tv_album_name = 2131297390;
    public static final int tv_alert = 2131297391;
    public static final int tv_alipay = 2131297392;
    public static final int tv_audio_restart = 2131297397;
    public static final int tv_audio_send = 2131297398;
    public static final int tv_audio_start = 2131297399;
    public static final int tv_audio_time = 2131297400;
    public static final int tv_balance = 2131297405;
    public static final int tv_big_emotion_des = 2131297406;
    public static final int tv_cancel = 2131297430;
    public static final int tv_cancel_del_friend = 2131297431;
    public static final int tv_cancel_diss = 2131297432;
    public static final int tv_charge_help = 2131297435;
    public static final int tv_chat_room_name = 2131297436;
    public static final int tv_chatroom_name = 2131297437;
    public static final int tv_chatroom_name_label = 2131297438;
    public static final int tv_chatroom_nickname = 2131297439;
    public static final int tv_chatroom_notice = 2131297440;
    public static final int tv_combo = 2131297445;
    public static final int tv_commit = 2131297455;
    public static final int tv_confirm = 2131297457;
    public static final int tv_contact_service = 2131297459;
    public static final int tv_content = 2131297460;
    public static final int tv_copy_moments = 2131297463;
    public static final int tv_count_time = 2131297464;
    public static final int tv_custom_cancel = 2131297472;
    public static final int tv_custom_send = 2131297473;
    public static final int tv_del_friend_tips = 2131297474;
    public static final int tv_delete_friend = 2131297475;
    public static final int tv_describe = 2131297477;
    public static final int tv_diss_reason = 2131297480;
    public static final int tv_diss_tips = 2131297481;
    public static final int tv_duration = 2131297486;
    public static final int tv_expand_collapse = 2131297498;
    public static final int tv_feedback = 2131297506;
    public static final int tv_gif_name = 2131297515;
    public static final int tv_gift_name = 2131297516;
    public static final int tv_greeting_content = 2131297519;
    public static final int tv_greeting_like_num = 2131297520;
    public static final int tv_greeting_new_msg = 2131297521;
    public static final int tv_greeting_source = 2131297522;
    public static final int tv_greeting_voice_duration = 2131297523;
    public static final int tv_greeting_voice_text = 2131297524;
    public static final int tv_group_members_count = 2131297525;
    public static final int tv_group_money_count = 2131297526;
    public static final int tv_icons_provider = 2131297539;
    public static final int tv_images_count = 2131297540;
    public static final int tv_index = 2131297542;
    public static final int tv_indicator = 2131297543;
    public static final int tv_info = 2131297544;
    public static final int tv_invite = 2131297547;
    public static final int tv_link = 2131297590;
    public static final int tv_loading = 2131297605;
    public static final int tv_member_count = 2131297621;
    public static final int tv_member_label = 2131297622;
    public static final int tv_message = 2131297624;
    public static final int tv_name = 2131297635;
    public static final int tv_nick_name = 2131297641;
    public static final int tv_note = 2131297644;
    public static final int tv_offline_title = 2131297648;
    public static final int tv_product_discount = 2131297663;
    public static final int tv_product_name = 2131297664;
    public static final int tv_product_price = 2131297665;
    public static final int tv_qq = 2131297673;
    public static final int tv_quit_chatroom = 2131297676;
    public static final int tv_qzone = 2131297677;
    public static final int tv_record_audio = 2131297684;
    public static final int tv_redbag_img_provider = 2131297687;
    public static final int tv_report_reason_ad = 2131297696;
    public static final int tv_report_reason_car = 2131297697;
    public static final int tv_report_reason_other = 2131297698;
    public static final int tv_report_reason_talk = 2131297699;
    public static final int tv_result_message = 2131297700;
    public static final int tv_result_name = 2131297701;
    public static final int tv_result_tips = 2131297702;
    public static final int tv_select_group = 2131297721;
    public static final int tv_selected_count = 2131297722;
    public static final int tv_send_emoji = 2131297730;
    public static final int tv_send_text = 2131297732;
    public static final int tv_settings = 2131297733;
    public static final int tv_tab_title = 2131297754;
    /**
     * The three tv_test_geetest* fields are adjacent, 2131297757 to 2131297759; the bare name
     * sorts first, ahead of its _cof and _cord extensions.
     */
    public static final int tv_test_geetest = 2131297757;
    public static final int tv_test_geetest_cof = 2131297758;
    public static final int tv_test_geetest_cord = 2131297759;
    public static final int tv_time = 2131297763;
    public static final int tv_timeline = 2131297765;
    public static final int tv_title = 2131297768;
    public static final int tv_unread_message = 2131297773;
    public static final int tv_user_name = 2131297777;
    public static final int tv_user_tuser_name = 2131297779;
    public static final int tv_wechat = 2131297786;
    public static final int tv_weibo = 2131297788;
    public static final int typeView = 2131297790;
    /**
     * ucrop, ucrop_frame and ucrop_photobox are consecutive, 2131297791 to 2131297793, with the
     * bare prefix first.
     */
    public static final int ucrop = 2131297791;
    public static final int ucrop_frame = 2131297792;
    public static final int ucrop_photobox = 2131297793;
    public static final int uniform = 2131297794;
    public static final int unlabeled = 2131297795;
    public static final int up = 2131297797;
    public static final int useLogo = 2131297798;
    public static final int usernameText = 2131297809;
    /**
     * The v_* run spans 2131297816 (v_audio_record) to 2131297886 (v_top). Inside it, the six
     * v_lable_* fields are consecutive (2131297842 to 2131297847), as are the four v_recycler_*
     * fields (2131297868 to 2131297871).
     */
    public static final int v_audio_record = 2131297816;
    public static final int v_bottom = 2131297819;
    public static final int v_choose_friends_list = 2131297823;
    public static final int v_click = 2131297824;
    public static final int v_empty = 2131297830;
    public static final int v_lable_choose_redbag = 2131297842;
    public static final int v_lable_money_total = 2131297843;
    public static final int v_lable_money_unit = 2131297844;
    public static final int v_lable_redbag_count = 2131297845;
    public static final int v_lable_redbag_unit = 2131297846;
    public static final int v_lable_words = 2131297847;
    public static final int v_more_packets = 2131297853;
    public static final int v_pre_gif_view = 2131297859;
    public static final int v_recycler_folder = 2131297868;
    public static final int v_recycler_packet_icon = 2131297869;
    public static final int v_recycler_packets = 2131297870;
    public static final int v_recycler_redbags = 2131297871;
    public static final int v_scroll_view = 2131297872;
    public static final int v_send_redbag = 2131297875;
    public static final int v_share_panel = 2131297878;
    public static final int v_space = 2131297881;
    public static final int v_top = 2131297886;
    public static final int version_layout = 2131297892;
    public static final int version_textview = 2131297893;
    public static final int vertical = 2131297894;
    public static final int view_line = 2131297898;
    public static final int view_offset_helper = 2131297901;
    public static final int view_overlay = 2131297902;
    public static final int view_seperator = 2131297903;
    public static final int viewpager = 2131297905;
    public static final int viewpager_preview = 2131297906;
    public static final int vigour = 2131297907;
    public static final int visible = 2131297908;
    public static final int voice = 2131297909;
    public static final int vp_album = 2131297910;
    public static final int vp_charge = 2131297911;
    public static final int vp_sticker = 2131297921;
    public static final int webView = 2131297923;
    public static final int webview_icon_back = 2131297925;
    public static final int withText = 2131297926;
    /**
     * wrap (2131297927) and wrap_content (2131297928) are adjacent but distinct, so one cannot
     * stand in for the other in a comparison.
     */
    public static final int wrap = 2131297927;
    public static final int wrap_content = 2131297928;
    /**
     * The four wrapper_* fields close the table with consecutive values, 2131297929 to 2131297932.
     */
    public static final int wrapper_controls = 2131297929;
    public static final int wrapper_reset_rotate = 2131297930;
    public static final int wrapper_rotate_by_angle = 2131297931;
    /**
     * Highest value in the table. A number above 2131297932 or below 2131296257 cannot equal any
     * field here, and inside that range only 610 of the 1676 numbers are taken.
     */
    public static final int wrapper_states = 2131297932;
}
