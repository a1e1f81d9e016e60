/*
 * Holds a flat table of named int constants, one per string resource name, so other code can refer
 * to each entry by name instead of by its raw number. There is no behaviour, shared state or call
 * order: every member is a public static final int with a literal initializer. Each is therefore a
 * compile-time constant that the Java compiler copies into any class reading it. Values rise
 * strictly from the first entry to the last, in the same order as the alphabetical names, so no
 * two constants share a value, and gaps in the sequence mean a value cannot be found by counting
 * entries from a neighbour.
 */
package app.res.drawable;

/**
 * The class is final and has only static members, so every use goes through the class name, as in
 * StringRes.app_name. Because the initializers are literals, a caller compiled against this class
 * stores the number itself, and a changed value here reaches that caller only when it is
 * recompiled too.
 */
public final class StringRes {
    /**
     * The abc_ entries are the one unbroken run at the start of the table: 39 names, each one more
     * than the one before, from 2131755008 here up to 2131755046 at
     * abc_toolbar_collapse_description.
     */
    public static final int abc_action_bar_home_description = 2131755008;
    public static final int abc_action_bar_up_description = 2131755009;
    public static final int abc_action_menu_overflow_description = 2131755010;
    public static final int abc_action_mode_done = 2131755011;
    public static final int abc_activity_chooser_view_see_all = 2131755012;
    public static final int abc_activitychooserview_choose_application = 2131755013;
    public static final int abc_capital_off = 2131755014;
    public static final int abc_capital_on = 2131755015;
    public static final int abc_font_family_body_1_material = 2131755016;
    public static final int abc_font_family_body_2_material = 2131755017;
    public static final int abc_font_family_button_material = 2131755018;
    public static final int abc_font_family_caption_material = 2131755019;
    public static final int abc_font_family_display_1_material = 2131755020;
    public static final int abc_font_family_display_2_material = 2131755021;
    public static final int abc_font_family_display_3_material = 2131755022;
    public static final int abc_font_family_display_4_material = 2131755023;
    public static final int abc_font_family_headline_material = 2131755024;
    public static final int abc_font_family_menu_material = 2131755025;
    public static final int abc_font_family_subhead_material = 2131755026;
    public static final int abc_font_family_title_material = 2131755027;
    public static final int abc_menu_alt_shortcut_label = 2131755028;
    public static final int abc_menu_ctrl_shortcut_label = 2131755029;
    public static final int abc_menu_delete_shortcut_label = 2131755030;
    public static final int abc_menu_enter_shortcut_label = 2131755031;
    public static final int abc_menu_function_shortcut_label = 2131755032;
    public static final int abc_menu_meta_shortcut_label = 2131755033;
    public static final int abc_menu_shift_shortcut_label = 2131755034;
    public static final int abc_menu_space_shortcut_label = 2131755035;
    public static final int abc_menu_sym_shortcut_label = 2131755036;
    public static final int abc_prepend_shortcut_label = 2131755037;
    public static final int abc_search_hint = 2131755038;
    public static final int abc_searchview_description_clear = 2131755039;
    public static final int abc_searchview_description_query = 2131755040;
    public static final int abc_searchview_description_search = 2131755041;
    public static final int abc_searchview_description_submit = 2131755042;
    public static final int abc_searchview_description_voice = 2131755043;
    public static final int abc_shareactionprovider_share_with = 2131755044;
    public static final int abc_shareactionprovider_share_with_application = 2131755045;
    public static final int abc_toolbar_collapse_description = 2131755046;
    /**
     * This value, 2131755047, directly follows the last abc_ value, but the next entry jumps to
     * 2131755067, a step of 20. That jump shows consecutive names need not hold consecutive
     * values.
     */
    public static final int add_at_least_1_person = 2131755047;
    /**
     * The app_ entries step by 3 and then 2 (2131755067, 2131755070, 2131755072), so even names
     * sharing a prefix can have gaps between their values.
     */
    public static final int app_id_number_copy = 2131755067;
    public static final int app_name = 2131755070;
    public static final int app_notification_groupId = 2131755072;
    public static final int appbar_scrolling_view_behavior = 2131755075;
    /**
     * The five audio_ entries run without a gap from 2131755076 to 2131755080, and the value right
     * after them, 2131755081, belongs to balance_not_enough_for_redbag.
     */
    public static final int audio_play_is_calling = 2131755076;
    public static final int audio_play_is_live = 2131755077;
    public static final int audio_record_failed = 2131755078;
    public static final int audio_record_is_calling = 2131755079;
    public static final int audio_record_is_live = 2131755080;
    public static final int balance_not_enough_for_redbag = 2131755081;
    /**
     * bottom_sheet_behavior at 2131755087 sits six above the previous entry, and the btg_ block
     * starts directly after it.
     */
    public static final int bottom_sheet_behavior = 2131755087;
    /**
     * The btg_ entries form one unbroken run of 36 values, 2131755088 through 2131755123.
     * btg_global_cancel and btg_global_confirm here have their own values, apart from the plain
     * cancel and confirm entries further down.
     */
    public static final int btg_global_cancel = 2131755088;
    public static final int btg_global_confirm = 2131755089;
    public static final int btg_global_error = 2131755090;
    public static final int btg_global_got_it = 2131755091;
    public static final int btg_guide_sub_0 = 2131755092;
    public static final int btg_guide_sub_1 = 2131755093;
    public static final int btg_guide_sub_2 = 2131755094;
    public static final int btg_guide_sub_3 = 2131755095;
    public static final int btg_login_captcha = 2131755096;
    public static final int btg_login_captcha_needed = 2131755097;
    public static final int btg_login_do = 2131755098;
    public static final int btg_login_failed = 2131755099;
    public static final int btg_login_password = 2131755100;
    public static final int btg_login_password_empty = 2131755101;
    public static final int btg_login_progress = 2131755102;
    public static final int btg_login_succeed = 2131755103;
    public static final int btg_login_username = 2131755104;
    public static final int btg_login_username_empty = 2131755105;
    public static final int btg_logout_confirm = 2131755106;
    public static final int btg_logout_do = 2131755107;
    public static final int btg_logout_my_issue = 2131755108;
    public static final int btg_logout_title = 2131755109;
    public static final int btg_quick_signin_del = 2131755110;
    public static final int btg_quick_signin_desc = 2131755111;
    public static final int btg_quick_signin_title = 2131755112;
    public static final int btg_report_discard_alert = 2131755113;
    public static final int btg_report_start = 2131755114;
    public static final int btg_report_tag_bug = 2131755115;
    public static final int btg_report_tag_hint = 2131755116;
    public static final int btg_report_tag_improve = 2131755117;
    public static final int btg_restart_log_title = 2131755118;
    public static final int btg_tag_menu_delete = 2131755119;
    public static final int btg_tag_menu_edit = 2131755120;
    public static final int btg_tag_menu_info = 2131755121;
    public static final int btg_tag_num_max = 2131755122;
    public static final int btg_tag_num_min = 2131755123;
    /**
     * cancel (2131755132) is a separate constant from btg_global_cancel (2131755088), hms_cancel
     * (2131755207), permission_dialog_cancel (2131755376) and upsdk_cancel (2131755542). Because
     * all five values differ, picking one of these similar names in place of another changes which
     * entry a caller refers to.
     */
    public static final int cancel = 2131755132;
    public static final int character_counter_content_description = 2131755134;
    public static final int character_counter_pattern = 2131755135;
    public static final int chatroom_alien = 2131755137;
    public static final int choose_at_least_2_people = 2131755138;
    public static final int common_dialog_moments_diss_tips = 2131755139;
    public static final int common_server_down = 2131755140;
    /**
     * confirm (2131755142) likewise differs from btg_global_confirm, hms_confirm and
     * permission_dialog_confirm, and ok (2131755365) is a further separate value.
     */
    public static final int confirm = 2131755142;
    public static final int contains_weiyu_tips = 2131755143;
    public static final int create_group = 2131755144;
    /**
     * create_group_member_with_counts (2131755145), involve_group_member_with_counts (2131755236)
     * and members_with_counts (2131755312) have similar names but three distinct values.
     */
    public static final int create_group_member_with_counts = 2131755145;
    public static final int create_group_success = 2131755146;
    public static final int delete_and_quit = 2131755148;
    public static final int delete_success = 2131755149;
    /**
     * durationformatlong is 2131755162, thirteen above delete_success at 2131755149, one of the
     * wider gaps in this part of the table.
     */
    public static final int durationformatlong = 2131755162;
    public static final int empty_action_relationship = 2131755166;
    public static final int empty_relationship = 2131755171;
    public static final int err_http_req = 2131755172;
    public static final int expandable_collapse = 2131755173;
    public static final int expandable_expand = 2131755174;
    public static final int expandable_full = 2131755175;
    public static final int fab_transformation_scrim_behavior = 2131755176;
    public static final int fab_transformation_sheet_behavior = 2131755177;
    /**
     * The five group_ entries (2131755183 to 2131755187) lead straight into the gt3_ entries
     * (2131755188 to 2131755200). Together they form an unbroken block of 18 values that spans two
     * prefixes.
     */
    public static final int group_announcement = 2131755183;
    public static final int group_announcement_none = 2131755184;
    public static final int group_member_counts_limited = 2131755185;
    public static final int group_members_list = 2131755186;
    public static final int group_name = 2131755187;
    /**
     * The gt3_ names are used exactly as written, including gt3_request_net_erroe. A caller must
     * match the spelling, since a field name that differs by one letter does not compile.
     */
    public static final int gt3_geetest_analyzing = 2131755188;
    public static final int gt3_geetest_checking = 2131755189;
    public static final int gt3_geetest_click = 2131755190;
    public static final int gt3_geetest_closed = 2131755191;
    public static final int gt3_geetest_http_error = 2131755192;
    public static final int gt3_geetest_http_timeout = 2131755193;
    public static final int gt3_geetest_pass = 2131755194;
    public static final int gt3_geetest_please_verify = 2131755195;
    public static final int gt3_geetest_success = 2131755196;
    public static final int gt3_geetest_support = 2131755197;
    public static final int gt3_geetest_try_again = 2131755198;
    public static final int gt3_request_data_error = 2131755199;
    public static final int gt3_request_net_erroe = 2131755200;
    /**
     * hide_bottom_view_on_scroll_behavior takes 2131755202, one value past a gap: 2131755201 is
     * not assigned to any constant in this table.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131755202;
    /**
     * The hms_ entries form an unbroken run of 24 values, 2131755203 through 2131755226.
     */
    public static final int hms_abort = 2131755203;
    public static final int hms_abort_message = 2131755204;
    public static final int hms_bindfaildlg_message = 2131755205;
    public static final int hms_bindfaildlg_title = 2131755206;
    public static final int hms_cancel = 2131755207;
    public static final int hms_check_failure = 2131755208;
    public static final int hms_check_no_update = 2131755209;
    public static final int hms_checking = 2131755210;
    public static final int hms_confirm = 2131755211;
    public static final int hms_download_failure = 2131755212;
    public static final int hms_download_no_space = 2131755213;
    public static final int hms_download_retry = 2131755214;
    public static final int hms_downloading = 2131755215;
    public static final int hms_downloading_loading = 2131755216;
    public static final int hms_downloading_new = 2131755217;
    public static final int hms_gamebox_name = 2131755218;
    public static final int hms_install = 2131755219;
    public static final int hms_install_message = 2131755220;
    public static final int hms_push_channel = 2131755221;
    public static final int hms_retry = 2131755222;
    public static final int hms_update = 2131755223;
    public static final int hms_update_message = 2131755224;
    public static final int hms_update_message_new = 2131755225;
    public static final int hms_update_title = 2131755226;
    /**
     * The three im_ entries run from 2131755229 to 2131755231. The next entry,
     * involve_group_member_with_counts, jumps to 2131755236.
     */
    public static final int im_greet_new_like_notification = 2131755229;
    public static final int im_greet_new_message_count = 2131755230;
    public static final int im_title_greet_list = 2131755231;
    public static final int involve_group_member_with_counts = 2131755236;
    public static final int kick_this_person = 2131755239;
    public static final int kickout_person_with_username = 2131755240;
    /**
     * The live_ entries are scattered at 2131755264, 2131755266, 2131755293, 2131755296 and
     * 2131755297. Within one prefix the gap can reach 27, so values sharing a prefix are not kept
     * adjacent either.
     */
    public static final int live_cp = 2131755264;
    public static final int live_fresh = 2131755266;
    public static final int live_scp = 2131755293;
    public static final int live_svcp = 2131755296;
    public static final int live_svicp = 2131755297;
    public static final int members_with_counts = 2131755312;
    public static final int message_no_alert = 2131755313;
    /**
     * mtrl_chip_close_icon_content_description at 2131755342 sits 29 above message_no_alert at
     * 2131755313, and my_group_nickname follows 16 further on at 2131755358.
     */
    public static final int mtrl_chip_close_icon_content_description = 2131755342;
    public static final int my_group_nickname = 2131755358;
    public static final int network_disabled = 2131755359;
    public static final int no_more = 2131755361;
    public static final int notify_counts = 2131755362;
    public static final int offline_tis = 2131755363;
    public static final int offline_title = 2131755364;
    public static final int ok = 2131755365;
    /**
     * From password_toggle_content_description at 2131755366 the values climb by one through the
     * path_ entries and pay_failed at 2131755371 straight into the permission_ block.
     */
    public static final int password_toggle_content_description = 2131755366;
    public static final int path_password_eye = 2131755367;
    public static final int path_password_eye_mask_strike_through = 2131755368;
    public static final int path_password_eye_mask_visible = 2131755369;
    public static final int path_password_strike_through = 2131755370;
    public static final int pay_failed = 2131755371;
    /**
     * The twelve permission_ entries run from 2131755372 to 2131755383. Because _message sorts
     * before _title, each message value is one below its title, e.g. permission_camera_message
     * 2131755374 and permission_camera_title 2131755375.
     */
    public static final int permission_alert_window_message = 2131755372;
    public static final int permission_alert_window_title = 2131755373;
    public static final int permission_camera_message = 2131755374;
    public static final int permission_camera_title = 2131755375;
    public static final int permission_dialog_cancel = 2131755376;
    public static final int permission_dialog_confirm = 2131755377;
    public static final int permission_location_message = 2131755378;
    public static final int permission_location_title = 2131755379;
    public static final int permission_notification_message = 2131755380;
    public static final int permission_notification_title = 2131755381;
    public static final int permission_record_message = 2131755382;
    public static final int permission_record_title = 2131755383;
    /**
     * From quit_this_group at 2131755385 the values run without a gap through the recycler_ and
     * red_envelope_ entries to redbag_message_default at 2131755400, 16 values in all.
     */
    public static final int quit_this_group = 2131755385;
    public static final int recycler_load_more = 2131755386;
    public static final int recycler_loading = 2131755387;
    public static final int recycler_no_more = 2131755388;
    public static final int recycler_no_network = 2131755389;
    public static final int red_envelope_send_back = 2131755390;
    public static final int red_envelope_status_default = 2131755391;
    public static final int red_envelope_status_empty = 2131755392;
    public static final int red_envelope_status_opened = 2131755393;
    public static final int red_envelope_status_timeout = 2131755394;
    public static final int red_envelope_tips_empty = 2131755395;
    public static final int red_envelope_tips_result = 2131755396;
    public static final int red_envelope_tips_timeout = 2131755397;
    public static final int red_envelope_type_group = 2131755398;
    public static final int red_envelope_type_p2p = 2131755399;
    public static final int redbag_message_default = 2131755400;
    /**
     * search is 2131755402 and search_menu_title 2131755414, a step of 12, so the two related
     * names are far apart in value.
     */
    public static final int search = 2131755402;
    public static final int search_menu_title = 2131755414;
    public static final int send = 2131755425;
    public static final int send_red_envelope = 2131755426;
    public static final int show_all_group_members = 2131755429;
    public static final int show_member_name = 2131755430;
    /**
     * The single_chat_ entries form an unbroken run of 14 values, 2131755431 through 2131755444.
     */
    public static final int single_chat_call_no_answer = 2131755431;
    public static final int single_chat_friendship_block = 2131755432;
    public static final int single_chat_friendship_unfriend = 2131755433;
    public static final int single_chat_grab_redbag = 2131755434;
    public static final int single_chat_image_save_failed = 2131755435;
    public static final int single_chat_image_save_success = 2131755436;
    public static final int single_chat_image_saving = 2131755437;
    public static final int single_chat_input_outside_max = 2131755438;
    public static final int single_chat_push_gif = 2131755439;
    public static final int single_chat_push_image = 2131755440;
    public static final int single_chat_push_redbag = 2131755441;
    public static final int single_chat_push_sound = 2131755442;
    public static final int single_chat_redbag_error = 2131755443;
    public static final int single_chat_unknown_type = 2131755444;
    public static final int status_bar_notification_info_overflow = 2131755446;
    /**
     * The title_ entries are uneven: 2131755450 and 2131755451, then an unbroken run of eight from
     * title_chat at 2131755459 to title_chatroom_setting at 2131755466, then single values at
     * 2131755489, 2131755494, 2131755495, 2131755496, 2131755502 and 2131755504.
     */
    public static final int title_activity_server_down = 2131755450;
    public static final int title_album = 2131755451;
    public static final int title_chat = 2131755459;
    public static final int title_chat_setting = 2131755460;
    public static final int title_chat_setting_modify = 2131755461;
    public static final int title_chatroom = 2131755462;
    public static final int title_chatroom_create = 2131755463;
    public static final int title_chatroom_list = 2131755464;
    public static final int title_chatroom_member_list = 2131755465;
    public static final int title_chatroom_setting = 2131755466;
    public static final int title_network_help = 2131755489;
    public static final int title_recharge = 2131755494;
    public static final int title_red_envelope = 2131755495;
    public static final int title_red_envelope_style = 2131755496;
    public static final int title_spam = 2131755502;
    public static final int title_system_message = 2131755504;
    /**
     * The toast_ entries start at 2131755511 with small gaps. From toast_social_share_cancel at
     * 2131755519 the values run without a break into the ucrop_ entries, ending at 2131755529.
     */
    public static final int toast_charge_empty_productId = 2131755511;
    public static final int toast_copy_live_url = 2131755512;
    public static final int toast_new_finance_pay_successful = 2131755515;
    public static final int toast_qq_not_installed = 2131755517;
    public static final int toast_social_share_cancel = 2131755519;
    public static final int toast_social_share_failed = 2131755520;
    public static final int toast_social_share_success = 2131755521;
    public static final int toast_unknown_url = 2131755522;
    public static final int toast_wechat_not_installed = 2131755523;
    public static final int toast_weibo_not_installed = 2131755524;
    public static final int ucrop_error_input_data_is_absent = 2131755525;
    public static final int ucrop_label_edit_photo = 2131755526;
    public static final int ucrop_label_original = 2131755527;
    public static final int ucrop_menu_crop = 2131755528;
    public static final int ucrop_mutate_exception_hint = 2131755529;
    /**
     * The upsdk_ entries form an unbroken run of 23 values, 2131755538 through 2131755560.
     */
    public static final int upsdk_app_dl_installing = 2131755538;
    public static final int upsdk_app_download_info_new = 2131755539;
    public static final int upsdk_app_size = 2131755540;
    public static final int upsdk_app_version = 2131755541;
    public static final int upsdk_cancel = 2131755542;
    public static final int upsdk_checking_update_prompt = 2131755543;
    public static final int upsdk_choice_update = 2131755544;
    public static final int upsdk_connect_server_fail_prompt_toast = 2131755545;
    public static final int upsdk_detail = 2131755546;
    public static final int upsdk_getting_message_fail_prompt_toast = 2131755547;
    public static final int upsdk_install = 2131755548;
    public static final int upsdk_no_available_network_prompt_toast = 2131755549;
    public static final int upsdk_ota_app_name = 2131755550;
    public static final int upsdk_ota_cancel = 2131755551;
    public static final int upsdk_ota_force_cancel_new = 2131755552;
    public static final int upsdk_ota_notify_updatebtn = 2131755553;
    public static final int upsdk_ota_title = 2131755554;
    public static final int upsdk_storage_utils = 2131755555;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131755556;
    public static final int upsdk_third_app_dl_install_failed = 2131755557;
    public static final int upsdk_third_app_dl_sure_cancel_download = 2131755558;
    public static final int upsdk_update_check_no_new_version = 2131755559;
    public static final int upsdk_updating = 2131755560;
    /**
     * The webview_ entries (2131755574 to 2131755576) and the widget_recording_dialog_ entries
     * (2131755577 to 2131755580) close the table. 2131755580 is its largest value, still below the
     * int maximum of 2147483647, so every value is a positive int.
     */
    public static final int webview_cancel_ssl_cert_invalid = 2131755574;
    public static final int webview_confirm_ssl_cert_invalid = 2131755575;
    public static final int webview_error_ssl_cert_invalid = 2131755576;
    public static final int widget_recording_dialog_cancel = 2131755577;
    public static final int widget_recording_dialog_move_up = 2131755578;
    public static final int widget_recording_dialog_recording = 2131755579;
    public static final int widget_recording_dialog_short = 2131755580;
}
