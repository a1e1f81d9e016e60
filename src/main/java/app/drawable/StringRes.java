/*
 * Holds one public static final int per name, with values rising strictly in declaration order
 * from 2131755008 to 2131755580, with gaps. Declaration order follows the names alphabetically.
 * Most fields get their value in the declaration, so they are compile-time constants that javac
 * copies into every class that reads them; a change to one of them reaches those classes only when
 * they are recompiled. The other 45 are blank finals that the static block at the end assigns, so
 * callers read them from this class at run time.
 */
package app.drawable;

/**
 * The class is final and declares no constructor, so it cannot be subclassed but still has Java's
 * implicit public no-argument constructor. It holds no instance state, so its fields are read
 * through the class name.
 */
public final class StringRes {

	/**
	 * This first run steps by one, from 2131755008 here to 2131755046 at
	 * abc_toolbar_collapse_description: 39 fields on 39 adjacent values.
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
	 * The values jump here from 2131755046 to 2131755067, so no field in this class holds any of
	 * the 20 numbers from 2131755047 to 2131755066.
	 */
	public static final int app_id_number_copy = 2131755067;

	/**
	 * app_name has no initializer, so it is a blank final and not a constant expression. Code that
	 * reads it compiles to a field access, and it cannot be a switch case label. The static block
	 * sets it to 2131755070, between app_id_number_copy (2131755067) and app_notification_groupId
	 * (2131755072), so the rising order still holds.
	 */
	public static final int app_name;

	public static final int app_notification_groupId = 2131755072;

	public static final int appbar_scrolling_view_behavior = 2131755075;

	public static final int audio_record_failed = 2131755078;

	public static final int audio_record_is_calling = 2131755079;

	public static final int audio_record_is_live = 2131755080;

	public static final int bind_certification_negative = 2131755086;

	public static final int bottom_sheet_behavior = 2131755087;

	/**
	 * The btg_ fields run without a gap from 2131755088 to 2131755123, 36 fields on 36 values, and
	 * carry on directly from bottom_sheet_behavior at 2131755087.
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
	 * cancel is a blank final. The static block sets it to 2131755132, which fits between
	 * btg_tag_num_min (2131755123) and change (2131755133).
	 */
	public static final int cancel;

	public static final int change = 2131755133;

	public static final int character_counter_content_description = 2131755134;

	public static final int character_counter_pattern = 2131755135;

	public static final int common_dialog_moments_diss_tips = 2131755139;

	public static final int common_server_down = 2131755140;

	/**
	 * confirm, contains_weiyu_tips and crop_photo_failed are blank finals. The static block gives
	 * them 2131755142, 2131755143 and 2131755147.
	 */
	public static final int confirm;

	public static final int contains_weiyu_tips;

	public static final int crop_photo_failed;

	public static final int durationformatlong = 2131755162;

	public static final int empty_action_relationship = 2131755166;

	/**
	 * The static block sets empty_lives to 2131755169, between empty_action_relationship
	 * (2131755166) and empty_relationship (2131755171).
	 */
	public static final int empty_lives;

	public static final int empty_relationship = 2131755171;

	/**
	 * err_http_req gets 2131755172 in the static block, one below expandable_collapse.
	 */
	public static final int err_http_req;

	public static final int expandable_collapse = 2131755173;

	public static final int expandable_expand = 2131755174;

	public static final int expandable_full = 2131755175;

	public static final int fab_transformation_scrim_behavior = 2131755176;

	public static final int fab_transformation_sheet_behavior = 2131755177;

	/**
	 * The gt3_ fields take 13 adjacent values, 2131755188 to 2131755200.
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

	public static final int hide_bottom_view_on_scroll_behavior = 2131755202;

	/**
	 * The hms_ run takes 24 adjacent values, 2131755203 to 2131755226. Its first value is one
	 * above hide_bottom_view_on_scroll_behavior.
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
	 * in_review is a blank final. The static block gives it 2131755232, two below
	 * index_recommend_rank.
	 */
	public static final int in_review;

	public static final int index_recommend_rank = 2131755234;

	public static final int lark_live_grad_red_envelope_message = 2131755247;

	public static final int like_broadcasting_station = 2131755253;

	public static final int live_background = 2131755254;

	public static final int live_background_tips = 2131755255;

	public static final int live_cover = 2131755260;

	public static final int live_cover_background = 2131755261;

	/**
	 * live_cover_save_tips is assigned 2131755262 in the static block. That fills the slot between
	 * live_cover_background (2131755261) and live_cover_tips (2131755263).
	 */
	public static final int live_cover_save_tips;

	public static final int live_cover_tips = 2131755263;

	/**
	 * live_cp (2131755264) and live_fresh (2131755266) are set in the static block. They alternate
	 * with live_create_upload_title (2131755265) and live_game_dice (2131755267), which are
	 * initialized in their declarations.
	 */
	public static final int live_cp;

	public static final int live_create_upload_title = 2131755265;

	public static final int live_fresh;

	public static final int live_game_dice = 2131755267;

	public static final int live_game_dice_three = 2131755268;

	public static final int live_game_finger_guessing = 2131755269;

	public static final int live_game_lantern = 2131755270;

	public static final int live_guard = 2131755271;

	public static final int live_input_tips = 2131755272;

	public static final int live_kicked_msg = 2131755275;

	public static final int live_label_current = 2131755276;

	public static final int live_label_default = 2131755277;

	public static final int live_label_guide = 2131755278;

	public static final int live_label_label = 2131755279;

	public static final int live_label_list_empty = 2131755280;

	public static final int live_label_tips = 2131755281;

	public static final int live_label_title = 2131755282;

	/**
	 * The ten blank finals from here through live_ordinary_red_envelope_hint take the adjacent
	 * values 2131755283 to 2131755292, all assigned in the static block.
	 */
	public static final int live_location_closed;

	public static final int live_location_open;

	public static final int live_lucky_red_envelope_hint;

	public static final int live_message_guide_billboard;

	public static final int live_message_guide_gift;

	public static final int live_message_guide_like;

	public static final int live_message_guide_mengxin;

	public static final int live_message_guide_share;

	public static final int live_nearby_empty_hint_1;

	public static final int live_ordinary_red_envelope_hint;

	/**
	 * From here to live_timed_red_envelope_hint the two kinds of field mix. live_scp is 2131755293
	 * from the static block, live_start and live_start_create are 2131755294 and 2131755295 by
	 * declaration, and the next four blank finals take 2131755296 to 2131755299.
	 */
	public static final int live_scp;

	public static final int live_start = 2131755294;

	public static final int live_start_create = 2131755295;

	public static final int live_svcp;

	public static final int live_svicp;

	public static final int live_system_message;

	public static final int live_timed_red_envelope_hint;

	public static final int live_topic_edit_tips = 2131755300;

	public static final int live_topic_random = 2131755301;

	/**
	 * The two live_video_record_ blank finals get 2131755302 and 2131755303. These follow
	 * live_topic_random at 2131755301.
	 */
	public static final int live_video_record_cancel;

	public static final int live_video_record_tips;

	/**
	 * The values jump again, from 2131755303 to 2131755342, so the 38 numbers from 2131755304 to
	 * 2131755341 belong to no field here.
	 */
	public static final int mtrl_chip_close_icon_content_description = 2131755342;

	public static final int network_disabled = 2131755359;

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

	/**
	 * Both permission_location_ fields are blank finals set to 2131755378 and 2131755379. They sit
	 * between permission_dialog_confirm (2131755377) and permission_notification_message
	 * (2131755380).
	 */
	public static final int permission_location_message;

	public static final int permission_location_title;

	public static final int permission_notification_message = 2131755380;

	public static final int permission_notification_title = 2131755381;

	public static final int permission_record_message = 2131755382;

	public static final int permission_record_title = 2131755383;

	/**
	 * pick_photo_failed is assigned 2131755384 in the static block, and 2131755385 is left unused
	 * before recycler_load_more.
	 */
	public static final int pick_photo_failed;

	public static final int recycler_load_more = 2131755386;

	public static final int recycler_loading = 2131755387;

	public static final int recycler_no_more = 2131755388;

	public static final int recycler_no_network = 2131755389;

	public static final int search_menu_title = 2131755414;

	public static final int status_bar_notification_info_overflow = 2131755446;

	public static final int title_activity_server_down = 2131755450;

	public static final int title_album = 2131755451;

	public static final int title_live_billboard = 2131755472;

	/**
	 * The two blank finals title_live_billboard_consume and title_live_billboard_income get
	 * 2131755473 and 2131755474, the values right after title_live_billboard.
	 */
	public static final int title_live_billboard_consume;

	public static final int title_live_billboard_income;

	public static final int title_network_help = 2131755489;

	public static final int title_recharge = 2131755494;

	public static final int title_spam = 2131755502;

	public static final int toast_charge_empty_productId = 2131755511;

	/**
	 * toast_copy_live_url (2131755512) and toast_location_failed (2131755514) come from the static
	 * block, and 2131755513 is left unused between them.
	 */
	public static final int toast_copy_live_url;

	public static final int toast_location_failed;

	public static final int toast_new_finance_pay_successful = 2131755515;

	/**
	 * The static block sets toast_qq_not_installed to 2131755517 and toast_social_share_failed to
	 * 2131755520. The second sits between the share cancel (2131755519) and success (2131755521)
	 * fields.
	 */
	public static final int toast_qq_not_installed;

	public static final int toast_social_share_cancel = 2131755519;

	public static final int toast_social_share_failed;

	public static final int toast_social_share_success = 2131755521;

	/**
	 * toast_unknown_url and the two installed-check toasts after it take 2131755522 to 2131755524
	 * from the static block. The next value, 2131755525, belongs to
	 * ucrop_error_input_data_is_absent.
	 */
	public static final int toast_unknown_url;

	public static final int toast_wechat_not_installed;

	public static final int toast_weibo_not_installed;

	public static final int ucrop_error_input_data_is_absent = 2131755525;

	public static final int ucrop_label_edit_photo = 2131755526;

	public static final int ucrop_label_original = 2131755527;

	public static final int ucrop_menu_crop = 2131755528;

	public static final int ucrop_mutate_exception_hint = 2131755529;

	/**
	 * upload_photo_failed and uploading_photo are blank finals set to 2131755536 and 2131755537.
	 * The upsdk_ run starts at the next value.
	 */
	public static final int upload_photo_failed;

	public static final int uploading_photo;

	/**
	 * The upsdk_ fields take 23 adjacent values, 2131755538 to 2131755560.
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
	 * The three webview_ blank finals get 2131755574 to 2131755576 from the static block.
	 */
	public static final int webview_cancel_ssl_cert_invalid;

	public static final int webview_confirm_ssl_cert_invalid;

	public static final int webview_error_ssl_cert_invalid;

	/**
	 * The widget_recording_dialog_ fields end the class at 2131755577 to 2131755580, and
	 * 2131755580 is the highest value in it.
	 */
	public static final int widget_recording_dialog_cancel = 2131755577;

	public static final int widget_recording_dialog_move_up = 2131755578;

	public static final int widget_recording_dialog_recording = 2131755579;

	public static final int widget_recording_dialog_short = 2131755580;

	static {
		// The static block runs once, when the class is initialized. Reading any blank final above
		// triggers that, while reading a field initialized in its declaration does not, because
		// that value is inlined. The block assigns each of the 45 blank finals exactly once, and
		// the compiler rejects the class if one is left unassigned or assigned twice.
		app_name = 2131755070;
		cancel = 2131755132;
		confirm = 2131755142;
		contains_weiyu_tips = 2131755143;
		crop_photo_failed = 2131755147;
		empty_lives = 2131755169;
		err_http_req = 2131755172;
		in_review = 2131755232;
		live_cover_save_tips = 2131755262;
		live_cp = 2131755264;
		live_fresh = 2131755266;
		live_location_closed = 2131755283;
		live_location_open = 2131755284;
		live_lucky_red_envelope_hint = 2131755285;
		live_message_guide_billboard = 2131755286;
		live_message_guide_gift = 2131755287;
		live_message_guide_like = 2131755288;
		live_message_guide_mengxin = 2131755289;
		live_message_guide_share = 2131755290;
		live_nearby_empty_hint_1 = 2131755291;
		live_ordinary_red_envelope_hint = 2131755292;
		live_scp = 2131755293;
		// live_svcp and live_svicp skip 2131755294 and 2131755295 because live_start and
		// live_start_create, declared between them and live_scp, hold those values.
		live_svcp = 2131755296;
		live_svicp = 2131755297;
		live_system_message = 2131755298;
		live_timed_red_envelope_hint = 2131755299;
		live_video_record_cancel = 2131755302;
		live_video_record_tips = 2131755303;
		permission_location_message = 2131755378;
		permission_location_title = 2131755379;
		pick_photo_failed = 2131755384;
		title_live_billboard_consume = 2131755473;
		title_live_billboard_income = 2131755474;
		toast_copy_live_url = 2131755512;
		// The assignments keep the same rising order as the declarations. This one skips
		// 2131755513, the number that belongs to no field.
		toast_location_failed = 2131755514;
		toast_qq_not_installed = 2131755517;
		toast_social_share_failed = 2131755520;
		toast_unknown_url = 2131755522;
		toast_wechat_not_installed = 2131755523;
		toast_weibo_not_installed = 2131755524;
		upload_photo_failed = 2131755536;
		uploading_photo = 2131755537;
		webview_cancel_ssl_cert_invalid = 2131755574;
		webview_confirm_ssl_cert_invalid = 2131755575;
		// This is the last and largest value the static block sets.
		webview_error_ssl_cert_invalid = 2131755576;
	}
}
