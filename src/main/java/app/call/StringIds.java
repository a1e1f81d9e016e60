/*
 * Maps string resource names to fixed int ids; the class holds no logic and exposes only public
 * static final int fields. Two kinds of field mix in one list. Fields given a value inline are
 * compile-time constants, so Java copies their values into the code of any class that reads them.
 * Blank finals get their values from the static block at the end, so reading one goes through the
 * field at run time and first initializes this class. Across both kinds the ids rise strictly in
 * declaration order, so no two fields share an id.
 */
package app.call;

/** String resource identifiers. */
public final class StringIds {
    /**
     * Because this is an inline constant, its value is built into callers when they compile.
     * Changing it here without recompiling those callers leaves them using the old id. The same
     * holds for every field that gets its value on its declaration line.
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
     * This field is declared without a value, so Java requires the static block to assign it
     * exactly once; a second assignment or none at all fails to compile. It gets 2131755048, which
     * keeps the rising order between abc_toolbar_collapse_description = 2131755046 and
     * garrotor_edit_label_button = 2131755051. Because it is not a compile-time constant, it
     * cannot serve as a case label in a switch.
     */
    public static final int garrotor_busy_call;
    public static final int garrotor_busy_lark;
    public static final int garrotor_busy_live;
    /**
     * 2131755051 comes directly after garrotor_busy_live = 2131755050, which is assigned in the
     * static block. Inline constants and blank finals share one rising sequence of ids, so a value
     * has to be checked against both kinds.
     */
    public static final int garrotor_edit_label_button = 2131755051;
    /**
     * This is one step above garrotor_edit_label_button, 2131755052 against 2131755051. The next
     * field, garrotor_label_desc, takes 2131755053, and the blank finals below then resume at
     * 2131755054.
     */
    public static final int garrotor_edit_label_desc = 2131755052;
    public static final int garrotor_label_desc = 2131755053;
    /**
     * The static block gives these eight blank finals 2131755054 through 2131755061, one per step
     * in declaration order. They fill the run between garrotor_label_desc at 2131755053 and
     * app_id_number_copy at 2131755067.
     */
    public static final int garrotor_light_message_remote;
    public static final int garrotor_light_message_self;
    public static final int garrotor_light_title_remote;
    public static final int garrotor_light_title_self;
    public static final int garrotor_network_lost_me;
    public static final int garrotor_network_lost_remote;
    public static final int garrotor_network_poor;
    public static final int garrotor_stop_because_network_lost;
    /**
     * Ids here are not consecutive. After garrotor_stop_because_network_lost at 2131755061 the
     * next id is 2131755067, and app_name jumps again from 2131755067 to 2131755070. No field in
     * this class holds the numbers in between, so gaps in this list are normal.
     */
    public static final int app_id_number_copy = 2131755067;
    public static final int app_name = 2131755070;
    public static final int app_notification_groupId = 2131755072;
    public static final int appbar_scrolling_view_behavior = 2131755075;
    /**
     * These four are blank finals again, set in the static block to 2131755078, 2131755079,
     * 2131755080 and 2131755082. The value 2131755081 is skipped between audio_record_is_live and
     * balance_not_enough_will_hungup.
     */
    public static final int audio_record_failed;
    public static final int audio_record_is_calling;
    public static final int audio_record_is_live;
    public static final int balance_not_enough_will_hungup;
    /**
     * Inline constants resume here, continuing the rise from 2131755082 to 2131755087. From this
     * line through btg_tag_num_min, each field is one above the line before, running from
     * 2131755087 to 2131755123.
     */
    public static final int bottom_sheet_behavior = 2131755087;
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
     * These three names match garrotor_busy_call, garrotor_busy_lark and garrotor_busy_live but
     * hold separate ids, 2131755125 to 2131755127 against 2131755048 to 2131755050. Editing one
     * trio leaves the other unchanged. Like that trio, they are blank finals set in the static
     * block.
     */
    public static final int call_busy_call;
    public static final int call_busy_lark;
    public static final int call_busy_live;
    public static final int call_live_online = 2131755128;
    /**
     * The static block sets these three to 2131755129, 2131755130 and 2131755131. Those values
     * come directly after call_live_online = 2131755128 on the line above, so inline and
     * blank-final ids interleave within a single run.
     */
    public static final int calling_incoming_wifi;
    public static final int calling_outgoing_mobile_network;
    public static final int calling_outgoing_wifi;
    public static final int character_counter_content_description = 2131755134;
    public static final int character_counter_pattern = 2131755135;
    public static final int common_dialog_moments_diss_tips = 2131755139;
    public static final int common_server_down = 2131755140;
    public static final int durationformatlong = 2131755162;
    public static final int empty_action_relationship = 2131755166;
    public static final int empty_relationship = 2131755171;
    public static final int expandable_collapse = 2131755173;
    public static final int expandable_expand = 2131755174;
    public static final int expandable_full = 2131755175;
    public static final int fab_transformation_scrim_behavior = 2131755176;
    public static final int fab_transformation_sheet_behavior = 2131755177;
    public static final int feed_food = 2131755178;
    /**
     * This is the only blank final between feed_food at 2131755178 and gt3_geetest_analyzing at
     * 2131755188. The static block gives it 2131755180.
     */
    public static final int friend;
    /**
     * The run from here to gt3_request_net_erroe steps by one, from 2131755188 to 2131755200, and
     * hands_free continues it at 2131755201.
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
    public static final int hands_free = 2131755201;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755202;
    /**
     * This starts another unbroken run, from 2131755203 on this line up to 2131755226 on the
     * update title, followed by home_page at 2131755227.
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
    public static final int home_page = 2131755227;
    /**
     * The static block gives is_calling, is_speaking and like the ids 2131755237, 2131755238 and
     * 2131755252. All three fall between home_page at 2131755227 and live_cp at 2131755264.
     */
    public static final int is_calling;
    public static final int is_speaking;
    public static final int like;
    /**
     * The live_ ids skip values as they rise: 2131755264, 2131755266, 2131755293, 2131755296,
     * 2131755297.
     */
    public static final int live_cp = 2131755264;
    public static final int live_fresh = 2131755266;
    public static final int live_scp = 2131755293;
    public static final int live_svcp = 2131755296;
    public static final int live_svicp = 2131755297;
    public static final int mtrl_chip_close_icon_content_description = 2131755342;
    public static final int music_see_homepage_empty_others = 2131755343;
    /**
     * Inline and blank-final fields alternate closely here. This field gets 2131755344 from the
     * static block, between 2131755343 above and 2131755345 below, and music_see_song_list_add
     * likewise gets 2131755346. Turning one of these into an inline constant, or back, leaves the
     * id unchanged. It does change whether callers copy the value at compile time.
     */
    public static final int music_see_homepage_on_add;
    public static final int music_see_load_hint = 2131755345;
    public static final int music_see_song_list_add;
    public static final int music_see_song_list_empty_others = 2131755347;
    public static final int music_see_upload_fail_analysis;
    public static final int music_see_upload_fail_result;
    public static final int music_see_upload_homepage_hint;
    public static final int music_see_upload_input_add = 2131755351;
    public static final int music_see_upload_input_hint = 2131755352;
    public static final int music_see_upload_send_fail = 2131755353;
    /**
     * The static block fills these three with 2131755354, 2131755355 and 2131755356. Those are the
     * three ids between music_see_upload_send_fail at 2131755353 and the next inline field at
     * 2131755357.
     */
    public static final int music_see_upload_send_loading;
    public static final int music_see_upload_send_success;
    public static final int music_see_upload_song_list_hint;
    public static final int music_see_upload_song_list_qq__hint = 2131755357;
    /**
     * The static block gives this field 2131755359, placing it between
     * music_see_upload_song_list_qq__hint at 2131755357 and no_more at 2131755361.
     */
    public static final int network_disabled;
    public static final int no_more = 2131755361;
    public static final int notify_counts = 2131755362;
    public static final int offline_tis = 2131755363;
    public static final int offline_title = 2131755364;
    public static final int password_toggle_content_description = 2131755366;
    public static final int path_password_eye = 2131755367;
    public static final int path_password_eye_mask_strike_through = 2131755368;
    public static final int path_password_eye_mask_visible = 2131755369;
    public static final int path_password_strike_through = 2131755370;
    public static final int pay_failed = 2131755371;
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
    public static final int recycler_load_more = 2131755386;
    public static final int recycler_loading = 2131755387;
    public static final int recycler_no_more = 2131755388;
    public static final int recycler_no_network = 2131755389;
    public static final int search_menu_title = 2131755414;
    public static final int status_bar_notification_info_overflow = 2131755446;
    public static final int title_activity_server_down = 2131755450;
    public static final int title_album = 2131755451;
    public static final int title_garrotor = 2131755452;
    /**
     * This field's value, 2131755455, comes from the static block and sits between title_garrotor
     * at 2131755452 and title_call_in at 2131755456. The three title_music_see fields below get
     * 2131755486 to 2131755488 the same way, just before title_network_help at 2131755489.
     */
    public static final int title_call_history;
    public static final int title_call_in = 2131755456;
    public static final int title_call_out = 2131755457;
    public static final int title_music_see;
    public static final int title_music_see_upload_homepage;
    public static final int title_music_see_upload_song;
    public static final int title_network_help = 2131755489;
    public static final int title_recharge = 2131755494;
    public static final int title_spam = 2131755502;
    public static final int toast_charge_empty_productId = 2131755511;
    public static final int toast_copy_live_url = 2131755512;
    public static final int toast_new_finance_pay_successful = 2131755515;
    public static final int toast_qq_not_installed = 2131755517;
    /**
     * The static block sets this to 2131755518, filling the single slot between
     * toast_qq_not_installed at 2131755517 and toast_social_share_cancel at 2131755519.
     */
    public static final int toast_send_focus;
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
     * The ids in this group are consecutive, from 2131755538 on this line to 2131755560 on the
     * group's last field.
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
     * At 2131755573, this is the last blank final before the inline run from 2131755574 to
     * 2131755580 that ends with widget_recording_dialog_short.
     */
    public static final int waiting_response;
    public static final int webview_cancel_ssl_cert_invalid = 2131755574;
    public static final int webview_confirm_ssl_cert_invalid = 2131755575;
    public static final int webview_error_ssl_cert_invalid = 2131755576;
    public static final int widget_recording_dialog_cancel = 2131755577;
    public static final int widget_recording_dialog_move_up = 2131755578;
    public static final int widget_recording_dialog_recording = 2131755579;
    public static final int widget_recording_dialog_short = 2131755580;
    /**
     * The final two fields are both blank finals, with ids 2131755581 and 2131755583. So the
     * largest id in the class comes from the static block, not from an inline value.
     */
    public static final int you_are_calling_with_whom;
    public static final int your_balance_is_not_enough_for_calling;

    static {
        // The assignments run in ascending id order, which matches the order in which the fields
        // are declared, so each value can be checked against its neighbours above. While this
        // block runs, a field not yet assigned reads as 0, but only code triggered during this
        // class's initialization could observe that. Once the block completes, every blank final
        // holds its id. Each field declared without a value must appear here exactly once for the
        // class to compile.
        garrotor_busy_call = 2131755048;
        garrotor_busy_lark = 2131755049;
        garrotor_busy_live = 2131755050;
        garrotor_light_message_remote = 2131755054;
        garrotor_light_message_self = 2131755055;
        garrotor_light_title_remote = 2131755056;
        garrotor_light_title_self = 2131755057;
        garrotor_network_lost_me = 2131755058;
        garrotor_network_lost_remote = 2131755059;
        garrotor_network_poor = 2131755060;
        garrotor_stop_because_network_lost = 2131755061;
        audio_record_failed = 2131755078;
        audio_record_is_calling = 2131755079;
        audio_record_is_live = 2131755080;
        balance_not_enough_will_hungup = 2131755082;
        call_busy_call = 2131755125;
        call_busy_lark = 2131755126;
        call_busy_live = 2131755127;
        calling_incoming_wifi = 2131755129;
        calling_outgoing_mobile_network = 2131755130;
        calling_outgoing_wifi = 2131755131;
        friend = 2131755180;
        is_calling = 2131755237;
        is_speaking = 2131755238;
        like = 2131755252;
        music_see_homepage_on_add = 2131755344;
        music_see_song_list_add = 2131755346;
        music_see_upload_fail_analysis = 2131755348;
        music_see_upload_fail_result = 2131755349;
        music_see_upload_homepage_hint = 2131755350;
        music_see_upload_send_loading = 2131755354;
        music_see_upload_send_success = 2131755355;
        music_see_upload_song_list_hint = 2131755356;
        network_disabled = 2131755359;
        title_call_history = 2131755455;
        title_music_see = 2131755486;
        title_music_see_upload_homepage = 2131755487;
        title_music_see_upload_song = 2131755488;
        toast_send_focus = 2131755518;
        waiting_response = 2131755573;
        you_are_calling_with_whom = 2131755581;
        // This is the last assignment and the largest value in the class. A field added after this
        // one must take an id above 2131755583 to keep the rising order.
        your_balance_is_not_enough_for_calling = 2131755583;
    }
}
