/*
 * Holds 576 named int constants, each public static final, whose values climb by exactly one in
 * declaration order from 0x7f100000 to 0x7f10023f, so every name maps to its own number and no two
 * fields share a value. There are no methods and no mutable state; other code only reads these
 * fields. Every initializer is a constant expression, so Java copies the number into each class
 * that reads it when that class is compiled, and a changed value reaches a reader only after the
 * reader is compiled again.
 */
package me.obvenia.obvenia;

/**
 * Declared final, so no subclass can add or shadow entries. No constructor is written, so Java
 * supplies a default one, but every member is static and none needs an instance to be read.
 * Because the fields are compile-time constants, they may also serve as case labels in a switch
 * statement.
 */
public final class R$string {
  /**
   * Sets the base of the sequence. 0x7f100000 is 2131755008 in decimal, and each later field adds
   * one, so the last value, 0x7f10023f, is 2131755583. Both ends stay below Integer.MAX_VALUE
   * (2147483647), so every value is a positive int and signed comparisons order them as declared.
   */
  public static final int abc_action_bar_home_description = 0x7f100000;

  public static final int abc_action_bar_up_description = 0x7f100001;

  public static final int abc_action_menu_overflow_description = 0x7f100002;

  public static final int abc_action_mode_done = 0x7f100003;

  public static final int abc_activity_chooser_view_see_all = 0x7f100004;

  public static final int abc_activitychooserview_choose_application = 0x7f100005;

  public static final int abc_capital_off = 0x7f100006;

  public static final int abc_capital_on = 0x7f100007;

  public static final int abc_font_family_body_1_material = 0x7f100008;

  public static final int abc_font_family_body_2_material = 0x7f100009;

  public static final int abc_font_family_button_material = 0x7f10000a;

  public static final int abc_font_family_caption_material = 0x7f10000b;

  public static final int abc_font_family_display_1_material = 0x7f10000c;

  public static final int abc_font_family_display_2_material = 0x7f10000d;

  public static final int abc_font_family_display_3_material = 0x7f10000e;

  public static final int abc_font_family_display_4_material = 0x7f10000f;

  public static final int abc_font_family_headline_material = 0x7f100010;

  public static final int abc_font_family_menu_material = 0x7f100011;

  public static final int abc_font_family_subhead_material = 0x7f100012;

  public static final int abc_font_family_title_material = 0x7f100013;

  public static final int abc_menu_alt_shortcut_label = 0x7f100014;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f100015;

  public static final int abc_menu_delete_shortcut_label = 0x7f100016;

  public static final int abc_menu_enter_shortcut_label = 0x7f100017;

  public static final int abc_menu_function_shortcut_label = 0x7f100018;

  public static final int abc_menu_meta_shortcut_label = 0x7f100019;

  public static final int abc_menu_shift_shortcut_label = 0x7f10001a;

  public static final int abc_menu_space_shortcut_label = 0x7f10001b;

  public static final int abc_menu_sym_shortcut_label = 0x7f10001c;

  public static final int abc_prepend_shortcut_label = 0x7f10001d;

  public static final int abc_search_hint = 0x7f10001e;

  public static final int abc_searchview_description_clear = 0x7f10001f;

  public static final int abc_searchview_description_query = 0x7f100020;

  public static final int abc_searchview_description_search = 0x7f100021;

  public static final int abc_searchview_description_submit = 0x7f100022;

  public static final int abc_searchview_description_voice = 0x7f100023;

  public static final int abc_shareactionprovider_share_with = 0x7f100024;

  public static final int abc_shareactionprovider_share_with_application = 0x7f100025;

  /**
   * Closes the 39 abc_ constants, which fill offsets 0x00 through 0x26 above the base. The offset
   * of any field is its value minus 0x7f100000; here that is 0x26, or 38, the zero-based position
   * of this field.
   */
  public static final int abc_toolbar_collapse_description = 0x7f100026;

  /**
   * The digits in this name and in choose_at_least_2_people play no part in the value. Position
   * alone decides the number, giving 0x27 here and 0x82 there.
   */
  public static final int add_at_least_1_person = 0x7f100027;

  /**
   * Declaration order here is not alphabetical. The 14 garrotor_ constants, at offsets 0x28 to
   * 0x35, sit between add_at_least_1_person and app_bind_success_tips. Values follow position, not
   * spelling, so a number cannot be worked out by sorting names; only the field itself gives it.
   */
  public static final int garrotor_busy_call = 0x7f100028;

  public static final int garrotor_busy_lark = 0x7f100029;

  public static final int garrotor_busy_live = 0x7f10002a;

  public static final int garrotor_edit_label_button = 0x7f10002b;

  public static final int garrotor_edit_label_desc = 0x7f10002c;

  public static final int garrotor_label_desc = 0x7f10002d;

  public static final int garrotor_light_message_remote = 0x7f10002e;

  public static final int garrotor_light_message_self = 0x7f10002f;

  public static final int garrotor_light_title_remote = 0x7f100030;

  public static final int garrotor_light_title_self = 0x7f100031;

  public static final int garrotor_network_lost_me = 0x7f100032;

  public static final int garrotor_network_lost_remote = 0x7f100033;

  public static final int garrotor_network_poor = 0x7f100034;

  public static final int garrotor_stop_because_network_lost = 0x7f100035;

  /**
   * The app_ block returns to alphabetical order and spans 13 constants, offsets 0x36 to 0x42. Its
   * first value, 0x7f100036, follows directly after the last garrotor_ value, 0x7f100035, so the
   * sequence has no gap where the ordering breaks.
   */
  public static final int app_bind_success_tips = 0x7f100036;

  public static final int app_id = 0x7f100037;

  public static final int app_id_login = 0x7f100038;

  public static final int app_id_login_tips = 0x7f100039;

  public static final int app_id_number = 0x7f10003a;

  public static final int app_id_number_copy = 0x7f10003b;

  public static final int app_id_number_delete_tips = 0x7f10003c;

  public static final int app_id_register_tips = 0x7f10003d;

  public static final int app_name = 0x7f10003e;

  public static final int app_name_app = 0x7f10003f;

  public static final int app_notification_groupId = 0x7f100040;

  public static final int app_user_agreement = 0x7f100041;

  public static final int app_user_agreement_tips = 0x7f100042;

  /**
   * Comes after every app_ name, which matches the underscore (0x5F) sorting before the letter b
   * (0x62) in ASCII. The same comparison puts red_envelope_ ahead of redbag_, moment_ ahead of
   * moments_, and call_ ahead of calling_.
   */
  public static final int appbar_scrolling_view_behavior = 0x7f100043;

  /**
   * The five audio_ constants take offsets 0x44 through 0x48. Like every block, they are
   * contiguous, so the first and last values of a prefix are enough to count its members: 0x48 -
   * 0x44 + 1 = 5.
   */
  public static final int audio_play_is_calling = 0x7f100044;

  public static final int audio_play_is_live = 0x7f100045;

  public static final int audio_record_failed = 0x7f100046;

  public static final int audio_record_is_calling = 0x7f100047;

  public static final int audio_record_is_live = 0x7f100048;

  /**
   * The two balance_ constants, at 0x49 and 0x4a, are followed directly by the four
   * bind_certification names at 0x4b to 0x4e. No spacing is reserved between prefixes.
   */
  public static final int balance_not_enough_for_redbag = 0x7f100049;

  public static final int balance_not_enough_will_hungup = 0x7f10004a;

  public static final int bind_certification = 0x7f10004b;

  public static final int bind_certification_complete = 0x7f10004c;

  public static final int bind_certification_message = 0x7f10004d;

  public static final int bind_certification_negative = 0x7f10004e;

  /**
   * Five names end in _behavior, but they do not form a block. Each falls where its spelling
   * sorts, at offsets 0x43 (appbar_), 0x4f (here), 0xa8 and 0xa9 (fab_transformation_), and 0xc2
   * (hide_bottom_view_on_scroll_). A shared suffix therefore says nothing about nearby values.
   */
  public static final int bottom_sheet_behavior = 0x7f10004f;

  /**
   * Opens 36 btg_ constants covering offsets 0x50 through 0x73. As a worked count, btg_tag_num_min
   * at 0x73 has offset 115, so it is the 116th field overall.
   */
  public static final int btg_global_cancel = 0x7f100050;

  public static final int btg_global_confirm = 0x7f100051;

  public static final int btg_global_error = 0x7f100052;

  public static final int btg_global_got_it = 0x7f100053;

  public static final int btg_guide_sub_0 = 0x7f100054;

  public static final int btg_guide_sub_1 = 0x7f100055;

  public static final int btg_guide_sub_2 = 0x7f100056;

  public static final int btg_guide_sub_3 = 0x7f100057;

  public static final int btg_login_captcha = 0x7f100058;

  public static final int btg_login_captcha_needed = 0x7f100059;

  public static final int btg_login_do = 0x7f10005a;

  public static final int btg_login_failed = 0x7f10005b;

  public static final int btg_login_password = 0x7f10005c;

  public static final int btg_login_password_empty = 0x7f10005d;

  public static final int btg_login_progress = 0x7f10005e;

  public static final int btg_login_succeed = 0x7f10005f;

  public static final int btg_login_username = 0x7f100060;

  public static final int btg_login_username_empty = 0x7f100061;

  public static final int btg_logout_confirm = 0x7f100062;

  public static final int btg_logout_do = 0x7f100063;

  public static final int btg_logout_my_issue = 0x7f100064;

  public static final int btg_logout_title = 0x7f100065;

  public static final int btg_quick_signin_del = 0x7f100066;

  public static final int btg_quick_signin_desc = 0x7f100067;

  public static final int btg_quick_signin_title = 0x7f100068;

  public static final int btg_report_discard_alert = 0x7f100069;

  public static final int btg_report_start = 0x7f10006a;

  public static final int btg_report_tag_bug = 0x7f10006b;

  public static final int btg_report_tag_hint = 0x7f10006c;

  public static final int btg_report_tag_improve = 0x7f10006d;

  public static final int btg_restart_log_title = 0x7f10006e;

  public static final int btg_tag_menu_delete = 0x7f10006f;

  public static final int btg_tag_menu_edit = 0x7f100070;

  public static final int btg_tag_menu_info = 0x7f100071;

  public static final int btg_tag_num_max = 0x7f100072;

  public static final int btg_tag_num_min = 0x7f100073;

  /**
   * btn_code_verification follows the btg_ block because g sorts before n. It takes the next free
   * offset, 0x74, right after btg_tag_num_min at 0x73.
   */
  public static final int btn_code_verification = 0x7f100074;

  /**
   * The four call_ constants take 0x75 to 0x78, and the three calling_ constants that follow take
   * 0x79 to 0x7b. Together they form seven consecutive values.
   */
  public static final int call_busy_call = 0x7f100075;

  public static final int call_busy_lark = 0x7f100076;

  public static final int call_busy_live = 0x7f100077;

  public static final int call_live_online = 0x7f100078;

  public static final int calling_incoming_wifi = 0x7f100079;

  public static final int calling_outgoing_mobile_network = 0x7f10007a;

  public static final int calling_outgoing_wifi = 0x7f10007b;

  /**
   * Single-word names such as cancel, change, confirm, done, edit, next, ok and send have no block
   * of their own. Each takes the next offset wherever its spelling falls, so cancel is 0x7c,
   * confirm is 0x86, done is 0x99 and ok is 0x165.
   */
  public static final int cancel = 0x7f10007c;

  public static final int change = 0x7f10007d;

  /**
   * The two character_counter_ constants sit at 0x7e and 0x7f, the last two values whose offset
   * fits in seven bits. The numbering continues unchanged into 0x80 with chat_net_error.
   */
  public static final int character_counter_content_description = 0x7f10007e;

  public static final int character_counter_pattern = 0x7f10007f;

  public static final int chat_net_error = 0x7f100080;

  public static final int chatroom_alien = 0x7f100081;

  public static final int choose_at_least_2_people = 0x7f100082;

  public static final int common_dialog_moments_diss_tips = 0x7f100083;

  public static final int common_server_down = 0x7f100084;

  public static final int complete_profile_tips = 0x7f100085;

  public static final int confirm = 0x7f100086;

  public static final int contains_weiyu_tips = 0x7f100087;

  public static final int create_group = 0x7f100088;

  public static final int create_group_member_with_counts = 0x7f100089;

  public static final int create_group_success = 0x7f10008a;

  public static final int crop_photo_failed = 0x7f10008b;

  public static final int delete_and_quit = 0x7f10008c;

  public static final int delete_success = 0x7f10008d;

  /**
   * The ten device_help_hint_ constants run from 0x8e to 0x97. Their suffixes are ordinary text
   * within the name and do not affect the value.
   */
  public static final int device_help_hint_chuizi = 0x7f10008e;

  public static final int device_help_hint_huawei = 0x7f10008f;

  public static final int device_help_hint_kupai = 0x7f100090;

  public static final int device_help_hint_leshi = 0x7f100091;

  public static final int device_help_hint_lianxiang = 0x7f100092;

  public static final int device_help_hint_meizu = 0x7f100093;

  public static final int device_help_hint_oppo = 0x7f100094;

  public static final int device_help_hint_sanxing = 0x7f100095;

  public static final int device_help_hint_vivo = 0x7f100096;

  public static final int device_help_hint_xiaomi = 0x7f100097;

  public static final int dialog_clause = 0x7f100098;

  public static final int done = 0x7f100099;

  public static final int durationformatlong = 0x7f10009a;

  public static final int edit = 0x7f10009b;

  /**
   * Eight empty_ constants follow, from 0x9c to 0xa3. Three of them carry an extra action_
   * segment, and that segment places them ahead of the other five because a comes before c, d, l,
   * m and r.
   */
  public static final int empty_action_conversation = 0x7f10009c;

  public static final int empty_action_discovery = 0x7f10009d;

  public static final int empty_action_relationship = 0x7f10009e;

  public static final int empty_conversation = 0x7f10009f;

  public static final int empty_discovery = 0x7f1000a0;

  public static final int empty_lives = 0x7f1000a1;

  public static final int empty_moments = 0x7f1000a2;

  public static final int empty_relationship = 0x7f1000a3;

  public static final int err_http_req = 0x7f1000a4;

  /**
   * The three expandable_ constants occupy 0xa5 to 0xa7. They are followed immediately by the two
   * fab_transformation_ behavior names at 0xa8 and 0xa9.
   */
  public static final int expandable_collapse = 0x7f1000a5;

  public static final int expandable_expand = 0x7f1000a6;

  public static final int expandable_full = 0x7f1000a7;

  public static final int fab_transformation_scrim_behavior = 0x7f1000a8;

  public static final int fab_transformation_sheet_behavior = 0x7f1000a9;

  public static final int feed_food = 0x7f1000aa;

  public static final int format_error_phone_number = 0x7f1000ab;

  public static final int friend = 0x7f1000ac;

  public static final int gender_can_not_change_tip = 0x7f1000ad;

  public static final int get_voice_verification_code = 0x7f1000ae;

  /**
   * Five group_ constants run from 0xaf to 0xb3. The announcement pair precedes
   * group_member_counts_limited because an comes before me.
   */
  public static final int group_announcement = 0x7f1000af;

  public static final int group_announcement_none = 0x7f1000b0;

  public static final int group_member_counts_limited = 0x7f1000b1;

  public static final int group_members_list = 0x7f1000b2;

  public static final int group_name = 0x7f1000b3;

  /**
   * Opens 13 gt3_ constants, offsets 0xb4 through 0xc0. Including the digit in the prefix still
   * places them after group_ because t sorts after r.
   */
  public static final int gt3_geetest_analyzing = 0x7f1000b4;

  public static final int gt3_geetest_checking = 0x7f1000b5;

  public static final int gt3_geetest_click = 0x7f1000b6;

  public static final int gt3_geetest_closed = 0x7f1000b7;

  public static final int gt3_geetest_http_error = 0x7f1000b8;

  public static final int gt3_geetest_http_timeout = 0x7f1000b9;

  public static final int gt3_geetest_pass = 0x7f1000ba;

  public static final int gt3_geetest_please_verify = 0x7f1000bb;

  public static final int gt3_geetest_success = 0x7f1000bc;

  public static final int gt3_geetest_support = 0x7f1000bd;

  public static final int gt3_geetest_try_again = 0x7f1000be;

  public static final int gt3_request_data_error = 0x7f1000bf;

  public static final int gt3_request_net_erroe = 0x7f1000c0;

  public static final int hands_free = 0x7f1000c1;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f1000c2;

  /**
   * Starts the 24 hms_ constants, offsets 0xc3 through 0xda. As a worked example, hms_update_title
   * at 0x7f1000da has offset 218, which makes it the 219th field.
   */
  public static final int hms_abort = 0x7f1000c3;

  public static final int hms_abort_message = 0x7f1000c4;

  public static final int hms_bindfaildlg_message = 0x7f1000c5;

  public static final int hms_bindfaildlg_title = 0x7f1000c6;

  public static final int hms_cancel = 0x7f1000c7;

  public static final int hms_check_failure = 0x7f1000c8;

  public static final int hms_check_no_update = 0x7f1000c9;

  public static final int hms_checking = 0x7f1000ca;

  public static final int hms_confirm = 0x7f1000cb;

  public static final int hms_download_failure = 0x7f1000cc;

  public static final int hms_download_no_space = 0x7f1000cd;

  public static final int hms_download_retry = 0x7f1000ce;

  public static final int hms_downloading = 0x7f1000cf;

  public static final int hms_downloading_loading = 0x7f1000d0;

  public static final int hms_downloading_new = 0x7f1000d1;

  public static final int hms_gamebox_name = 0x7f1000d2;

  public static final int hms_install = 0x7f1000d3;

  public static final int hms_install_message = 0x7f1000d4;

  public static final int hms_push_channel = 0x7f1000d5;

  public static final int hms_retry = 0x7f1000d6;

  public static final int hms_update = 0x7f1000d7;

  public static final int hms_update_message = 0x7f1000d8;

  public static final int hms_update_message_new = 0x7f1000d9;

  public static final int hms_update_title = 0x7f1000da;

  public static final int home_page = 0x7f1000db;

  public static final int icon = 0x7f1000dc;

  /**
   * The three im_ constants sit at 0xdd to 0xdf. They precede in_review (0xe0) because m comes
   * before n.
   */
  public static final int im_greet_new_like_notification = 0x7f1000dd;

  public static final int im_greet_new_message_count = 0x7f1000de;

  public static final int im_title_greet_list = 0x7f1000df;

  public static final int in_review = 0x7f1000e0;

  public static final int index_chat = 0x7f1000e1;

  public static final int index_recommend_rank = 0x7f1000e2;

  public static final int input_text_length_over_limit = 0x7f1000e3;

  public static final int involve_group_member_with_counts = 0x7f1000e4;

  public static final int is_calling = 0x7f1000e5;

  public static final int is_speaking = 0x7f1000e6;

  public static final int kick_this_person = 0x7f1000e7;

  public static final int kickout_person_with_username = 0x7f1000e8;

  public static final int label_number_limit_tip = 0x7f1000e9;

  public static final int label_single_selection_tip = 0x7f1000ea;

  /**
   * The nine lark_ constants run contiguously from 0xeb to 0xf3. Names such as lark_mute and
   * lark_unmute sort apart by spelling, at 0xf0 and 0xf3, with two other entries between them.
   */
  public static final int lark_input_tips = 0x7f1000eb;

  public static final int lark_invite_intro_buddy = 0x7f1000ec;

  public static final int lark_invite_intro_recent = 0x7f1000ed;

  public static final int lark_invite_social = 0x7f1000ee;

  public static final int lark_live_grad_red_envelope_message = 0x7f1000ef;

  public static final int lark_mute = 0x7f1000f0;

  public static final int lark_search_hint = 0x7f1000f1;

  public static final int lark_system_message = 0x7f1000f2;

  public static final int lark_unmute = 0x7f1000f3;

  public static final int like = 0x7f1000f4;

  public static final int like_broadcasting_station = 0x7f1000f5;

  /**
   * Opens 50 live_ constants from 0xf6 to 0x127, the second-largest prefix block after the 63
   * title_ entries. Any count derived from a prefix holds only while that block stays contiguous.
   */
  public static final int live_background = 0x7f1000f6;

  public static final int live_background_tips = 0x7f1000f7;

  public static final int live_certification_message = 0x7f1000f8;

  public static final int live_certification_negative = 0x7f1000f9;

  public static final int live_certification_positive = 0x7f1000fa;

  public static final int live_certification_title = 0x7f1000fb;

  public static final int live_cover = 0x7f1000fc;

  public static final int live_cover_background = 0x7f1000fd;

  public static final int live_cover_save_tips = 0x7f1000fe;

  public static final int live_cover_tips = 0x7f1000ff;

  /**
   * Crossing from live_cover_tips at 0xff to this value, 0x100, the low byte wraps while the
   * 16-bit offset keeps counting. Offsets are therefore not limited to a single byte; they reach
   * 0x23f by the end.
   */
  public static final int live_cp = 0x7f100100;

  public static final int live_create_upload_title = 0x7f100101;

  public static final int live_fresh = 0x7f100102;

  public static final int live_game_dice = 0x7f100103;

  public static final int live_game_dice_three = 0x7f100104;

  public static final int live_game_finger_guessing = 0x7f100105;

  public static final int live_game_lantern = 0x7f100106;

  public static final int live_guard = 0x7f100107;

  public static final int live_input_tips = 0x7f100108;

  public static final int live_kick = 0x7f100109;

  public static final int live_kicked = 0x7f10010a;

  public static final int live_kicked_msg = 0x7f10010b;

  public static final int live_label_current = 0x7f10010c;

  public static final int live_label_default = 0x7f10010d;

  public static final int live_label_guide = 0x7f10010e;

  public static final int live_label_label = 0x7f10010f;

  public static final int live_label_list_empty = 0x7f100110;

  public static final int live_label_tips = 0x7f100111;

  public static final int live_label_title = 0x7f100112;

  public static final int live_location_closed = 0x7f100113;

  public static final int live_location_open = 0x7f100114;

  public static final int live_lucky_red_envelope_hint = 0x7f100115;

  public static final int live_message_guide_billboard = 0x7f100116;

  public static final int live_message_guide_gift = 0x7f100117;

  public static final int live_message_guide_like = 0x7f100118;

  public static final int live_message_guide_mengxin = 0x7f100119;

  public static final int live_message_guide_share = 0x7f10011a;

  public static final int live_nearby_empty_hint_1 = 0x7f10011b;

  public static final int live_ordinary_red_envelope_hint = 0x7f10011c;

  public static final int live_scp = 0x7f10011d;

  public static final int live_start = 0x7f10011e;

  public static final int live_start_create = 0x7f10011f;

  public static final int live_svcp = 0x7f100120;

  public static final int live_svicp = 0x7f100121;

  public static final int live_system_message = 0x7f100122;

  public static final int live_timed_red_envelope_hint = 0x7f100123;

  public static final int live_topic_edit_tips = 0x7f100124;

  public static final int live_topic_random = 0x7f100125;

  public static final int live_video_record_cancel = 0x7f100126;

  public static final int live_video_record_tips = 0x7f100127;

  /**
   * Seven login_ constants take 0x128 to 0x12e. login_verfication_code_prompt stays last among
   * them, as its spelling places it.
   */
  public static final int login_agree_agreement = 0x7f100128;

  public static final int login_code_obtain = 0x7f100129;

  public static final int login_hint_nick = 0x7f10012a;

  public static final int login_next = 0x7f10012b;

  public static final int login_user_agreement = 0x7f10012c;

  public static final int login_user_agreement_tips = 0x7f10012d;

  public static final int login_verfication_code_prompt = 0x7f10012e;

  public static final int me_current_avatar = 0x7f10012f;

  public static final int members_with_counts = 0x7f100130;

  public static final int message_no_alert = 0x7f100131;

  public static final int message_setting_tips = 0x7f100132;

  public static final int mine_copy_account_tips = 0x7f100133;

  /**
   * moment_topic_input_tips takes 0x134 just before the 25 moments_ constants at 0x135 to 0x14d.
   * It falls there because moment_ followed by an underscore sorts ahead of moments_.
   */
  public static final int moment_topic_input_tips = 0x7f100134;

  public static final int moments_comment = 0x7f100135;

  public static final int moments_comment_header_hint = 0x7f100136;

  public static final int moments_comment_hint = 0x7f100137;

  public static final int moments_delivery_load_all = 0x7f100138;

  public static final int moments_delivery_title = 0x7f100139;

  public static final int moments_delivery_unread_limit = 0x7f10013a;

  public static final int moments_detail_title = 0x7f10013b;

  public static final int moments_empty_hint = 0x7f10013c;

  public static final int moments_like_list_title = 0x7f10013d;

  public static final int moments_menu_clear = 0x7f10013e;

  public static final int moments_menu_complete = 0x7f10013f;

  public static final int moments_menu_next = 0x7f100140;

  public static final int moments_menu_post = 0x7f100141;

  public static final int moments_menu_publish = 0x7f100142;

  public static final int moments_post_add_image = 0x7f100143;

  public static final int moments_post_anonymous_hint = 0x7f100144;

  public static final int moments_post_content_hint = 0x7f100145;

  public static final int moments_post_content_limit = 0x7f100146;

  public static final int moments_post_default_title = 0x7f100147;

  public static final int moments_post_location_hint = 0x7f100148;

  public static final int moments_post_title = 0x7f100149;

  public static final int moments_preview_title = 0x7f10014a;

  public static final int moments_topic_filter_title = 0x7f10014b;

  public static final int moments_topic_select_hint = 0x7f10014c;

  public static final int moments_topic_title = 0x7f10014d;

  public static final int mtrl_chip_close_icon_content_description = 0x7f10014e;

  /**
   * The 15 music_see_ constants occupy 0x14f through 0x15d. They are the only names with that
   * prefix. Three related names elsewhere carry music_see as a suffix (title_music_see,
   * update_profile_music_see, user_info_music_see) and are placed by their own prefixes.
   */
  public static final int music_see_homepage_empty_others = 0x7f10014f;

  public static final int music_see_homepage_on_add = 0x7f100150;

  public static final int music_see_load_hint = 0x7f100151;

  public static final int music_see_song_list_add = 0x7f100152;

  public static final int music_see_song_list_empty_others = 0x7f100153;

  public static final int music_see_upload_fail_analysis = 0x7f100154;

  public static final int music_see_upload_fail_result = 0x7f100155;

  public static final int music_see_upload_homepage_hint = 0x7f100156;

  public static final int music_see_upload_input_add = 0x7f100157;

  public static final int music_see_upload_input_hint = 0x7f100158;

  public static final int music_see_upload_send_fail = 0x7f100159;

  public static final int music_see_upload_send_loading = 0x7f10015a;

  public static final int music_see_upload_send_success = 0x7f10015b;

  public static final int music_see_upload_song_list_hint = 0x7f10015c;

  public static final int music_see_upload_song_list_qq__hint = 0x7f10015d;

  public static final int my_group_nickname = 0x7f10015e;

  public static final int network_disabled = 0x7f10015f;

  public static final int next = 0x7f100160;

  public static final int no_more = 0x7f100161;

  public static final int notify_counts = 0x7f100162;

  public static final int offline_tis = 0x7f100163;

  public static final int offline_title = 0x7f100164;

  public static final int ok = 0x7f100165;

  /**
   * password_toggle_content_description (0x166) precedes the four path_password_ constants (0x167
   * to 0x16a) because pas sorts before pat.
   */
  public static final int password_toggle_content_description = 0x7f100166;

  public static final int path_password_eye = 0x7f100167;

  public static final int path_password_eye_mask_strike_through = 0x7f100168;

  public static final int path_password_eye_mask_visible = 0x7f100169;

  public static final int path_password_strike_through = 0x7f10016a;

  public static final int pay_failed = 0x7f10016b;

  /**
   * Twelve permission_ constants run from 0x16c to 0x177, pairing _message and _title names per
   * topic. The pairs stay adjacent because their shared stem sorts them together.
   */
  public static final int permission_alert_window_message = 0x7f10016c;

  public static final int permission_alert_window_title = 0x7f10016d;

  public static final int permission_camera_message = 0x7f10016e;

  public static final int permission_camera_title = 0x7f10016f;

  public static final int permission_dialog_cancel = 0x7f100170;

  public static final int permission_dialog_confirm = 0x7f100171;

  public static final int permission_location_message = 0x7f100172;

  public static final int permission_location_title = 0x7f100173;

  public static final int permission_notification_message = 0x7f100174;

  public static final int permission_notification_title = 0x7f100175;

  public static final int permission_record_message = 0x7f100176;

  public static final int permission_record_title = 0x7f100177;

  public static final int pick_photo_failed = 0x7f100178;

  public static final int quit_this_group = 0x7f100179;

  /**
   * The four recycler_ constants take 0x17a to 0x17d. They are followed by the ten red_envelope_
   * names at 0x17e to 0x187 and then redbag_message_default at 0x188.
   */
  public static final int recycler_load_more = 0x7f10017a;

  public static final int recycler_loading = 0x7f10017b;

  public static final int recycler_no_more = 0x7f10017c;

  public static final int recycler_no_network = 0x7f10017d;

  public static final int red_envelope_send_back = 0x7f10017e;

  public static final int red_envelope_status_default = 0x7f10017f;

  public static final int red_envelope_status_empty = 0x7f100180;

  public static final int red_envelope_status_opened = 0x7f100181;

  public static final int red_envelope_status_timeout = 0x7f100182;

  public static final int red_envelope_tips_empty = 0x7f100183;

  public static final int red_envelope_tips_result = 0x7f100184;

  public static final int red_envelope_tips_timeout = 0x7f100185;

  public static final int red_envelope_type_group = 0x7f100186;

  public static final int red_envelope_type_p2p = 0x7f100187;

  public static final int redbag_message_default = 0x7f100188;

  public static final int register_done = 0x7f100189;

  /**
   * Opens 23 search constants, from the bare search at 0x18a to search_result at 0x1a0. The bare
   * name comes first because a shorter prefix sorts ahead of any extension of it.
   */
  public static final int search = 0x7f10018a;

  public static final int search_buddy = 0x7f10018b;

  public static final int search_cluster = 0x7f10018c;

  public static final int search_collapse = 0x7f10018d;

  public static final int search_empty = 0x7f10018e;

  public static final int search_expand = 0x7f10018f;

  public static final int search_fan = 0x7f100190;

  public static final int search_favorite = 0x7f100191;

  public static final int search_find_more = 0x7f100192;

  public static final int search_hint_name = 0x7f100193;

  public static final int search_hint_name_id = 0x7f100194;

  public static final int search_lable_tip = 0x7f100195;

  public static final int search_menu_title = 0x7f100196;

  public static final int search_person_change = 0x7f100197;

  public static final int search_person_chat = 0x7f100198;

  public static final int search_person_chat_search = 0x7f100199;

  public static final int search_person_chat_secret = 0x7f10019a;

  public static final int search_person_error_net = 0x7f10019b;

  public static final int search_person_info = 0x7f10019c;

  public static final int search_person_no_data = 0x7f10019d;

  public static final int search_person_refresh = 0x7f10019e;

  public static final int search_person_title = 0x7f10019f;

  public static final int search_result = 0x7f1001a0;

  public static final int send = 0x7f1001a1;

  public static final int send_red_envelope = 0x7f1001a2;

  public static final int serach_user_tips = 0x7f1001a3;

  public static final int set_pwd_format_tips = 0x7f1001a4;

  public static final int show_all_group_members = 0x7f1001a5;

  public static final int show_member_name = 0x7f1001a6;

  /**
   * Fourteen single_chat_ constants occupy 0x1a7 to 0x1b4. Their internal order again follows
   * spelling, for example grab_redbag at 0x1aa ahead of image_save_failed at 0x1ab.
   */
  public static final int single_chat_call_no_answer = 0x7f1001a7;

  public static final int single_chat_friendship_block = 0x7f1001a8;

  public static final int single_chat_friendship_unfriend = 0x7f1001a9;

  public static final int single_chat_grab_redbag = 0x7f1001aa;

  public static final int single_chat_image_save_failed = 0x7f1001ab;

  public static final int single_chat_image_save_success = 0x7f1001ac;

  public static final int single_chat_image_saving = 0x7f1001ad;

  public static final int single_chat_input_outside_max = 0x7f1001ae;

  public static final int single_chat_push_gif = 0x7f1001af;

  public static final int single_chat_push_image = 0x7f1001b0;

  public static final int single_chat_push_redbag = 0x7f1001b1;

  public static final int single_chat_push_sound = 0x7f1001b2;

  public static final int single_chat_redbag_error = 0x7f1001b3;

  public static final int single_chat_unknown_type = 0x7f1001b4;

  public static final int social_auth_failed = 0x7f1001b5;

  public static final int status_bar_notification_info_overflow = 0x7f1001b6;

  /**
   * Opens the largest prefix block, 63 title_ constants from 0x1b7 through 0x1f5. Checking it by
   * count: 0x1f5 - 0x1b7 + 1 = 63.
   */
  public static final int title_about_us = 0x7f1001b7;

  public static final int title_account_info = 0x7f1001b8;

  public static final int title_account_login = 0x7f1001b9;

  public static final int title_activity_server_down = 0x7f1001ba;

  public static final int title_album = 0x7f1001bb;

  /**
   * The ordering breaks again inside title_. title_garrotor, at 0x1bc, sits between title_album
   * (0x1bb) and title_bind_phone (0x1bd), so even within one prefix a value cannot be derived from
   * alphabetical rank.
   */
  public static final int title_garrotor = 0x7f1001bc;

  public static final int title_bind_phone = 0x7f1001bd;

  public static final int title_block_list = 0x7f1001be;

  public static final int title_call_history = 0x7f1001bf;

  public static final int title_call_in = 0x7f1001c0;

  public static final int title_call_out = 0x7f1001c1;

  public static final int title_call_setting = 0x7f1001c2;

  public static final int title_chat = 0x7f1001c3;

  public static final int title_chat_setting = 0x7f1001c4;

  public static final int title_chat_setting_modify = 0x7f1001c5;

  public static final int title_chatroom = 0x7f1001c6;

  public static final int title_chatroom_create = 0x7f1001c7;

  public static final int title_chatroom_list = 0x7f1001c8;

  public static final int title_chatroom_member_list = 0x7f1001c9;

  public static final int title_chatroom_setting = 0x7f1001ca;

  public static final int title_code_login = 0x7f1001cb;

  public static final int title_code_verification = 0x7f1001cc;

  public static final int title_complete_user_profile = 0x7f1001cd;

  public static final int title_country_code = 0x7f1001ce;

  public static final int title_device_help = 0x7f1001cf;

  public static final int title_live_billboard = 0x7f1001d0;

  public static final int title_live_billboard_consume = 0x7f1001d1;

  public static final int title_live_billboard_income = 0x7f1001d2;

  public static final int title_login = 0x7f1001d3;

  public static final int title_login_problem = 0x7f1001d4;

  public static final int title_message_setting = 0x7f1001d5;

  public static final int title_modify_password = 0x7f1001d6;

  public static final int title_moment_delivery = 0x7f1001d7;

  public static final int title_moment_detail = 0x7f1001d8;

  public static final int title_moment_like_list = 0x7f1001d9;

  public static final int title_moment_option_topic = 0x7f1001da;

  public static final int title_moment_post = 0x7f1001db;

  public static final int title_moment_preview = 0x7f1001dc;

  public static final int title_moment_topic = 0x7f1001dd;

  public static final int title_music_see = 0x7f1001de;

  public static final int title_music_see_upload_homepage = 0x7f1001df;

  public static final int title_music_see_upload_song = 0x7f1001e0;

  public static final int title_network_help = 0x7f1001e1;

  public static final int title_password_login = 0x7f1001e2;

  public static final int title_phone_login = 0x7f1001e3;

  public static final int title_rebind_phone = 0x7f1001e4;

  public static final int title_rebind_phone_new = 0x7f1001e5;

  public static final int title_recharge = 0x7f1001e6;

  public static final int title_red_envelope = 0x7f1001e7;

  public static final int title_red_envelope_style = 0x7f1001e8;

  public static final int title_register = 0x7f1001e9;

  public static final int title_reset_password = 0x7f1001ea;

  public static final int title_reset_pwd = 0x7f1001eb;

  public static final int title_set_password = 0x7f1001ec;

  public static final int title_setting = 0x7f1001ed;

  public static final int title_spam = 0x7f1001ee;

  public static final int title_switch_account = 0x7f1001ef;

  public static final int title_system_message = 0x7f1001f0;

  public static final int title_userinfo_lable = 0x7f1001f1;

  public static final int title_userinfo_relationship_list = 0x7f1001f2;

  public static final int title_userinfo_update_motto = 0x7f1001f3;

  public static final int title_userinfo_update_name = 0x7f1001f4;

  public static final int title_userinfo_update_profile = 0x7f1001f5;

  /**
   * Fifteen toast_ constants follow the title_ block, at 0x1f6 to 0x204. Within them,
   * toast_social_share_cancel, _failed and _success keep consecutive values, 0x1ff to 0x201.
   */
  public static final int toast_cannot_set_price_incalling = 0x7f1001f6;

  public static final int toast_charge_empty_productId = 0x7f1001f7;

  public static final int toast_copy_live_url = 0x7f1001f8;

  public static final int toast_limit_nick = 0x7f1001f9;

  public static final int toast_location_failed = 0x7f1001fa;

  public static final int toast_new_finance_pay_successful = 0x7f1001fb;

  public static final int toast_not_huawei_flavor = 0x7f1001fc;

  public static final int toast_qq_not_installed = 0x7f1001fd;

  public static final int toast_send_focus = 0x7f1001fe;

  public static final int toast_social_share_cancel = 0x7f1001ff;

  public static final int toast_social_share_failed = 0x7f100200;

  public static final int toast_social_share_success = 0x7f100201;

  public static final int toast_unknown_url = 0x7f100202;

  public static final int toast_wechat_not_installed = 0x7f100203;

  public static final int toast_weibo_not_installed = 0x7f100204;

  /**
   * The five ucrop_ constants take 0x205 through 0x209. The next six, update_profile_, take 0x20a
   * through 0x20f.
   */
  public static final int ucrop_error_input_data_is_absent = 0x7f100205;

  public static final int ucrop_label_edit_photo = 0x7f100206;

  public static final int ucrop_label_original = 0x7f100207;

  public static final int ucrop_menu_crop = 0x7f100208;

  public static final int ucrop_mutate_exception_hint = 0x7f100209;

  public static final int update_profile_lable = 0x7f10020a;

  public static final int update_profile_location = 0x7f10020b;

  public static final int update_profile_music_see = 0x7f10020c;

  public static final int update_profile_nickname = 0x7f10020d;

  public static final int update_profile_signature = 0x7f10020e;

  public static final int update_profile_star = 0x7f10020f;

  /**
   * upload_photo_failed (0x210) and uploading_photo (0x211) are adjacent, with the underscore form
   * first because an underscore sorts before i.
   */
  public static final int upload_photo_failed = 0x7f100210;

  public static final int uploading_photo = 0x7f100211;

  /**
   * Opens 23 upsdk_ constants, offsets 0x212 through 0x228. The ota_ and third_app_dl_ names
   * inside the block are placed purely by spelling.
   */
  public static final int upsdk_app_dl_installing = 0x7f100212;

  public static final int upsdk_app_download_info_new = 0x7f100213;

  public static final int upsdk_app_size = 0x7f100214;

  public static final int upsdk_app_version = 0x7f100215;

  public static final int upsdk_cancel = 0x7f100216;

  public static final int upsdk_checking_update_prompt = 0x7f100217;

  public static final int upsdk_choice_update = 0x7f100218;

  public static final int upsdk_connect_server_fail_prompt_toast = 0x7f100219;

  public static final int upsdk_detail = 0x7f10021a;

  public static final int upsdk_getting_message_fail_prompt_toast = 0x7f10021b;

  public static final int upsdk_install = 0x7f10021c;

  public static final int upsdk_no_available_network_prompt_toast = 0x7f10021d;

  public static final int upsdk_ota_app_name = 0x7f10021e;

  public static final int upsdk_ota_cancel = 0x7f10021f;

  public static final int upsdk_ota_force_cancel_new = 0x7f100220;

  public static final int upsdk_ota_notify_updatebtn = 0x7f100221;

  public static final int upsdk_ota_title = 0x7f100222;

  public static final int upsdk_storage_utils = 0x7f100223;

  public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f100224;

  public static final int upsdk_third_app_dl_install_failed = 0x7f100225;

  public static final int upsdk_third_app_dl_sure_cancel_download = 0x7f100226;

  public static final int upsdk_update_check_no_new_version = 0x7f100227;

  public static final int upsdk_updating = 0x7f100228;

  /**
   * Eleven user_ constants run from 0x229 to 0x233. user_achievement precedes the eight user_info_
   * names, and user_live_online and user_login_find_password follow them.
   */
  public static final int user_achievement = 0x7f100229;

  public static final int user_info_achievement = 0x7f10022a;

  public static final int user_info_lable = 0x7f10022b;

  public static final int user_info_location = 0x7f10022c;

  public static final int user_info_music_see = 0x7f10022d;

  public static final int user_info_music_see_hint = 0x7f10022e;

  public static final int user_info_name = 0x7f10022f;

  public static final int user_info_star = 0x7f100230;

  public static final int user_info_statistics = 0x7f100231;

  public static final int user_live_online = 0x7f100232;

  public static final int user_login_find_password = 0x7f100233;

  public static final int voice_captcha_had_been_sent = 0x7f100234;

  public static final int waiting_response = 0x7f100235;

  /**
   * The three webview_ constants at 0x236 to 0x238 are followed by four widget_recording_dialog_
   * constants at 0x239 to 0x23c.
   */
  public static final int webview_cancel_ssl_cert_invalid = 0x7f100236;

  public static final int webview_confirm_ssl_cert_invalid = 0x7f100237;

  public static final int webview_error_ssl_cert_invalid = 0x7f100238;

  public static final int widget_recording_dialog_cancel = 0x7f100239;

  public static final int widget_recording_dialog_move_up = 0x7f10023a;

  public static final int widget_recording_dialog_recording = 0x7f10023b;

  public static final int widget_recording_dialog_short = 0x7f10023c;

  public static final int you_are_calling_with_whom = 0x7f10023d;

  public static final int you_had_been_kickout = 0x7f10023e;

  /**
   * Closes the sequence at 0x23f, which is 575, so offsets 0 through 575 account for all 576
   * fields with no gap and no repeat. For instance, you_are_calling_with_whom at 0x23d is position
   * 573, two places before this one.
   */
  public static final int your_balance_is_not_enough_for_calling = 0x7f10023f;
}
