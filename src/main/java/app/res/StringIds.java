/*
 * Maps names to int ids for strings, one public static final field each, with no methods or other
 * state. Each field is a compile-time constant, so javac copies its literal into every class that
 * reads it, and a changed value reaches those classes only when they are recompiled too. Fields
 * sit in loose name groups, not in numeric order, and several groups are split across the class,
 * so nothing should depend on where a field is declared or on arithmetic between neighbouring ids.
 */
package app.res;

/**
 * String resources
 */
public final class StringIds {

    /**
     * Being constant variables, this and every other field here can serve as case labels in a
     * switch over an int id. A layout id from LayoutIds is also a plain int, so the compiler
     * accepts one where the other is meant.
     */
    public static final int network_disabled = 2131755359;

    /**
     * The title is declared first, yet it is 2131755383 and the message 2131755382, one below it.
     * Code holding one of the pair must name the other constant rather than add or subtract one.
     */
    public static final int permission_record_title = 2131755383;
    public static final int permission_record_message = 2131755382;

    /**
     * These two gt3 ids sit apart from the rest of their group further down: pass is 2131755194
     * and success 2131755196, and the lower block takes the values around them, from 2131755188 to
     * 2131755200.
     */
    public static final int gt3_geetest_success = 2131755196;
    public static final int gt3_geetest_pass = 2131755194;


    /**
     * The four widget_recording_dialog ids run 2131755577 to 2131755580 in declared order, one
     * apart. The three audio_record ids after them run 2131755078 to 2131755080, in a separate
     * range.
     */
    public static final int widget_recording_dialog_cancel = 2131755577;
    public static final int widget_recording_dialog_move_up = 2131755578;
    public static final int widget_recording_dialog_recording = 2131755579;
    public static final int widget_recording_dialog_short = 2131755580;
    public static final int audio_record_failed = 2131755078;
    public static final int audio_record_is_calling = 2131755079;
    public static final int audio_record_is_live = 2131755080;

    public static final int app_name = 2131755070;
    public static final int app_notification_groupId = 2131755072;

    public static final int common_dialog_moments_diss_tips = 2131755139;

    public static final int pay_failed = 2131755371;

    /**
     * Declared cancel, success, failed but numbered 2131755519, 2131755521, 2131755520, so a list
     * built in declared order is not sorted by id.
     */
    public static final int toast_social_share_cancel = 2131755519;
    public static final int toast_social_share_success = 2131755521;
    public static final int toast_social_share_failed = 2131755520;

    /**
     * empty_relationship, 2131755171, is declared before empty_action_relationship, 2131755166,
     * though it is five larger.
     */
    public static final int empty_relationship = 2131755171;
    public static final int empty_action_relationship = 2131755166;

    /**
     * The not-installed toasts for wechat, qq and weibo are 2131755523, 2131755517 and 2131755524.
     * Every toast_ id in the class, wherever declared, lies between 2131755511 and 2131755524.
     */
    public static final int toast_wechat_not_installed = 2131755523;
    public static final int toast_qq_not_installed = 2131755517;
    public static final int toast_weibo_not_installed = 2131755524;

    public static final int title_recharge = 2131755494;
    public static final int toast_charge_empty_productId = 2131755511;
    public static final int toast_new_finance_pay_successful = 2131755515;

    /**
     * Declared cp, scp, fresh, svcp, svicp, but the values 2131755264, 2131755266, 2131755293,
     * 2131755296, 2131755297 rise in the alphabetical order of the suffixes: cp, fresh, scp, svcp,
     * svicp.
     */
    public static final int live_cp = 2131755264;
    public static final int live_scp = 2131755293;
    public static final int live_fresh = 2131755266;
    public static final int live_svcp = 2131755296;
    public static final int live_svicp = 2131755297;

    public static final int toast_unknown_url = 2131755522;

    /**
     * cancel, 2131755574, is one below confirm, 2131755575, and error is 2131755576, so the values
     * do not follow the declared order.
     */
    public static final int webview_confirm_ssl_cert_invalid = 2131755575;
    public static final int webview_cancel_ssl_cert_invalid = 2131755574;
    public static final int webview_error_ssl_cert_invalid = 2131755576;

    /**
     * confirm, 2131755377, is one above cancel, 2131755376. With the title and message ids for
     * record, camera, alert_window, notification and location, these twelve permission_ ids take
     * every value from 2131755372 to 2131755383.
     */
    public static final int permission_dialog_confirm = 2131755377;
    public static final int permission_dialog_cancel = 2131755376;

    public static final int title_network_help = 2131755489;

    public static final int app_id_number_copy = 2131755067;
    public static final int toast_copy_live_url = 2131755512;

    /**
     * cancel, 2131755132, is its own constant, distinct in value from btg_global_cancel,
     * hms_cancel, upsdk_cancel, upsdk_ota_cancel and permission_dialog_cancel.
     */
    public static final int cancel = 2131755132;

    /**
     * The moments_menu_ ids are split over three places: post, 2131755329, here; publish,
     * 2131755330, below; and clear, complete and next, 2131755326 to 2131755328, under the menu
     * marker.
     */
    public static final int moments_menu_post = 2131755329;

    public static final int moments_topic_title = 2131755341;
    public static final int moments_topic_select_hint = 2131755340;

    public static final int title_spam = 2131755502;

    /**
     * moments_comment_hint, 2131755319, is one above moments_comment_header_hint, which is
     * declared near the end as 2131755318. moments_comment is 2131755317.
     */
    public static final int moments_comment_hint = 2131755319;
    public static final int moments_detail_title = 2131755323;
    public static final int moments_empty_hint = 2131755324;

    public static final int moments_post_title = 2131755337;
    public static final int moments_post_default_title = 2131755335;
    public static final int moments_like_list_title = 2131755325;

    public static final int moments_menu_publish = 2131755330;

    // post
    public static final int moments_post_content_hint = 2131755333;
    /**
     * The post group is listed content hint, content limit, anonymous, location, but numbered
     * 2131755333, 2131755334, 2131755332, 2131755336. The topic filter title, 2131755339, joins
     * them by placement only.
     */
    public static final int moments_post_content_limit = 2131755334;
    public static final int moments_post_anonymous_hint = 2131755332;
    public static final int moments_post_location_hint = 2131755336;
    public static final int moments_topic_filter_title = 2131755339;

    // menu
    public static final int moments_menu_clear = 2131755326;
    /**
     * The ids run clear 2131755326, next 2131755328, complete 2131755327, so next and complete are
     * declared in reverse numeric order.
     */
    public static final int moments_menu_next = 2131755328;
    public static final int moments_menu_complete = 2131755327;

    public static final int moments_preview_title = 2131755338;
    public static final int moments_post_add_image = 2131755331;

    public static final int moments_delivery_load_all = 2131755320;
    public static final int moments_comment = 2131755317;

    /**
     * The five ucrop_ ids take 2131755525 to 2131755529 but are declared hint first and error
     * last. LayoutIds.ucrop_menu_activity lies in the layout range and must not be swapped with
     * them.
     */
    public static final int ucrop_mutate_exception_hint = 2131755529;

    public static final int ucrop_menu_crop = 2131755528;
    public static final int ucrop_label_edit_photo = 2131755526;
    public static final int ucrop_label_original = 2131755527;
    public static final int ucrop_error_input_data_is_absent = 2131755525;

    /**
     * btg_guide_sub_0 to btg_guide_sub_3 hold 2131755092 to 2131755095 in suffix order, one apart.
     * They are four separate constants, and nothing here maps an index to one of them.
     */
    public static final int btg_guide_sub_0 = 2131755092;
    public static final int btg_guide_sub_1 = 2131755093;
    public static final int btg_guide_sub_2 = 2131755094;
    public static final int btg_guide_sub_3 = 2131755095;

    /**
     * The other btg_ ids are declared in no numeric order; for example, btg_restart_log_title,
     * 2131755118, comes before btg_login_do, 2131755098. Together they span 2131755088 to
     * 2131755123.
     */
    public static final int btg_restart_log_title = 2131755118;
    public static final int btg_login_do = 2131755098;
    public static final int btg_login_username = 2131755104;
    public static final int btg_login_password = 2131755100;
    public static final int btg_login_captcha = 2131755096;
    public static final int btg_login_captcha_needed = 2131755097;
    public static final int btg_global_got_it = 2131755091;
    public static final int btg_global_cancel = 2131755088;
    public static final int btg_global_confirm = 2131755089;
    public static final int btg_global_error = 2131755090;
    public static final int btg_login_failed = 2131755099;
    public static final int btg_login_password_empty = 2131755101;
    public static final int btg_login_progress = 2131755102;
    public static final int btg_login_succeed = 2131755103;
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
    public static final int btg_tag_menu_delete = 2131755119;
    public static final int btg_tag_menu_edit = 2131755120;
    public static final int btg_tag_menu_info = 2131755121;
    public static final int btg_tag_num_max = 2131755122;
    public static final int btg_tag_num_min = 2131755123;

    /**
     * In this abc_ run the declared order matches the values: each line is one above the last,
     * giving thirty-nine ids from 2131755008 to 2131755046.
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
    public static final int appbar_scrolling_view_behavior = 2131755075;

    public static final int bottom_sheet_behavior = 2131755087;

    /**
     * The two character_counter ids are adjacent. The path_password_eye ids, split between here
     * and a block further down, run 2131755367 to 2131755370.
     */
    public static final int character_counter_content_description = 2131755134;
    public static final int character_counter_pattern = 2131755135;
    public static final int password_toggle_content_description = 2131755366;
    public static final int path_password_eye = 2131755367;

    public static final int permission_camera_title = 2131755375;
    public static final int permission_camera_message = 2131755374;
    public static final int permission_alert_window_title = 2131755373;
    public static final int permission_alert_window_message = 2131755372;
    public static final int permission_notification_title = 2131755381;
    public static final int permission_notification_message = 2131755380;

    /**
     * no_more, 2131755361, and recycler_no_more, 2131755388, are distinct ids. The four recycler_
     * ids are consecutive, from 2131755386 to 2131755389.
     */
    public static final int no_more = 2131755361;
    public static final int recycler_load_more = 2131755386;
    public static final int recycler_loading = 2131755387;
    public static final int recycler_no_more = 2131755388;
    public static final int recycler_no_network = 2131755389;
    public static final int status_bar_notification_info_overflow = 2131755446;

    public static final int title_album = 2131755451;


    /**
     * This upsdk_ block is unordered; for example, checking_update_prompt, 2131755543, is declared
     * before app_dl_installing, 2131755538. With the six below it, the twenty-three upsdk_ ids
     * take each value from 2131755538 to 2131755560 once.
     */
    public static final int upsdk_checking_update_prompt = 2131755543;
    public static final int upsdk_app_dl_installing = 2131755538;
    public static final int upsdk_app_version = 2131755541;
    public static final int upsdk_app_size = 2131755540;
    public static final int upsdk_app_download_info_new = 2131755539;
    public static final int upsdk_cancel = 2131755542;
    public static final int upsdk_detail = 2131755546;
    public static final int upsdk_install = 2131755548;
    public static final int upsdk_ota_force_cancel_new = 2131755552;
    public static final int upsdk_ota_notify_updatebtn = 2131755553;
    public static final int upsdk_ota_title = 2131755554;
    public static final int upsdk_update_check_no_new_version = 2131755559;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131755556;
    public static final int upsdk_third_app_dl_sure_cancel_download = 2131755558;
    public static final int upsdk_updating = 2131755560;
    public static final int upsdk_storage_utils = 2131755555;
    public static final int upsdk_getting_message_fail_prompt_toast = 2131755547;

    public static final int upsdk_third_app_dl_install_failed = 2131755557;
    public static final int upsdk_connect_server_fail_prompt_toast = 2131755545;
    public static final int upsdk_no_available_network_prompt_toast = 2131755549;
    public static final int upsdk_ota_app_name = 2131755550;
    public static final int upsdk_ota_cancel = 2131755551;
    public static final int upsdk_choice_update = 2131755544;

    /**
     * Values rise with declaration from 2131755203 to 2131755226, except hms_cancel, 2131755207,
     * which is placed after hms_retry. hms_push_channel, 2131755221, declared below, takes the
     * remaining value in that span.
     */
    public static final int hms_abort = 2131755203;
    public static final int hms_abort_message = 2131755204;
    public static final int hms_bindfaildlg_message = 2131755205;
    public static final int hms_bindfaildlg_title = 2131755206;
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
    public static final int hms_retry = 2131755222;
    public static final int hms_cancel = 2131755207;
    public static final int hms_update = 2131755223;
    public static final int hms_update_message = 2131755224;
    public static final int hms_update_message_new = 2131755225;
    public static final int hms_update_title = 2131755226;

    public static final int durationformatlong = 2131755162;

    public static final int hms_push_channel = 2131755221;
    public static final int notify_counts = 2131755362;

    public static final int offline_tis = 2131755363;
    public static final int offline_title = 2131755364;

    public static final int common_server_down = 2131755140;

    public static final int gt3_geetest_analyzing = 2131755188;
    public static final int gt3_geetest_checking = 2131755189;
    public static final int gt3_geetest_click = 2131755190;
    public static final int gt3_geetest_closed = 2131755191;
    public static final int gt3_geetest_http_error = 2131755192;
    public static final int gt3_geetest_http_timeout = 2131755193;
    public static final int gt3_geetest_please_verify = 2131755195;
    public static final int gt3_geetest_support = 2131755197;
    public static final int gt3_geetest_try_again = 2131755198;
    public static final int gt3_request_data_error = 2131755199;
    public static final int gt3_request_net_erroe = 2131755200;

    /**
     * The two fab_transformation ids, 2131755176 and 2131755177, are adjacent. The expandable_ ids
     * below them are 2131755173 to 2131755175.
     */
    public static final int fab_transformation_scrim_behavior = 2131755176;
    public static final int fab_transformation_sheet_behavior = 2131755177;

    public static final int hide_bottom_view_on_scroll_behavior = 2131755202;

    public static final int expandable_collapse = 2131755173;
    public static final int expandable_expand = 2131755174;
    public static final int expandable_full = 2131755175;
    public static final int mtrl_chip_close_icon_content_description = 2131755342;
    public static final int path_password_eye_mask_strike_through = 2131755368;
    public static final int path_password_eye_mask_visible = 2131755369;
    public static final int path_password_strike_through = 2131755370;
    public static final int search_menu_title = 2131755414;

    public static final int moments_comment_header_hint = 2131755318;

    public static final int moments_delivery_title = 2131755321;
    public static final int moments_delivery_unread_limit = 2131755322;

    public static final int title_activity_server_down = 2131755450;
    /**
     * permission_location_title, 2131755379, is one above permission_location_message, 2131755378,
     * the same title-over-message step as the other permission pairs.
     */
    public static final int permission_location_title = 2131755379;
    public static final int permission_location_message = 2131755378;
}
