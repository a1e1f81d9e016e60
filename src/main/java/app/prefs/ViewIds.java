/*
 * Declares named int identifiers as public static final fields of one final class, with no
 * methods, no mutable state and no call order to respect. Other code reads them only by name. Each
 * field is a compile-time constant, so Java copies its value into every class that references it,
 * and a changed number reaches those classes only after they are recompiled. Every value shares
 * the high 16 bits 0x7f09 and differs only in the low 16 bits, which run from 0x0001 up to 0x068c.
 */
package app.prefs;

/**
 * Being final, the class cannot be subclassed, so the set of names is fixed here. Callers refer to
 * the fields statically, for example ViewIds.title, and never need an instance. The 608 fields are
 * declared one per line, and their order is mostly, but not always, ascending by value.
 */
public final class ViewIds {
    /**
     * The smallest value in the table is 0x7f090001, which is 2131296257 in decimal (0x7f090000 is
     * 127 × 16777216 + 9 × 65536 = 2131296256, plus 1). Because the top bit is clear, every value
     * here is a positive int, so signed comparisons and sorting behave as they do for unsigned
     * values.
     */
    public static final int BLOCK = 0x7f090001;
    public static final int BOTH = 0x7f090002;
    public static final int BOTTOM = 0x7f090003;
    /**
     * Java identifiers are case-sensitive, so BOTTOM (0x7f090003), Bottom (0x7f090004) and bottom
     * (0x7f090049, declared further down) are three separate constants with three different
     * values. Referencing the wrong spelling still compiles, so the exact case of each name must
     * be checked when wiring up a caller.
     */
    public static final int Bottom = 0x7f090004;
    public static final int CENTER = 0x7f090005;
    /**
     * Center is 0x7f090007 while CENTER just above is 0x7f090005, and 0x7f090006 is not declared
     * at all. Code that walks the numeric range from one constant to the next would therefore land
     * on values that have no name in this class.
     */
    public static final int Center = 0x7f090007;
    /**
     * NONE here (0x7f09000a) and none further down (0x7f090332) are different constants that
     * differ only in letter case. A comparison against one will never match the other, because the
     * two ints are not equal.
     */
    public static final int NONE = 0x7f09000a;
    /**
     * NORMAL (0x7f09000b) and the lower-case normal declared further down (0x7f090333) are
     * likewise distinct values. Only the exact field a caller names is the value it gets.
     */
    public static final int NORMAL = 0x7f09000b;
    public static final int SELECT = 0x7f09000c;
    public static final int TOP = 0x7f09000f;
    public static final int TRIANGLE = 0x7f090010;
    /**
     * Top (0x7f090011), TOP (0x7f09000f) and the lower-case top further down (0x7f09045f) are
     * three distinct numbers. A switch over these values must list each spelling separately if all
     * three are to be handled.
     */
    public static final int Top = 0x7f090011;
    /**
     * The fields are constant variables, so they can serve as case labels in a switch statement.
     * If two labels in the same switch ever carried the same value, the compiler would reject it,
     * so value clashes between names surface at compile time in such code.
     */
    public static final int action = 0x7f090012;
    /**
     * action0 is exactly one above action (0x7f090013 versus 0x7f090012). Arithmetic such as
     * action + 1 happens to give action0 today, but it ties the caller to this numbering, so
     * naming the field directly keeps the caller correct if the values move.
     */
    public static final int action0 = 0x7f090013;
    public static final int action_bar = 0x7f090014;
    public static final int action_bar_activity_content = 0x7f090015;
    public static final int action_bar_container = 0x7f090016;
    public static final int action_bar_root = 0x7f090017;
    public static final int action_bar_spinner = 0x7f090018;
    public static final int action_bar_subtitle = 0x7f090019;
    public static final int action_bar_title = 0x7f09001a;
    public static final int action_container = 0x7f09001b;
    public static final int action_context_bar = 0x7f09001c;
    public static final int action_divider = 0x7f09001d;
    public static final int action_image = 0x7f09001e;
    public static final int action_menu_divider = 0x7f09001f;
    public static final int action_menu_presenter = 0x7f090020;
    public static final int action_mode_bar = 0x7f090021;
    public static final int action_mode_bar_stub = 0x7f090022;
    public static final int action_mode_close_button = 0x7f090023;
    public static final int action_text = 0x7f090024;
    public static final int actions = 0x7f090025;
    public static final int activityRoot = 0x7f090026;
    public static final int activity_chooser_view_content = 0x7f090027;
    /**
     * Between add (0x7f090028) and album_full_screen_img (0x7f09002d), the four values 0x7f090029
     * through 0x7f09002c are not declared. Gaps like this appear throughout the table, so the
     * declared values do not form a contiguous block.
     */
    public static final int add = 0x7f090028;
    public static final int album_full_screen_img = 0x7f09002d;
    public static final int alertTitle = 0x7f09002e;
    public static final int allsize_textview = 0x7f090032;
    /**
     * always is the first of several short word-like names, such as always, async, auto and
     * blocking, which sit in the same sequence as longer names. Their values follow the same
     * ascending pattern, for example 0x7f090033 here and 0x7f09003a for async.
     */
    public static final int always = 0x7f090033;
    public static final int appsize_textview = 0x7f090036;
    public static final int ascending = 0x7f090037;
    public static final int assigneeListView = 0x7f090038;
    public static final int assigneeView = 0x7f090039;
    public static final int async = 0x7f09003a;
    public static final int auto = 0x7f09003b;
    public static final int beginning = 0x7f090044;
    public static final int big_pic = 0x7f090047;
    public static final int blocking = 0x7f090048;
    public static final int bottom = 0x7f090049;
    public static final int bottomView = 0x7f09004a;
    /**
     * btn_cancel (0x7f090050) and btn_confirm (0x7f090053) are three apart, with 0x7f090051 and
     * 0x7f090052 not declared here. Any code that maps a button's value back to a name must
     * therefore treat unknown values in between as having no entry.
     */
    public static final int btn_cancel = 0x7f090050;
    public static final int btn_confirm = 0x7f090053;
    public static final int btn_invite_social = 0x7f090055;
    public static final int btn_ok = 0x7f090057;
    public static final int buttonPanel = 0x7f09005c;
    public static final int cancelButton = 0x7f09005d;
    public static final int cancel_action = 0x7f09005e;
    public static final int cancel_bg = 0x7f09005f;
    public static final int cancel_imageview = 0x7f090060;
    public static final int captchaImage = 0x7f090061;
    public static final int captchaText = 0x7f090062;
    public static final int captchaView = 0x7f090063;
    public static final int capturedImage = 0x7f090064;
    public static final int center = 0x7f090065;
    public static final int checkbox = 0x7f090071;
    public static final int checkedImage = 0x7f090072;
    public static final int chronometer = 0x7f090073;
    /**
     * circleView1, circleView2 and circleView3 take the consecutive values 0x7f090074, 0x7f090075
     * and 0x7f090076. A loop computing circleView1 + i for i from 0 to 2 would reach all three,
     * but only while this exact ordering holds.
     */
    public static final int circleView1 = 0x7f090074;
    public static final int circleView2 = 0x7f090075;
    public static final int circleView3 = 0x7f090076;
    public static final int circleimageView = 0x7f090077;
    public static final int closeTrigger = 0x7f090084;
    public static final int collapseActionView = 0x7f090085;
    public static final int container = 0x7f090087;
    public static final int content = 0x7f09008a;
    public static final int contentPanel = 0x7f09008b;
    public static final int content_layout = 0x7f09008c;
    public static final int content_textview = 0x7f09008d;
    public static final int coordinator = 0x7f09008e;
    /**
     * cp is 0x7f090090, and the next field, custom, is 0x7f090092, leaving 0x7f090091 unnamed.
     * Two-letter names such as this one are used exactly as spelled, and their value is all this
     * class defines about them.
     */
    public static final int cp = 0x7f090090;
    public static final int custom = 0x7f090092;
    public static final int customPanel = 0x7f090093;
    public static final int decor_content_parent = 0x7f090094;
    public static final int default_activity_button = 0x7f090095;
    public static final int desText = 0x7f090096;
    public static final int descending = 0x7f090097;
    public static final int design_bottom_sheet = 0x7f090098;
    public static final int design_menu_item_action_area = 0x7f090099;
    public static final int design_menu_item_action_area_stub = 0x7f09009a;
    public static final int design_menu_item_text = 0x7f09009b;
    public static final int design_navigation_view = 0x7f09009c;
    public static final int disableHome = 0x7f0900a2;
    public static final int discover = 0x7f0900a3;
    public static final int divider = 0x7f0900a7;
    public static final int download_info_progress = 0x7f0900a8;
    public static final int edit_query = 0x7f0900ad;
    public static final int end = 0x7f0900af;
    public static final int end_padder = 0x7f0900b1;
    public static final int errorMsg = 0x7f0900b4;
    public static final int error_view_refresh_btn = 0x7f0900b5;
    /**
     * Declaration order does not always follow numeric order. et_report_user (0x7f0900c9) is
     * declared before et_input (0x7f0900bd), even though its value is larger by 12. A binary
     * search over the fields in declared order could therefore miss entries, so any sorted lookup
     * must sort by value first.
     */
    public static final int et_custom_reasons = 0x7f0900b9;
    public static final int et_report_user = 0x7f0900c9;
    public static final int et_input = 0x7f0900bd;
    public static final int expand_activities_button = 0x7f0900d1;
    public static final int expanded_menu = 0x7f0900d2;
    /**
     * fabButton through fill run consecutively, from 0x7f0900d3 to 0x7f0900d4. filled (0x7f0900d7)
     * then skips two values, which again shows that adjacency in the source does not imply
     * adjacent numbers.
     */
    public static final int fabButton = 0x7f0900d3;
    public static final int fill = 0x7f0900d4;
    public static final int filled = 0x7f0900d7;
    public static final int finishButton = 0x7f0900d8;
    public static final int fixed = 0x7f0900de;
    public static final int fl_actionbar = 0x7f0900e6;
    public static final int fl_audio_start = 0x7f0900ea;
    public static final int fl_avatar = 0x7f0900eb;
    public static final int fl_base = 0x7f0900ec;
    public static final int fl_de_friend = 0x7f0900fe;
    public static final int fl_error_tips = 0x7f090101;
    /**
     * fl_krypton_gold (0x7f090117) sits inside the fl_ group, whose values climb from 0x7f0900e6
     * to 0x7f090138 with many unnamed values between them. That group spans 83 possible values but
     * declares only 23 names.
     */
    public static final int fl_krypton_gold = 0x7f090117;
    public static final int fl_live_degree = 0x7f09011a;
    public static final int fl_record_audio = 0x7f090126;
    public static final int fl_share_score = 0x7f09012d;
    public static final int fl_song_card_lead = 0x7f09012e;
    public static final int fl_song_card_sing = 0x7f09012f;
    public static final int fl_top_bar = 0x7f090137;
    public static final int fl_topbar = 0x7f090138;
    public static final int forever = 0x7f09013e;
    public static final int fresh = 0x7f090142;
    /**
     * geetest_view (0x7f090143) and, further on, iv_geetest_logo and the tv_test_geetest fields
     * are separate constants with unrelated values. Sharing part of a name gives no numeric
     * relationship between them.
     */
    public static final int geetest_view = 0x7f090143;
    public static final int ghost_view = 0x7f090145;
    public static final int giftAnimatorLayout = 0x7f090146;
    public static final int gift_number_progress = 0x7f090147;
    public static final int glide_custom_view_target_tag = 0x7f090149;
    public static final int gone = 0x7f09014a;
    public static final int group_divider = 0x7f09014b;
    /**
     * The gt3_ fields from here down to gt3_wait_view1 are 15 consecutive values, from 0x7f09014d
     * to 0x7f09015b (0x15b − 0x14d + 1 = 15), with no gaps. Within this block, the field order
     * matches the value order.
     */
    public static final int gt3_ot_iv = 0x7f09014d;
    public static final int gt3_ot_llll = 0x7f09014e;
    public static final int gt3_ot_tv1 = 0x7f09014f;
    public static final int gt3_ot_tvvv = 0x7f090150;
    public static final int gt3_ot_view3 = 0x7f090151;
    public static final int gt3_success_iv = 0x7f090152;
    public static final int gt3_success_lll = 0x7f090153;
    public static final int gt3_success_tv1 = 0x7f090154;
    public static final int gt3_success_tvvv = 0x7f090155;
    public static final int gt3_success_view2 = 0x7f090156;
    public static final int gt3_wait_iv = 0x7f090157;
    public static final int gt3_wait_ll = 0x7f090158;
    public static final int gt3_wait_tv2 = 0x7f090159;
    public static final int gt3_wait_tvvv = 0x7f09015a;
    public static final int gt3_wait_view1 = 0x7f09015b;
    /**
     * hms_message_text, hms_progress_bar and hms_progress_text occupy 0x7f090163 to 0x7f090165 in
     * sequence. home follows immediately at 0x7f090166, so the block has no boundary value
     * reserved after it.
     */
    public static final int hms_message_text = 0x7f090163;
    public static final int hms_progress_bar = 0x7f090164;
    public static final int hms_progress_text = 0x7f090165;
    public static final int home = 0x7f090166;
    public static final int homeAsUp = 0x7f090167;
    public static final int horizontal = 0x7f090169;
    public static final int hybird_container = 0x7f09016a;
    public static final int icon = 0x7f09016e;
    public static final int iconImage = 0x7f09016f;
    public static final int icon_group = 0x7f090170;
    public static final int ifRoom = 0x7f090174;
    public static final int im = 0x7f090175;
    public static final int image = 0x7f090178;
    /**
     * The image_view_ fields run consecutively from 0x7f090179 to 0x7f09017d. The three
     * image_view_state_ fields among them are distinct from the plain state_aspect_ratio,
     * state_rotate and state_scale fields declared later at 0x7f090405 to 0x7f090407.
     */
    public static final int image_view_crop = 0x7f090179;
    public static final int image_view_logo = 0x7f09017a;
    public static final int image_view_state_aspect_ratio = 0x7f09017b;
    public static final int image_view_state_rotate = 0x7f09017c;
    public static final int image_view_state_scale = 0x7f09017d;
    public static final int info = 0x7f09017e;
    public static final int input_container = 0x7f09017f;
    public static final int invisible = 0x7f090180;
    public static final int italic = 0x7f090182;
    public static final int item_touch_helper_previous_elevation = 0x7f090183;
    public static final int iv_arrow_right = 0x7f09018b;
    public static final int iv_aside_avatar = 0x7f09018c;
    public static final int iv_aside_content = 0x7f09018d;
    public static final int iv_avatar = 0x7f090192;
    public static final int iv_back = 0x7f090195;
    public static final int iv_bixin = 0x7f090198;
    /**
     * iv_close is 0x7f0901aa, nineteen above iv_bixin (0x7f090198) on the line before. This shows
     * how sparse the iv_ group is, since only names this class declares have values a caller can
     * refer to.
     */
    public static final int iv_close = 0x7f0901aa;
    public static final int iv_content = 0x7f0901b5;
    public static final int iv_delete = 0x7f0901b6;
    public static final int iv_empty = 0x7f0901c7;
    public static final int iv_error_tips = 0x7f0901cb;
    public static final int iv_geetest_logo = 0x7f0901d8;
    public static final int iv_gift_avatar = 0x7f0901db;
    public static final int iv_gift_self_border = 0x7f0901dc;
    public static final int iv_greeting_left_animation = 0x7f0901e0;
    public static final int iv_greeting_left_start = 0x7f0901e1;
    public static final int iv_greeting_right_animation = 0x7f0901e3;
    public static final int iv_greeting_right_start = 0x7f0901e4;
    public static final int iv_help = 0x7f0901e9;
    public static final int iv_invite_search = 0x7f0901f1;
    public static final int iv_krypton_gold_pic = 0x7f0901f5;
    /**
     * The iv_lark_ fields from here through iv_lark_match_user_ready form 15 consecutive values,
     * 0x7f0901f9 to 0x7f090207. iv_lark_song_card_guide (0x7f090208) and iv_lead_avatar
     * (0x7f090209) continue the run, making 17 back-to-back values.
     */
    public static final int iv_lark_animation_left = 0x7f0901f9;
    public static final int iv_lark_animation_right = 0x7f0901fa;
    public static final int iv_lark_chat_avatar = 0x7f0901fb;
    public static final int iv_lark_close = 0x7f0901fc;
    public static final int iv_lark_match_cancel = 0x7f0901fd;
    public static final int iv_lark_match_dialog = 0x7f0901fe;
    public static final int iv_lark_match_item = 0x7f0901ff;
    public static final int iv_lark_match_item_avatar = 0x7f090200;
    public static final int iv_lark_match_mute = 0x7f090201;
    public static final int iv_lark_match_out_room = 0x7f090202;
    public static final int iv_lark_match_rule = 0x7f090203;
    public static final int iv_lark_match_saying = 0x7f090204;
    public static final int iv_lark_match_user_identity = 0x7f090205;
    public static final int iv_lark_match_user_kick = 0x7f090206;
    public static final int iv_lark_match_user_ready = 0x7f090207;
    public static final int iv_lark_song_card_guide = 0x7f090208;
    public static final int iv_lead_avatar = 0x7f090209;
    public static final int iv_live_pic = 0x7f090212;
    public static final int iv_multi_image = 0x7f090225;
    public static final int iv_network_error = 0x7f090227;
    public static final int iv_out = 0x7f09022d;
    public static final int iv_portrait = 0x7f090239;
    public static final int iv_quit = 0x7f090240;
    public static final int iv_rank = 0x7f090241;
    public static final int iv_recognizing = 0x7f090242;
    public static final int iv_record_audio = 0x7f090243;
    public static final int iv_report_user_ad = 0x7f090249;
    public static final int iv_report_user_add_photo = 0x7f09024a;
    public static final int iv_report_user_delete = 0x7f09024b;
    public static final int iv_report_user_drive = 0x7f09024c;
    public static final int iv_report_user_other = 0x7f09024d;
    public static final int iv_report_user_photo = 0x7f09024e;
    public static final int iv_report_user_theme = 0x7f09024f;
    public static final int iv_save_image = 0x7f090253;
    public static final int iv_score = 0x7f090254;
    public static final int iv_select_state = 0x7f09025a;
    public static final int iv_selected = 0x7f09025b;
    public static final int iv_self_avatar = 0x7f09025c;
    public static final int iv_self_score = 0x7f09025d;
    public static final int iv_singing = 0x7f090265;
    public static final int iv_singing_avatar = 0x7f090266;
    public static final int iv_single_image = 0x7f090267;
    public static final int iv_start_audio = 0x7f090269;
    public static final int iv_start_hot_song = 0x7f09026a;
    public static final int iv_system_avatar = 0x7f09026d;
    public static final int iv_top_image = 0x7f090274;
    public static final int iv_vie = 0x7f09027b;
    public static final int krypton = 0x7f09027f;
    /**
     * labeled (0x7f090280) and the later unlabeled (0x7f090603) are unrelated numbers despite the
     * shared word. A caller that needs both must reference each field by name rather than derive
     * one from the other.
     */
    public static final int labeled = 0x7f090280;
    public static final int largeLabel = 0x7f090281;
    public static final int lark_uid = 0x7f090282;
    public static final int lay_re = 0x7f090286;
    public static final int layout_aspect_ratio = 0x7f090287;
    public static final int layout_rotate_wheel = 0x7f090289;
    public static final int layout_scale_wheel = 0x7f09028a;
    public static final int left = 0x7f09028b;
    public static final int leftImage = 0x7f090290;
    public static final int line = 0x7f090293;
    public static final int line1 = 0x7f090294;
    public static final int line3 = 0x7f090295;
    public static final int linear_buttons = 0x7f090296;
    public static final int linear_icons = 0x7f090297;
    /**
     * Here numeric order again departs from declaration order: listMode is 0x7f090298, list_item
     * is 0x7f09029a, and listView is 0x7f090299. Sorted by value, the order is listMode, listView,
     * list_item.
     */
    public static final int listMode = 0x7f090298;
    public static final int list_item = 0x7f09029a;
    public static final int listView = 0x7f090299;
    public static final int ll_aside = 0x7f0902a8;
    public static final int ll_bottom_bar = 0x7f0902ae;
    public static final int ll_bottom_panel = 0x7f0902b0;
    public static final int ll_gift_panel = 0x7f0902ca;
    public static final int ll_krypton_gold = 0x7f0902d2;
    public static final int ll_lark_match_count_down = 0x7f0902d5;
    public static final int ll_lark_match_guide = 0x7f0902d6;
    public static final int ll_lark_song_card_guide = 0x7f0902d7;
    public static final int ll_lead_singer = 0x7f0902d8;
    public static final int ll_live_level = 0x7f0902dd;
    public static final int ll_loading = 0x7f0902e0;
    public static final int ll_lyric = 0x7f0902e3;
    public static final int ll_player_singing = 0x7f0902f6;
    public static final int ll_rank_bottom = 0x7f0902f9;
    /**
     * loading (0x7f090308) and loading_progress (0x7f090309) are adjacent values. tv_loading,
     * declared much later at 0x7f090545, is a separate constant, so each of the three must be
     * handled on its own.
     */
    public static final int loading = 0x7f090308;
    public static final int loading_progress = 0x7f090309;
    public static final int masked = 0x7f09030d;
    public static final int media_actions = 0x7f09030e;
    public static final int menu_complete = 0x7f090313;
    public static final int menu_crop = 0x7f090314;
    public static final int menu_feedback = 0x7f090316;
    public static final int menu_finance_detail = 0x7f090317;
    public static final int menu_loader = 0x7f090318;
    public static final int message = 0x7f09031e;
    public static final int middle = 0x7f09031f;
    public static final int middleText = 0x7f090320;
    public static final int mini = 0x7f090321;
    public static final int mtrl_child_content_container = 0x7f090328;
    public static final int mtrl_internal_children_alpha_tag = 0x7f090329;
    public static final int multiply = 0x7f09032a;
    public static final int nameText = 0x7f09032c;
    public static final int name_layout = 0x7f09032d;
    public static final int name_textview = 0x7f09032e;
    public static final int navigation_header_container = 0x7f09032f;
    public static final int never = 0x7f090331;
    /**
     * none and normal here are the lower-case counterparts of NONE and NORMAL declared near the
     * top. Since 0x7f090332 is not 0x7f09000a and 0x7f090333 is not 0x7f09000b, code written
     * against one spelling ignores the other.
     */
    public static final int none = 0x7f090332;
    public static final int normal = 0x7f090333;
    public static final int notification_background = 0x7f090334;
    public static final int notification_main_column = 0x7f090335;
    public static final int notification_main_column_container = 0x7f090336;
    public static final int np__numberpicker_input = 0x7f090337;
    public static final int okButton = 0x7f09033a;
    public static final int outline = 0x7f09033c;
    public static final int packed = 0x7f09033d;
    public static final int parallax = 0x7f09033e;
    public static final int parent = 0x7f09033f;
    public static final int parentPanel = 0x7f090340;
    public static final int parent_matrix = 0x7f090341;
    public static final int passwordText = 0x7f090342;
    public static final int percent = 0x7f090343;
    public static final int pickerLayout = 0x7f090344;
    public static final int pin = 0x7f090345;
    public static final int pinImage = 0x7f090346;
    public static final int priorityPickView = 0x7f090347;
    public static final int priorityView = 0x7f090348;
    public static final int progressBar = 0x7f090349;
    public static final int progress_circular = 0x7f09034a;
    public static final int progress_horizontal = 0x7f09034b;
    public static final int progress_loading = 0x7f09034c;
    public static final int progress_name = 0x7f09034d;
    public static final int pushContainer = 0x7f09034e;
    public static final int quickSignIn = 0x7f09034f;
    public static final int radio = 0x7f090350;
    public static final int rcl_del_friend = 0x7f090353;
    public static final int rcl_greeting_diss = 0x7f090354;
    public static final int rcv_quick_chat = 0x7f090361;
    public static final int rcv_score_ranking = 0x7f090364;
    public static final int rcy_lark_match = 0x7f090369;
    public static final int recycler_chat = 0x7f09036b;
    public static final int recycler_invite_list = 0x7f09036e;
    public static final int recycler_player = 0x7f090374;
    public static final int recycler_product = 0x7f090375;
    public static final int recycler_search_list = 0x7f090377;
    public static final int red_point = 0x7f09037d;
    public static final int rich_text_view = 0x7f090386;
    public static final int right = 0x7f090387;
    public static final int rightImage = 0x7f09038c;
    public static final int right_btn = 0x7f09038f;
    public static final int right_icon = 0x7f090390;
    public static final int right_side = 0x7f090391;
    public static final int rl_live_container = 0x7f09039a;
    /**
     * rotate_scroll_wheel (0x7f0903b2) and the later scale_scroll_wheel (0x7f0903c1) are fifteen
     * apart. The layout_rotate_wheel and layout_scale_wheel fields earlier (0x7f090289 and
     * 0x7f09028a) are different constants again.
     */
    public static final int rotate_scroll_wheel = 0x7f0903b2;
    public static final int rpv_progress = 0x7f0903b3;
    public static final int save_image_matrix = 0x7f0903b8;
    public static final int save_non_transition_alpha = 0x7f0903b9;
    public static final int save_scale_type = 0x7f0903ba;
    public static final int scale_scroll_wheel = 0x7f0903c1;
    public static final int screen = 0x7f0903c2;
    public static final int scrollIndicatorDown = 0x7f0903c4;
    public static final int scrollIndicatorUp = 0x7f0903c5;
    public static final int scrollView = 0x7f0903c6;
    public static final int scroll_layout = 0x7f0903c7;
    public static final int scrollable = 0x7f0903c8;
    public static final int search_badge = 0x7f0903c9;
    public static final int search_bar = 0x7f0903ca;
    public static final int search_buddy = 0x7f0903cb;
    public static final int search_button = 0x7f0903cc;
    public static final int search_close_btn = 0x7f0903cd;
    public static final int search_edit_frame = 0x7f0903ce;
    public static final int search_go_btn = 0x7f0903cf;
    public static final int search_mag_icon = 0x7f0903d0;
    public static final int search_plate = 0x7f0903d2;
    public static final int search_src_text = 0x7f0903d3;
    public static final int search_voice_btn = 0x7f0903d4;
    public static final int select_dialog_listview = 0x7f0903d6;
    public static final int selected = 0x7f0903d7;
    public static final int selectedTextAlignCenter = 0x7f0903d8;
    public static final int selectedTextAlignLeft = 0x7f0903d9;
    public static final int selectedTextAlignRight = 0x7f0903da;
    /**
     * The sensors_analytics_tag_ fields run as eight consecutive values, from 0x7f0903dd to
     * 0x7f0903e4 (0x3e4 − 0x3dd + 1 = 8). Their field order matches their numeric order.
     */
    public static final int sensors_analytics_tag_view_activity = 0x7f0903dd;
    public static final int sensors_analytics_tag_view_fragment_name = 0x7f0903de;
    public static final int sensors_analytics_tag_view_fragment_name2 = 0x7f0903df;
    public static final int sensors_analytics_tag_view_id = 0x7f0903e0;
    public static final int sensors_analytics_tag_view_ignored = 0x7f0903e1;
    public static final int sensors_analytics_tag_view_onclick_timestamp = 0x7f0903e2;
    public static final int sensors_analytics_tag_view_properties = 0x7f0903e3;
    public static final int sensors_analytics_tag_view_value = 0x7f0903e4;
    public static final int shortcut = 0x7f0903ea;
    public static final int showCustom = 0x7f0903eb;
    public static final int showHome = 0x7f0903ec;
    public static final int showTitle = 0x7f0903ed;
    public static final int size_layout = 0x7f0903ee;
    public static final int smallLabel = 0x7f0903f0;
    public static final int small_btn = 0x7f0903f1;
    public static final int smallicon = 0x7f0903f2;
    public static final int snackbar_action = 0x7f0903f4;
    public static final int snackbar_text = 0x7f0903f5;
    public static final int space_left = 0x7f0903f8;
    public static final int space_right = 0x7f0903fa;
    public static final int spacer = 0x7f0903fb;
    public static final int split_action_bar = 0x7f0903fc;
    public static final int spread = 0x7f0903fd;
    public static final int spread_inside = 0x7f0903fe;
    public static final int src_atop = 0x7f0903ff;
    public static final int src_in = 0x7f090400;
    public static final int src_over = 0x7f090401;
    public static final int start = 0x7f090403;
    public static final int state_aspect_ratio = 0x7f090405;
    public static final int state_rotate = 0x7f090406;
    public static final int state_scale = 0x7f090407;
    public static final int status_bar_latest_event_content = 0x7f09040a;
    public static final int stretch = 0x7f09040b;
    public static final int submenuarrow = 0x7f090417;
    public static final int submit_area = 0x7f090418;
    public static final int surface_view = 0x7f090419;
    public static final int switch_block = 0x7f090423;
    public static final int tabMode = 0x7f090427;
    public static final int tabs_charge = 0x7f090431;
    public static final int tagCloudView = 0x7f090434;
    /**
     * tag_transition_group, tag_unhandled_key_event_manager and tag_unhandled_key_listeners take
     * 0x7f090435 to 0x7f090437 in order. They share the same 0x7f09 high bits as every other
     * field, so nothing in the value alone separates them from the rest of the table.
     */
    public static final int tag_transition_group = 0x7f090435;
    public static final int tag_unhandled_key_event_manager = 0x7f090436;
    public static final int tag_unhandled_key_listeners = 0x7f090437;
    public static final int text = 0x7f09043b;
    public static final int text2 = 0x7f09043c;
    public static final int textAlignCenter = 0x7f09043d;
    public static final int textAlignLeft = 0x7f09043e;
    public static final int textAlignRight = 0x7f09043f;
    public static final int textSpacerNoButtons = 0x7f090440;
    public static final int textSpacerNoTitle = 0x7f090441;
    public static final int text_input_password_toggle = 0x7f090443;
    public static final int text_view_rotate = 0x7f090444;
    public static final int text_view_scale = 0x7f090445;
    public static final int textinput_counter = 0x7f090446;
    public static final int textinput_error = 0x7f090447;
    public static final int textinput_helper_text = 0x7f090448;
    public static final int texture_view = 0x7f090449;
    public static final int third_app_dl_progress_text = 0x7f09044a;
    public static final int third_app_dl_progressbar = 0x7f09044b;
    public static final int third_app_warn_text = 0x7f09044c;
    public static final int time = 0x7f09044e;
    public static final int title = 0x7f090450;
    public static final int titleDividerNoCustom = 0x7f090451;
    public static final int titleText = 0x7f090452;
    public static final int title_back = 0x7f090453;
    public static final int title_bar_shadow_view = 0x7f090454;
    public static final int title_button = 0x7f090455;
    public static final int title_template = 0x7f090456;
    public static final int title_text = 0x7f090457;
    public static final int tl_invite = 0x7f090459;
    public static final int toolbar = 0x7f09045c;
    public static final int toolbar_title = 0x7f09045e;
    public static final int top = 0x7f09045f;
    public static final int topPanel = 0x7f090460;
    public static final int topView = 0x7f090461;
    public static final int touch_outside = 0x7f090463;
    /**
     * The five transition_ fields are consecutive, from 0x7f090464 to 0x7f090468. tv_album_name
     * then jumps to 0x7f09046e, leaving five unnamed values between them.
     */
    public static final int transition_current_scene = 0x7f090464;
    public static final int transition_layout_save = 0x7f090465;
    public static final int transition_position = 0x7f090466;
    public static final int transition_scene_layoutid_cache = 0x7f090467;
    public static final int transition_transform = 0x7f090468;
    public static final int tv_album_name = 0x7f09046e;
    public static final int tv_alipay = 0x7f090470;
    public static final int tv_audio_start = 0x7f090477;
    public static final int tv_audio_time = 0x7f090478;
    public static final int tv_back = 0x7f09047a;
    public static final int tv_back_room = 0x7f09047b;
    public static final int tv_balance = 0x7f09047d;
    public static final int tv_cancel = 0x7f090496;
    public static final int tv_cancel_del_friend = 0x7f090497;
    public static final int tv_cancel_diss = 0x7f090498;
    public static final int tv_charge_help = 0x7f09049b;
    public static final int tv_combo = 0x7f0904a5;
    public static final int tv_commit = 0x7f0904af;
    public static final int tv_confirm = 0x7f0904b1;
    public static final int tv_contact_service = 0x7f0904b3;
    public static final int tv_content = 0x7f0904b4;
    public static final int tv_copy_moments = 0x7f0904b7;
    public static final int tv_count_time = 0x7f0904b8;
    public static final int tv_custom_cancel = 0x7f0904c0;
    public static final int tv_custom_send = 0x7f0904c1;
    public static final int tv_del_friend_tips = 0x7f0904c2;
    public static final int tv_desc = 0x7f0904c4;
    public static final int tv_describe = 0x7f0904c5;
    public static final int tv_dismiss_pop = 0x7f0904c7;
    public static final int tv_diss_reason = 0x7f0904c8;
    public static final int tv_diss_tips = 0x7f0904c9;
    public static final int tv_enter_lark_room = 0x7f0904d9;
    public static final int tv_expand_collapse = 0x7f0904da;
    public static final int tv_gift_name = 0x7f0904ec;
    public static final int tv_grab_count = 0x7f0904ee;
    public static final int tv_hp = 0x7f090501;
    public static final int tv_images_count = 0x7f090504;
    public static final int tv_index = 0x7f090506;
    public static final int tv_indicator = 0x7f090507;
    public static final int tv_info = 0x7f090508;
    public static final int tv_input = 0x7f090509;
    public static final int tv_invite = 0x7f09050b;
    public static final int tv_invite_intro = 0x7f09050c;
    public static final int tv_krypton_gold_des = 0x7f09050e;
    public static final int tv_krypton_gold_score = 0x7f09050f;
    public static final int tv_lark_cancel = 0x7f090518;
    public static final int tv_lark_chat_message = 0x7f090519;
    public static final int tv_lark_guide = 0x7f09051a;
    /**
     * The tv_lark_match_ fields run consecutively from 0x7f09051b to 0x7f090523. They sit inside a
     * longer tv_lark_ block that spans 0x7f090518 to 0x7f090529 without gaps.
     */
    public static final int tv_lark_match_count_down = 0x7f09051b;
    public static final int tv_lark_match_dialog = 0x7f09051c;
    public static final int tv_lark_match_dialog_cancel = 0x7f09051d;
    public static final int tv_lark_match_dialog_sure = 0x7f09051e;
    public static final int tv_lark_match_guide = 0x7f09051f;
    public static final int tv_lark_match_invite = 0x7f090520;
    public static final int tv_lark_match_start = 0x7f090521;
    public static final int tv_lark_match_title = 0x7f090522;
    public static final int tv_lark_match_user_name = 0x7f090523;
    public static final int tv_lark_song_card_guide = 0x7f090524;
    public static final int tv_lark_sure = 0x7f090525;
    public static final int tv_lark_token = 0x7f090526;
    public static final int tv_lark_token_tname = 0x7f090527;
    public static final int tv_lark_user_name = 0x7f090528;
    public static final int tv_lark_user_sign = 0x7f090529;
    public static final int tv_lead_artist = 0x7f09052a;
    public static final int tv_lead_lyric = 0x7f09052b;
    public static final int tv_lead_name = 0x7f09052c;
    public static final int tv_like = 0x7f09052f;
    public static final int tv_link = 0x7f090536;
    public static final int tv_live_desc = 0x7f09053b;
    public static final int tv_live_score = 0x7f090541;
    public static final int tv_loading = 0x7f090545;
    public static final int tv_lyric_first = 0x7f09054d;
    public static final int tv_lyric_next = 0x7f09054e;
    public static final int tv_message = 0x7f090558;
    public static final int tv_name = 0x7f090563;
    public static final int tv_offline_title = 0x7f090570;
    public static final int tv_open_qq = 0x7f090576;
    public static final int tv_open_wechat = 0x7f090577;
    public static final int tv_product_discount = 0x7f09057f;
    public static final int tv_product_name = 0x7f090580;
    public static final int tv_product_price = 0x7f090581;
    public static final int tv_qq = 0x7f090589;
    public static final int tv_quick = 0x7f09058b;
    public static final int tv_qzone = 0x7f09058d;
    public static final int tv_rank = 0x7f09058f;
    public static final int tv_record_audio = 0x7f090594;
    public static final int tv_refresh = 0x7f090598;
    public static final int tv_report_action = 0x7f09059e;
    /**
     * The four tv_report_reason_ fields are consecutive (0x7f0905a0 to 0x7f0905a3), while
     * tv_report_action before them is two lower at 0x7f09059e. Code choosing among the reasons by
     * offset from tv_report_action would be off by one value at the start.
     */
    public static final int tv_report_reason_ad = 0x7f0905a0;
    public static final int tv_report_reason_car = 0x7f0905a1;
    public static final int tv_report_reason_other = 0x7f0905a2;
    public static final int tv_report_reason_talk = 0x7f0905a3;
    public static final int tv_round = 0x7f0905a8;
    public static final int tv_search_header = 0x7f0905b0;
    public static final int tv_selected_count = 0x7f0905ba;
    public static final int tv_self_gift_count = 0x7f0905bb;
    public static final int tv_self_grab_count = 0x7f0905bc;
    public static final int tv_self_name = 0x7f0905be;
    public static final int tv_self_rank = 0x7f0905bf;
    public static final int tv_self_success_count = 0x7f0905c0;
    public static final int tv_share_count = 0x7f0905c6;
    public static final int tv_share_score = 0x7f0905c7;
    public static final int tv_sign_in_time = 0x7f0905ca;
    public static final int tv_singing_mute = 0x7f0905cb;
    public static final int tv_success_count = 0x7f0905d5;
    public static final int tv_system_message = 0x7f0905d9;
    public static final int tv_tab_title = 0x7f0905da;
    public static final int tv_test_geetest = 0x7f0905dd;
    public static final int tv_test_geetest_cof = 0x7f0905de;
    public static final int tv_test_geetest_cord = 0x7f0905df;
    public static final int tv_timeline = 0x7f0905e5;
    public static final int tv_title = 0x7f0905e8;
    public static final int tv_user_name = 0x7f0905f1;
    public static final int tv_user_remark = 0x7f0905f2;
    public static final int tv_user_tuser_name = 0x7f0905f3;
    public static final int tv_wechat = 0x7f0905fa;
    public static final int tv_weibo = 0x7f0905fc;
    public static final int typeView = 0x7f0905fe;
    /**
     * ucrop, ucrop_frame and ucrop_photobox take 0x7f0905ff, 0x7f090600 and 0x7f090601. This run
     * crosses the 0x7f0905ff to 0x7f090600 boundary, so a test on the third hex digit alone would
     * split the three apart.
     */
    public static final int ucrop = 0x7f0905ff;
    public static final int ucrop_frame = 0x7f090600;
    public static final int ucrop_photobox = 0x7f090601;
    public static final int uniform = 0x7f090602;
    public static final int unlabeled = 0x7f090603;
    public static final int up = 0x7f090605;
    public static final int useLogo = 0x7f090606;
    public static final int user_fav_action = 0x7f090609;
    public static final int user_name = 0x7f09060f;
    public static final int user_slogan = 0x7f090610;
    public static final int usernameText = 0x7f090611;
    public static final int v_background = 0x7f090619;
    public static final int v_bottom_container = 0x7f09061c;
    public static final int v_click = 0x7f090620;
    public static final int v_krypton_gold_mask = 0x7f090631;
    public static final int v_live_mask = 0x7f090639;
    public static final int v_progress = 0x7f090644;
    public static final int v_recycler_folder = 0x7f09064c;
    public static final int v_send_message = 0x7f090652;
    public static final int v_share_panel = 0x7f090656;
    public static final int v_singing_wave = 0x7f090657;
    public static final int v_space = 0x7f090659;
    public static final int v_stop_sing = 0x7f09065a;
    public static final int v_vie = 0x7f090660;
    public static final int version_layout = 0x7f090664;
    public static final int version_textview = 0x7f090665;
    public static final int vertical = 0x7f090666;
    public static final int view_mongolia = 0x7f09066b;
    public static final int view_offset_helper = 0x7f09066d;
    public static final int view_overlay = 0x7f09066e;
    public static final int viewpager = 0x7f090671;
    public static final int viewpager_preview = 0x7f090672;
    public static final int vigour = 0x7f090673;
    public static final int visible = 0x7f090674;
    public static final int voice = 0x7f090675;
    public static final int vp_album = 0x7f090676;
    public static final int vp_charge = 0x7f090677;
    public static final int vp_invite = 0x7f09067b;
    public static final int webView = 0x7f090683;
    public static final int webView_lark_help = 0x7f090684;
    public static final int webview_icon_back = 0x7f090685;
    public static final int withText = 0x7f090686;
    /**
     * wrap (0x7f090687) and wrap_content (0x7f090688) are adjacent values but separate names. A
     * check for one never matches the other.
     */
    public static final int wrap = 0x7f090687;
    public static final int wrap_content = 0x7f090688;
    public static final int wrapper_controls = 0x7f090689;
    public static final int wrapper_reset_rotate = 0x7f09068a;
    public static final int wrapper_rotate_by_angle = 0x7f09068b;
    /**
     * wrapper_states is the last field and the largest value, 0x7f09068c, which is 2131296256 +
     * 1676 = 2131297932. A table indexed by value minus 0x7f090001 would need 1676 slots, of which
     * only 608 are named here.
     */
    public static final int wrapper_states = 0x7f09068c;
}
