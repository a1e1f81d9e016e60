/*
 * Declares named int constants for string entries. Each is a static final int with a literal
 * initializer, so it is a compile-time constant. The compiler copies each value into every class
 * that reads it, so a changed number reaches those readers only after they are recompiled, and
 * reading a field does not even initialize this class. Values span 2131755008 to 2131755580 and
 * mostly rise with declaration order, with prefix groups such as abc_, btg_, hms_ and upsdk_ kept
 * together. Several ranges are skipped and a few entries sit away from their numeric neighbours,
 * so look ids up by name or value, never by position.
 */
package app.res.drawable2;

/**
 * The class is final and declares no constructor, so the implicit public no-argument constructor
 * still exists, but an instance has no fields of its own and every member is static. Because these
 * fields are constant expressions, they may serve as case labels in a switch over an int, and two
 * labels with equal values there would fail to compile.
 */
public final class StringResourceIds {

    /**
     * From here to abc_toolbar_collapse_description the values run without a break from 2131755008
     * to 2131755046, 39 names for 39 numbers. Each id is therefore 2131755008 plus its position in
     * the run; for example, abc_capital_off is 2131755008 + 6 = 2131755014. A new entry needs a
     * number outside this run, since every number inside it is taken.
     */
    public static final int abc_action_bar_home_description       = 2131755008;
    public static final int abc_action_bar_up_description         = 2131755009;
    public static final int abc_action_menu_overflow_description  = 2131755010;
    public static final int abc_action_mode_done                  = 2131755011;
    public static final int abc_activity_chooser_view_see_all     = 2131755012;
    public static final int abc_activitychooserview_choose_application = 2131755013;
    public static final int abc_capital_off                       = 2131755014;
    public static final int abc_capital_on                        = 2131755015;
    public static final int abc_font_family_body_1_material       = 2131755016;
    public static final int abc_font_family_body_2_material       = 2131755017;
    public static final int abc_font_family_button_material       = 2131755018;
    public static final int abc_font_family_caption_material      = 2131755019;
    public static final int abc_font_family_display_1_material    = 2131755020;
    public static final int abc_font_family_display_2_material    = 2131755021;
    public static final int abc_font_family_display_3_material    = 2131755022;
    public static final int abc_font_family_display_4_material    = 2131755023;
    public static final int abc_font_family_headline_material     = 2131755024;
    public static final int abc_font_family_menu_material         = 2131755025;
    public static final int abc_font_family_subhead_material      = 2131755026;
    public static final int abc_font_family_title_material        = 2131755027;
    public static final int abc_menu_alt_shortcut_label           = 2131755028;
    public static final int abc_menu_ctrl_shortcut_label          = 2131755029;
    public static final int abc_menu_delete_shortcut_label        = 2131755030;
    public static final int abc_menu_enter_shortcut_label         = 2131755031;
    public static final int abc_menu_function_shortcut_label      = 2131755032;
    public static final int abc_menu_meta_shortcut_label          = 2131755033;
    public static final int abc_menu_shift_shortcut_label         = 2131755034;
    public static final int abc_menu_space_shortcut_label         = 2131755035;
    public static final int abc_menu_sym_shortcut_label           = 2131755036;
    public static final int abc_prepend_shortcut_label            = 2131755037;
    public static final int abc_search_hint                       = 2131755038;
    public static final int abc_searchview_description_clear      = 2131755039;
    public static final int abc_searchview_description_query      = 2131755040;
    public static final int abc_searchview_description_search     = 2131755041;
    public static final int abc_searchview_description_submit     = 2131755042;
    public static final int abc_searchview_description_voice      = 2131755043;
    public static final int abc_shareactionprovider_share_with    = 2131755044;
    public static final int abc_shareactionprovider_share_with_application = 2131755045;
    public static final int abc_toolbar_collapse_description      = 2131755046;
    /**
     * The 16 values from 2131755047 to 2131755062 have no name in this class, so app_id starts a
     * fresh run. From app_id to appbar_scrolling_view_behavior the values are contiguous again,
     * 2131755063 to 2131755075, 13 names for 13 numbers.
     */
    public static final int app_id                                = 2131755063;
    public static final int app_id_login                          = 2131755064;
    public static final int app_id_login_tips                     = 2131755065;
    public static final int app_id_number                         = 2131755066;
    public static final int app_id_number_copy                    = 2131755067;
    public static final int app_id_number_delete_tips             = 2131755068;
    public static final int app_id_register_tips                  = 2131755069;
    public static final int app_name                              = 2131755070;
    public static final int app_name_app                          = 2131755071;
    public static final int app_notification_groupId              = 2131755072;
    public static final int app_user_agreement                    = 2131755073;
    public static final int app_user_agreement_tips               = 2131755074;
    public static final int appbar_scrolling_view_behavior        = 2131755075;
    /**
     * 2131755076 and 2131755077 are not declared, so the three audio_record_ entries occupy
     * 2131755078 to 2131755080.
     */
    public static final int audio_record_failed                    = 2131755078;
    public static final int audio_record_is_calling               = 2131755079;
    public static final int audio_record_is_live                  = 2131755080;
    /**
     * bottom_sheet_behavior, at 2131755087, is one below btg_global_cancel (2131755088), so the
     * blank separator that follows it only divides prefixes and is no numeric boundary. The six
     * values 2131755081 to 2131755086 are not declared.
     */
    public static final int bottom_sheet_behavior                 = 2131755087;

    /**
     * The btg_ entries, together with btn_code_verification, run unbroken from 2131755088 to
     * 2131755124, 37 names for 37 numbers. So btg_login_do, the eleventh, is 2131755088 + 10 =
     * 2131755098.
     */
    public static final int btg_global_cancel                     = 2131755088;
    public static final int btg_global_confirm                    = 2131755089;
    public static final int btg_global_error                      = 2131755090;
    public static final int btg_global_got_it                     = 2131755091;
    public static final int btg_guide_sub_0                       = 2131755092;
    public static final int btg_guide_sub_1                       = 2131755093;
    public static final int btg_guide_sub_2                       = 2131755094;
    public static final int btg_guide_sub_3                       = 2131755095;
    public static final int btg_login_captcha                     = 2131755096;
    public static final int btg_login_captcha_needed              = 2131755097;
    public static final int btg_login_do                          = 2131755098;
    public static final int btg_login_failed                      = 2131755099;
    public static final int btg_login_password                    = 2131755100;
    public static final int btg_login_password_empty              = 2131755101;
    public static final int btg_login_progress                    = 2131755102;
    public static final int btg_login_succeed                     = 2131755103;
    public static final int btg_login_username                    = 2131755104;
    public static final int btg_login_username_empty              = 2131755105;
    public static final int btg_logout_confirm                    = 2131755106;
    public static final int btg_logout_do                         = 2131755107;
    public static final int btg_logout_my_issue                   = 2131755108;
    public static final int btg_logout_title                      = 2131755109;
    public static final int btg_quick_signin_del                  = 2131755110;
    public static final int btg_quick_signin_desc                 = 2131755111;
    public static final int btg_quick_signin_title                = 2131755112;
    public static final int btg_report_discard_alert              = 2131755113;
    public static final int btg_report_start                      = 2131755114;
    public static final int btg_report_tag_bug                    = 2131755115;
    public static final int btg_report_tag_hint                   = 2131755116;
    public static final int btg_report_tag_improve                = 2131755117;
    public static final int btg_restart_log_title                 = 2131755118;
    public static final int btg_tag_menu_delete                   = 2131755119;
    public static final int btg_tag_menu_edit                     = 2131755120;
    public static final int btg_tag_menu_info                     = 2131755121;
    public static final int btg_tag_num_max                       = 2131755122;
    public static final int btg_tag_num_min                       = 2131755123;
    public static final int btn_code_verification                 = 2131755124;
    /**
     * The nine values 2131755125 to 2131755133 are skipped after btn_code_verification, so the
     * character_counter_ pair starts at 2131755134. Then 2131755136 to 2131755138 are skipped
     * before common_dialog_moments_diss_tips.
     */
    public static final int character_counter_content_description = 2131755134;
    public static final int character_counter_pattern             = 2131755135;
    public static final int common_dialog_moments_diss_tips       = 2131755139;
    public static final int common_server_down                    = 2131755140;
    /**
     * These two label_ entries break ascending order: they hold 2131755241 and 2131755242 but sit
     * between common_server_down (2131755140) and complete_profile_tips (2131755141). Anything
     * that assumes declaration order equals numeric order, such as a binary search over this list,
     * would misplace them.
     */
    public static final int label_number_limit_tip                = 2131755241;
    public static final int label_single_selection_tip            = 2131755242;
    /**
     * Numeric order resumes here, since 2131755141 directly follows common_server_down's
     * 2131755140. The label_ pair above is the only thing interrupting that sequence.
     */
    public static final int complete_profile_tips                 = 2131755141;
    /**
     * A 19-value gap, 2131755142 to 2131755160, separates complete_profile_tips from done. Then
     * done, durationformatlong and edit take 2131755161 to 2131755163.
     */
    public static final int done                                  = 2131755161;
    public static final int durationformatlong                    = 2131755162;
    public static final int edit                                  = 2131755163;
    /**
     * The empty_ pair is not consecutive: empty_action_relationship is 2131755166 and
     * empty_relationship is 2131755171, with 2131755167 to 2131755170 undeclared, so neither can
     * be derived from the other by adding one.
     */
    public static final int empty_action_relationship             = 2131755166;
    public static final int empty_relationship                    = 2131755171;
    public static final int err_http_req                          = 2131755172;
    public static final int expandable_collapse                   = 2131755173;
    public static final int expandable_expand                     = 2131755174;
    public static final int expandable_full                       = 2131755175;
    public static final int fab_transformation_scrim_behavior     = 2131755176;
    public static final int fab_transformation_sheet_behavior     = 2131755177;
    /**
     * 2131755178 and 2131755180 are not declared, so format_error_phone_number is 2131755179 and
     * gender_can_not_change_tip is 2131755181. get_voice_verification_code follows directly at
     * 2131755182.
     */
    public static final int format_error_phone_number             = 2131755179;
    public static final int gender_can_not_change_tip             = 2131755181;
    public static final int get_voice_verification_code           = 2131755182; /* 获取语音验证码 */
    /**
     * The gt3_ entries fill 2131755188 to 2131755200 without gaps, 13 names for 13 numbers, after
     * the five undeclared values 2131755183 to 2131755187. gt3_request_net_erroe closes the run at
     * 2131755200.
     */
    public static final int gt3_geetest_analyzing                 = 2131755188;
    public static final int gt3_geetest_checking                  = 2131755189;
    public static final int gt3_geetest_click                     = 2131755190;
    public static final int gt3_geetest_closed                    = 2131755191;
    public static final int gt3_geetest_http_error                = 2131755192;
    public static final int gt3_geetest_http_timeout              = 2131755193;
    public static final int gt3_geetest_pass                      = 2131755194;
    public static final int gt3_geetest_please_verify             = 2131755195;
    public static final int gt3_geetest_success                   = 2131755196;
    public static final int gt3_geetest_support                   = 2131755197;
    public static final int gt3_geetest_try_again                 = 2131755198;
    public static final int gt3_request_data_error                = 2131755199;
    public static final int gt3_request_net_erroe                 = 2131755200;
    /**
     * 2131755201 is the only undeclared number between gt3_request_net_erroe and this entry, and
     * the hms_ run starts right after it.
     */
    public static final int hide_bottom_view_on_scroll_behavior   = 2131755202;
    /**
     * The hms_ block runs contiguously from 2131755203 to 2131755226, 24 entries. So hms_install,
     * the seventeenth, is 2131755203 + 16 = 2131755219.
     */
    public static final int hms_abort                             = 2131755203;
    public static final int hms_abort_message                     = 2131755204;
    public static final int hms_bindfaildlg_message               = 2131755205;
    public static final int hms_bindfaildlg_title                 = 2131755206;
    public static final int hms_cancel                            = 2131755207;
    public static final int hms_check_failure                     = 2131755208;
    public static final int hms_check_no_update                   = 2131755209;
    public static final int hms_checking                          = 2131755210;
    public static final int hms_confirm                           = 2131755211;
    public static final int hms_download_failure                  = 2131755212;
    public static final int hms_download_no_space                 = 2131755213;
    public static final int hms_download_retry                    = 2131755214;
    public static final int hms_downloading                       = 2131755215;
    public static final int hms_downloading_loading               = 2131755216;
    public static final int hms_downloading_new                   = 2131755217;
    public static final int hms_gamebox_name                      = 2131755218;
    public static final int hms_install                           = 2131755219;
    public static final int hms_install_message                   = 2131755220;
    public static final int hms_push_channel                      = 2131755221;
    public static final int hms_retry                             = 2131755222;
    public static final int hms_update                            = 2131755223;
    public static final int hms_update_message                    = 2131755224;
    public static final int hms_update_message_new                = 2131755225;
    public static final int hms_update_title                      = 2131755226;
    /**
     * This entry is declared among unrelated names, but its value, 2131755401, is one below search
     * (2131755402), so its position does not follow its value. It carries the same note as
     * title_register, but that field is 2131755497, so the two ids are not interchangeable.
     */
    public static final int register_done                         = 2131755401; /* 注册*/
    /**
     * Leaving register_done aside, ascending order continues from hms_update_title (2131755226) to
     * this 2131755235, with 2131755227 to 2131755234 undeclared.
     */
    public static final int input_text_length_over_limit          = 2131755235;
    /**
     * The live_ entries are widely spaced (2131755264, 2131755266, 2131755293, 2131755296,
     * 2131755297), so most numbers between them have no name here. live_svcp and live_svicp are
     * one apart.
     */
    public static final int live_cp                               = 2131755264;
    public static final int live_fresh                            = 2131755266;
    public static final int live_scp                              = 2131755293;
    public static final int live_svcp                             = 2131755296;
    public static final int live_svicp                            = 2131755297;
    /**
     * login_agree_agreement through me_current_avatar form an unbroken run from 2131755304 to
     * 2131755311, eight names for eight numbers. login_next and the later next carry the same note
     * but hold 2131755307 and 2131755360, so a caller must choose the id it means.
     */
    public static final int login_agree_agreement                 = 2131755304;
    public static final int login_code_obtain                     = 2131755305; /* 获取验证码*/
    public static final int login_hint_nick                       = 2131755306;
    public static final int login_next                            = 2131755307; /* 下一步 */
    public static final int login_user_agreement                  = 2131755308;
    public static final int login_user_agreement_tips             = 2131755309;
    public static final int login_verfication_code_prompt         = 2131755310;
    public static final int me_current_avatar                     = 2131755311;
    /**
     * Each of this entry (2131755315), mtrl_chip_close_icon_content_description (2131755342) and
     * network_disabled (2131755359) follows a skip: 2131755312 to 2131755314, 2131755316 to
     * 2131755341 and 2131755343 to 2131755358 are not declared.
     */
    public static final int mine_copy_account_tips                = 2131755315; /* 复制账号提示*/
    public static final int mtrl_chip_close_icon_content_description = 2131755342;
    public static final int network_disabled                      = 2131755359;
    public static final int next                                  = 2131755360; /* 下一步*/
    public static final int no_more                               = 2131755361;
    public static final int notify_counts                         = 2131755362;
    public static final int offline_tis                           = 2131755363;
    public static final int offline_title                         = 2131755364;
    /**
     * no_more through offline_title take 2131755361 to 2131755364, and 2131755365 is then skipped,
     * so this id is 2131755366 rather than one past offline_title.
     */
    public static final int password_toggle_content_description   = 2131755366;
    /**
     * The four path_password_ entries continue one apart from 2131755367 to 2131755370, and
     * pay_failed goes on with 2131755371 past the blank separator.
     */
    public static final int path_password_eye                     = 2131755367;
    public static final int path_password_eye_mask_strike_through = 2131755368;
    public static final int path_password_eye_mask_visible        = 2131755369;
    public static final int path_password_strike_through          = 2131755370;

    /**
     * pay_failed and the permission_ entries run from 2131755371 to 2131755383 without a skip. For
     * the alert_window, camera, location, notification and record topics, the _message id is one
     * below the _title id; for example, camera is 2131755374 and 2131755375.
     */
    public static final int pay_failed                            = 2131755371;
    public static final int permission_alert_window_message       = 2131755372;
    public static final int permission_alert_window_title         = 2131755373;
    public static final int permission_camera_message             = 2131755374;
    public static final int permission_camera_title               = 2131755375;
    public static final int permission_dialog_cancel              = 2131755376;
    public static final int permission_dialog_confirm             = 2131755377;
    public static final int permission_location_message           = 2131755378;
    public static final int permission_location_title             = 2131755379;
    public static final int permission_notification_message       = 2131755380;
    public static final int permission_notification_title         = 2131755381;
    public static final int permission_record_message             = 2131755382;
    public static final int permission_record_title               = 2131755383;
    /**
     * The recycler_ entries take 2131755386 to 2131755389, after a skip of 2131755384 and
     * 2131755385.
     */
    public static final int recycler_load_more                    = 2131755386;
    public static final int recycler_loading                      = 2131755387;
    public static final int recycler_no_more                      = 2131755388;
    public static final int recycler_no_network                   = 2131755389;
    /**
     * Of the values 2131755390 to 2131755401 before search, only 2131755401 is declared, as
     * register_done further up. From search through search_menu_title the values then run unbroken
     * to 2131755414.
     */
    public static final int search                                = 2131755402;
    public static final int search_buddy                          = 2131755403;
    public static final int search_cluster                        = 2131755404;
    public static final int search_collapse                       = 2131755405;
    public static final int search_empty                          = 2131755406;
    public static final int search_expand                         = 2131755407;
    public static final int search_fan                            = 2131755408;
    public static final int search_favorite                       = 2131755409;
    public static final int search_find_more                      = 2131755410;
    public static final int search_hint_name                      = 2131755411;
    public static final int search_hint_name_id                   = 2131755412;
    public static final int search_lable_tip                      = 2131755413;
    public static final int search_menu_title                     = 2131755414;
    /**
     * search_result jumps to 2131755424, leaving 2131755415 to 2131755423 without a name here.
     * serach_user_tips (2131755427) and set_pwd_format_tips (2131755428) follow after 2131755425
     * and 2131755426 are skipped.
     */
    public static final int search_result                         = 2131755424;
    public static final int serach_user_tips                      = 2131755427;
    public static final int set_pwd_format_tips                   = 2131755428;
    /**
     * social_auth_failed and status_bar_notification_info_overflow are 2131755445 and 2131755446.
     * 2131755447 and 2131755448 are skipped before title_account_login at 2131755449.
     */
    public static final int social_auth_failed                    = 2131755445;
    public static final int status_bar_notification_info_overflow = 2131755446;
    public static final int title_account_login                   = 2131755449;
    public static final int title_activity_server_down            = 2131755450;

    /**
     * The title_ numbers are sparse: title_album is 2131755451 and title_bind_phone is 2131755453,
     * and title_code_login follows at 2131755467, fourteen higher.
     */
    public static final int title_album                           = 2131755451;
    public static final int title_bind_phone                      = 2131755453;
    /**
     * The initializer wraps onto the next line, which changes nothing: the constant is still
     * 2131755467, one below title_code_verification.
     */
    public static final int title_code_login
            = 2131755467;
    public static final int title_code_verification               = 2131755468;
    public static final int title_complete_user_profile           = 2131755469;
    public static final int title_country_code                    = 2131755470;
    public static final int title_login                           = 2131755475;
    public static final int title_login_problem                   = 2131755476; /* 登录遇到问题*/
    public static final int title_modify_password                 = 2131755478; /* 修改密码*/
    /**
     * This entry is eleven above title_modify_password's 2131755478, and from here to
     * title_recharge the values run unbroken from 2131755489 to 2131755494.
     */
    public static final int title_network_help                    = 2131755489;
    public static final int title_password_login                  = 2131755490;
    public static final int title_phone_login                     = 2131755491;
    public static final int title_rebind_phone                    = 2131755492;
    public static final int title_rebind_phone_new                = 2131755493;
    public static final int title_recharge                        = 2131755494;
    public static final int title_register                        = 2131755497; /* 注册*/
    /**
     * title_reset_password, title_reset_pwd and title_set_password are consecutive, 2131755498 to
     * 2131755500, right after title_register. Despite their similar names, title_reset_password
     * and title_reset_pwd are separate ids, one apart.
     */
    public static final int title_reset_password                  = 2131755498;
    public static final int title_reset_pwd                       = 2131755499;
    public static final int title_set_password                    = 2131755500;
    public static final int title_spam                            = 2131755502;
    public static final int title_switch_account                  = 2131755503;
    /**
     * The title_userinfo_ entries take 2131755505 to 2131755509 in a row, and 2131755504, between
     * title_switch_account and them, is not declared.
     */
    public static final int title_userinfo_lable                  = 2131755505;
    public static final int title_userinfo_relationship_list      = 2131755506;
    public static final int title_userinfo_update_motto           = 2131755507;
    public static final int title_userinfo_update_name            = 2131755508;
    public static final int title_userinfo_update_profile         = 2131755509;
    /**
     * From here to voice_captcha_had_been_sent the values climb one at a time except at 2131755536
     * and 2131755537, between update_profile_star and upsdk_app_dl_installing, which are not
     * declared. So toast_ covers 2131755511 to 2131755524, and ucrop_ picks up at 2131755525.
     */
    public static final int toast_charge_empty_productId          = 2131755511;
    public static final int toast_copy_live_url                   = 2131755512;
    public static final int toast_limit_nick                      = 2131755513;
    public static final int toast_location_failed                 = 2131755514;
    public static final int toast_new_finance_pay_successful      = 2131755515;
    public static final int toast_not_huawei_flavor               = 2131755516;
    public static final int toast_qq_not_installed                = 2131755517;
    public static final int toast_send_focus                      = 2131755518;
    public static final int toast_social_share_cancel             = 2131755519;
    public static final int toast_social_share_failed             = 2131755520;
    public static final int toast_social_share_success            = 2131755521;
    public static final int toast_unknown_url                     = 2131755522;
    public static final int toast_wechat_not_installed            = 2131755523;
    public static final int toast_weibo_not_installed             = 2131755524;

    /**
     * The ucrop_ and update_profile_ entries continue from 2131755525 to 2131755535, and
     * update_profile_star, the last of them, is 2131755525 + 10.
     */
    public static final int ucrop_error_input_data_is_absent      = 2131755525;
    public static final int ucrop_label_edit_photo                = 2131755526;
    public static final int ucrop_label_original                  = 2131755527;
    public static final int ucrop_menu_crop                       = 2131755528;
    public static final int ucrop_mutate_exception_hint           = 2131755529;
    public static final int update_profile_lable                  = 2131755530;
    public static final int update_profile_location               = 2131755531;
    public static final int update_profile_music_see              = 2131755532;
    public static final int update_profile_nickname               = 2131755533;
    public static final int update_profile_signature              = 2131755534;
    public static final int update_profile_star                   = 2131755535;

    /**
     * The upsdk_ entries fill 2131755538 to 2131755560, 23 names; for example, upsdk_install is
     * 2131755538 + 10 = 2131755548.
     */
    public static final int upsdk_app_dl_installing               = 2131755538;
    public static final int upsdk_app_download_info_new           = 2131755539;
    public static final int upsdk_app_size                        = 2131755540;
    public static final int upsdk_app_version                     = 2131755541;
    public static final int upsdk_cancel                          = 2131755542;
    public static final int upsdk_checking_update_prompt          = 2131755543;
    public static final int upsdk_choice_update                   = 2131755544;
    public static final int upsdk_connect_server_fail_prompt_toast= 2131755545;
    public static final int upsdk_detail                          = 2131755546;
    public static final int upsdk_getting_message_fail_prompt_toast = 2131755547;
    public static final int upsdk_install                         = 2131755548;
    public static final int upsdk_no_available_network_prompt_toast = 2131755549;
    public static final int upsdk_ota_app_name                    = 2131755550;
    public static final int upsdk_ota_cancel                      = 2131755551;
    public static final int upsdk_ota_force_cancel_new            = 2131755552;
    public static final int upsdk_ota_notify_updatebtn            = 2131755553;
    public static final int upsdk_ota_title                       = 2131755554;
    public static final int upsdk_storage_utils                   = 2131755555;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131755556;
    public static final int upsdk_third_app_dl_install_failed     = 2131755557;
    public static final int upsdk_third_app_dl_sure_cancel_download = 2131755558;
    public static final int upsdk_update_check_no_new_version     = 2131755559;
    public static final int upsdk_updating                        = 2131755560;
    /**
     * These entries carry straight on from upsdk_updating, 2131755561 to 2131755572.
     * user_achievement and user_info_achievement are separate ids, one apart.
     */
    public static final int user_achievement                      = 2131755561;
    public static final int user_info_achievement                 = 2131755562;
    public static final int user_info_lable                       = 2131755563;
    public static final int user_info_location                    = 2131755564;
    public static final int user_info_music_see                   = 2131755565;
    public static final int user_info_music_see_hint              = 2131755566;
    public static final int user_info_name                        = 2131755567;
    public static final int user_info_star                        = 2131755568;
    public static final int user_info_statistics                  = 2131755569;
    public static final int user_live_online                      = 2131755570;
    public static final int user_login_find_password              = 2131755571; /* 找回密码*/
    public static final int voice_captcha_had_been_sent           = 2131755572; /* 已经发送语音验证码*/

    /**
     * A single value, 2131755573, is skipped, and the webview_ and widget_recording_dialog_
     * entries then run unbroken from 2131755574 to 2131755580.
     */
    public static final int webview_cancel_ssl_cert_invalid       = 2131755574;
    public static final int webview_confirm_ssl_cert_invalid      = 2131755575;
    public static final int webview_error_ssl_cert_invalid        = 2131755576;
    public static final int widget_recording_dialog_cancel        = 2131755577;
    public static final int widget_recording_dialog_move_up       = 2131755578;
    public static final int widget_recording_dialog_recording     = 2131755579;
    /**
     * At 2131755580 this is the largest value in the class, 15728067 below the int maximum
     * 2147483647, so every value here fits a positive int.
     */
    public static final int widget_recording_dialog_short         = 2131755580;

}
