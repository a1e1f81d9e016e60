/*
 * Maps names to int ids through public static final int fields, so other code can refer to an id
 * by name instead of by number. Fields with an initializer on their own line are constant
 * variables whose literal the compiler copies into each reader. The 21 blank finals at the end are
 * set in the static initializer and read at run time once this class has initialized. Down the
 * list the values rise with gaps, some filled by the static-block values, and no two fields share
 * a value. Several numbered runs are contiguous, so an offset gives their ids, but the
 * string-sorted level names are not in numeric order.
 */
package app.res.drawable;

/**
 * Being final, the class cannot be subclassed to add or shadow ids. It declares no constructor and
 * no instance fields, so every use goes through the static fields.
 */
public final class DrawableIds {
    /**
     * This field, like every field through zhongguo, is initialized with a literal, so it is a
     * constant variable. The compiler copies the number into each class that reads it, so changing
     * a value here reaches callers only once they are recompiled. Reading such a field does not
     * start initialization of this class, and it may be used in switch case labels and annotation
     * values.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
    public static final int abc_action_bar_item_background_material = 2131230727;
    public static final int abc_btn_borderless_material = 2131230728;
    public static final int abc_btn_check_material = 2131230729;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
    public static final int abc_btn_colored_material = 2131230732;
    public static final int abc_btn_default_mtrl_shape = 2131230733;
    public static final int abc_btn_radio_material = 2131230734;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
    public static final int abc_cab_background_internal_bg = 2131230739;
    public static final int abc_cab_background_top_material = 2131230740;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
    public static final int abc_control_background_material = 2131230742;
    public static final int abc_dialog_material_background = 2131230743;
    public static final int abc_edit_text_material = 2131230744;
    public static final int abc_ic_ab_back_material = 2131230745;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
    public static final int abc_ic_clear_material = 2131230747;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
    public static final int abc_ic_go_search_api_material = 2131230749;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
    public static final int abc_ic_menu_overflow_material = 2131230752;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
    public static final int abc_ic_search_api_material = 2131230756;
    public static final int abc_ic_star_black_16dp = 2131230757;
    public static final int abc_ic_star_black_36dp = 2131230758;
    public static final int abc_ic_star_black_48dp = 2131230759;
    public static final int abc_ic_star_half_black_16dp = 2131230760;
    public static final int abc_ic_star_half_black_36dp = 2131230761;
    public static final int abc_ic_star_half_black_48dp = 2131230762;
    public static final int abc_ic_voice_search_api_material = 2131230763;
    public static final int abc_item_background_holo_dark = 2131230764;
    public static final int abc_item_background_holo_light = 2131230765;
    public static final int abc_list_divider_material = 2131230766;
    public static final int abc_list_divider_mtrl_alpha = 2131230767;
    public static final int abc_list_focused_holo = 2131230768;
    public static final int abc_list_longpressed_holo = 2131230769;
    public static final int abc_list_pressed_holo_dark = 2131230770;
    public static final int abc_list_pressed_holo_light = 2131230771;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
    public static final int abc_list_selector_background_transition_holo_light = 2131230773;
    public static final int abc_list_selector_disabled_holo_dark = 2131230774;
    public static final int abc_list_selector_disabled_holo_light = 2131230775;
    public static final int abc_list_selector_holo_dark = 2131230776;
    public static final int abc_list_selector_holo_light = 2131230777;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
    public static final int abc_popup_background_mtrl_mult = 2131230779;
    public static final int abc_ratingbar_indicator_material = 2131230780;
    public static final int abc_ratingbar_material = 2131230781;
    public static final int abc_ratingbar_small_material = 2131230782;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
    public static final int abc_seekbar_thumb_material = 2131230788;
    public static final int abc_seekbar_tick_mark_material = 2131230789;
    public static final int abc_seekbar_track_material = 2131230790;
    public static final int abc_spinner_mtrl_am_alpha = 2131230791;
    public static final int abc_spinner_textfield_background_material = 2131230792;
    public static final int abc_switch_thumb_material = 2131230793;
    public static final int abc_switch_track_mtrl_alpha = 2131230794;
    public static final int abc_tab_indicator_material = 2131230795;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
    public static final int abc_text_cursor_material = 2131230797;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
    public static final int abc_textfield_default_mtrl_alpha = 2131230805;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_material = 2131230808;
    public static final int abc_vector_test = 2131230809;
    public static final int ali_feedback_common_back_btn_bg = 2131230810;
    public static final int ali_feedback_common_back_btn_normal = 2131230811;
    public static final int ali_feedback_common_back_btn_pressed = 2131230812;
    public static final int ali_feedback_commont_title_btn_text = 2131230813;
    public static final int ali_feedback_ic_element_noresult = 2131230814;
    public static final int ali_feedback_icon_back_white = 2131230815;
    public static final int ali_feedback_icon_more = 2131230816;
    public static final int ali_feedback_icon_redpoint = 2131230817;
    public static final int ali_feedback_popup_bg = 2131230818;
    public static final int ali_feedback_progress_bar_states = 2131230819;
    public static final int ali_feedback_pub_btn_white_nor = 2131230820;
    /**
     * These three take 2131230821 to 2131230823. The next declared value jumps to 2131230830
     * because 2131230824, 2131230825, 2131230826 and 2131230829 are the audio ids set in the
     * static block, and 2131230827 and 2131230828 are held by no field in this class.
     */
    public static final int alianqiu = 2131230821;
    public static final int aodaliya = 2131230822;
    public static final int aomen = 2131230823;
    public static final int avd_hide_password = 2131230830;
    public static final int avd_show_password = 2131230831;
    /**
     * From here to btg_text_white the btg_ ids run unbroken from 2131230832 to 2131230906: 75
     * values for 75 fields. A field added inside this run therefore needs a value from outside it,
     * or two names would share one id.
     */
    public static final int btg_bg_dialog = 2131230832;
    public static final int btg_bg_guide = 2131230833;
    public static final int btg_bg_tag_left = 2131230834;
    public static final int btg_bg_tag_right = 2131230835;
    public static final int btg_btn_arrow_down = 2131230836;
    public static final int btg_btn_blue_rect = 2131230837;
    public static final int btg_btn_blue_rect_normal = 2131230838;
    public static final int btg_btn_blue_rect_pressed = 2131230839;
    public static final int btg_btn_cross = 2131230840;
    public static final int btg_btn_exchange = 2131230841;
    public static final int btg_btn_fab = 2131230842;
    public static final int btg_btn_left = 2131230843;
    /**
     * The four priority buttons are contiguous, so btg_btn_priority_n equals 2131230844 + n for n
     * from 0 to 3. For example, n = 2 gives 2131230846, matching the field two lines below.
     */
    public static final int btg_btn_priority_0 = 2131230844;
    public static final int btg_btn_priority_1 = 2131230845;
    public static final int btg_btn_priority_2 = 2131230846;
    public static final int btg_btn_priority_3 = 2131230847;
    public static final int btg_btn_publish = 2131230848;
    public static final int btg_btn_quick_signin = 2131230849;
    public static final int btg_btn_report = 2131230850;
    public static final int btg_btn_right = 2131230851;
    public static final int btg_btn_tick = 2131230852;
    public static final int btg_btn_user = 2131230853;
    public static final int btg_btn_white_rect = 2131230854;
    public static final int btg_btn_white_rect_normal = 2131230855;
    public static final int btg_btn_white_rect_pressed = 2131230856;
    public static final int btg_icon_account = 2131230857;
    public static final int btg_icon_arrow_down_normal = 2131230858;
    public static final int btg_icon_arrow_down_selected = 2131230859;
    public static final int btg_icon_arrow_left_normal = 2131230860;
    public static final int btg_icon_arrow_left_selected = 2131230861;
    public static final int btg_icon_arrow_right_normal = 2131230862;
    public static final int btg_icon_arrow_right_selected = 2131230863;
    public static final int btg_icon_assistivebutton_submit = 2131230864;
    public static final int btg_icon_assistivebutton_submit_pressed = 2131230865;
    public static final int btg_icon_captcha = 2131230866;
    public static final int btg_icon_checkmark = 2131230867;
    public static final int btg_icon_cross_normal = 2131230868;
    public static final int btg_icon_cross_pressed = 2131230869;
    public static final int btg_icon_exchange_normal = 2131230870;
    public static final int btg_icon_exchange_pressed = 2131230871;
    public static final int btg_icon_invoker_normal = 2131230872;
    public static final int btg_icon_invoker_pressed = 2131230873;
    public static final int btg_icon_issue_type_bug = 2131230874;
    public static final int btg_icon_issue_type_improve = 2131230875;
    public static final int btg_icon_password = 2131230876;
    /**
     * Each priority level has a full, normal and selected icon in that order, three values per
     * level. The id is 2131230877 + 3n + k, where k is 0, 1 or 2 for full, normal or selected. For
     * example, priority 2 selected gives 2131230877 + 6 + 2 = 2131230885.
     */
    public static final int btg_icon_priority_0_full = 2131230877;
    public static final int btg_icon_priority_0_normal = 2131230878;
    public static final int btg_icon_priority_0_selected = 2131230879;
    public static final int btg_icon_priority_1_full = 2131230880;
    public static final int btg_icon_priority_1_normal = 2131230881;
    public static final int btg_icon_priority_1_selected = 2131230882;
    public static final int btg_icon_priority_2_full = 2131230883;
    public static final int btg_icon_priority_2_normal = 2131230884;
    public static final int btg_icon_priority_2_selected = 2131230885;
    public static final int btg_icon_priority_3_full = 2131230886;
    public static final int btg_icon_priority_3_normal = 2131230887;
    public static final int btg_icon_priority_3_selected = 2131230888;
    public static final int btg_icon_quick_signin_normal = 2131230889;
    public static final int btg_icon_quick_signin_selected = 2131230890;
    public static final int btg_icon_report_normal = 2131230891;
    public static final int btg_icon_report_pressed = 2131230892;
    public static final int btg_icon_tag_pin = 2131230893;
    public static final int btg_icon_tag_priority = 2131230894;
    public static final int btg_icon_tick_normal = 2131230895;
    public static final int btg_icon_tick_pressed = 2131230896;
    /**
     * btg_icon_tips_tag_n equals 2131230896 + n for n from 1 to 3, so tips_tag_3 is 2131230899.
     */
    public static final int btg_icon_tips_tag_1 = 2131230897;
    public static final int btg_icon_tips_tag_2 = 2131230898;
    public static final int btg_icon_tips_tag_3 = 2131230899;
    public static final int btg_icon_user_normal = 2131230900;
    public static final int btg_icon_user_pressed = 2131230901;
    public static final int btg_line_horizontal = 2131230902;
    public static final int btg_line_vertical = 2131230903;
    public static final int btg_logo = 2131230904;
    public static final int btg_text_black = 2131230905;
    public static final int btg_text_white = 2131230906;
    /**
     * The value jumps from 2131230906 to 2131230968. No field in this class holds the 61 values
     * between them, so a reverse lookup by number in that range finds no name here.
     */
    public static final int common_album_confirm_selector = 2131230968;
    public static final int common_image_pager_download = 2131230969;
    public static final int common_image_pager_save_bg = 2131230970;
    public static final int common_preview_delete_photo = 2131230971;
    public static final int common_preview_menu_back = 2131230972;
    public static final int common_share_link_big = 2131230973;
    public static final int common_share_qq_big = 2131230974;
    public static final int common_share_qzone_big = 2131230975;
    public static final int common_share_timeline_big = 2131230976;
    public static final int common_share_wechat_big = 2131230977;
    public static final int common_share_weibo_big = 2131230978;
    public static final int common_spam_add_photo = 2131230979;
    public static final int common_spam_add_photo_bg = 2131230980;
    public static final int common_spam_commit_selector = 2131230981;
    public static final int common_spam_content_bg = 2131230982;
    public static final int common_spam_custom_cancel_bg = 2131230983;
    public static final int common_spam_custom_dialog_bg = 2131230984;
    public static final int common_spam_custom_send_bg = 2131230985;
    public static final int common_spam_delete = 2131230986;
    public static final int common_spam_enable_selector = 2131230987;
    public static final int common_spam_reason_selector = 2131230988;
    public static final int common_spam_selected = 2131230989;
    public static final int common_spam_unselected = 2131230990;
    public static final int common_wallet_help = 2131230991;
    public static final int common_wallet_price_bg = 2131230992;
    public static final int common_wallet_product = 2131230993;
    /**
     * deguo takes 2131231007. The value just below it, 2131231006, is default_avatar_chatroom,
     * which is assigned in the static block, so the two groups interleave in value even though
     * they are declared far apart.
     */
    public static final int deguo = 2131231007;
    public static final int design_bottom_navigation_item_background = 2131231008;
    public static final int design_fab_background = 2131231009;
    public static final int design_ic_visibility = 2131231010;
    public static final int design_ic_visibility_off = 2131231011;
    public static final int design_password_eye = 2131231012;
    public static final int design_snackbar_background = 2131231013;
    /**
     * Between design_snackbar_background at 2131231013 and this field lie 29 values, 2131231014 to
     * 2131231042, that no field here uses. Single holes follow at 2131231044 and 2131231046.
     */
    public static final int edittext_clear_content = 2131231043;
    public static final int eluosi = 2131231045;
    public static final int empty_live = 2131231047;
    public static final int entrance_find = 2131231050;
    public static final int entrance_star_match = 2131231051;
    /**
     * In value, faguo at 2131231052 is followed by gender_female at 2131231053 and gender_male at
     * 2131231056, both from the static block. No field in this class holds 2131231054, 2131231055,
     * 2131231057 or 2131231058, so gift_place_holder resumes at 2131231059.
     */
    public static final int faguo = 2131231052;
    public static final int gift_place_holder = 2131231059;
    public static final int gift_self_border_default = 2131231060;
    public static final int gt3_dialog_shape = 2131231061;
    public static final int gt3_lin_bg_shape = 2131231062;
    public static final int gt3_lin_click_shape = 2131231063;
    public static final int gt3_lin_file_shape = 2131231064;
    public static final int gt3_lin_success_shape = 2131231065;
    public static final int gt3_lin_wait_shape = 2131231066;
    public static final int gt3_new_bind_logo = 2131231067;
    public static final int gt3_new_error = 2131231068;
    public static final int gt3logo = 2131231069;
    public static final int hanguo = 2131231070;
    public static final int helan = 2131231071;
    /**
     * The chip ids start at 2131231073 because 2131231072 is taken by ic_default_avatar, which the
     * static block sets; helan above ends at 2131231071.
     */
    public static final int ic_mtrl_chip_checked_black = 2131231073;
    public static final int ic_mtrl_chip_checked_circle = 2131231074;
    public static final int ic_mtrl_chip_close_circle = 2131231075;
    public static final int im_add_member_default = 2131231076;
    public static final int im_add_member_selected = 2131231077;
    public static final int im_add_member_selector = 2131231078;
    /**
     * im_camera at 2131231081 comes after the two audio-play animation ids, 2131231079 and
     * 2131231080, which the static block assigns.
     */
    public static final int im_camera = 2131231081;
    /**
     * 2131231082 and 2131231083 are the chat record view ids from the static block, which is why
     * this value is 2131231084 and not the one right after im_camera.
     */
    public static final int im_chatroom_owner = 2131231084;
    public static final int im_edit_avatar = 2131231085;
    public static final int im_edit_remark = 2131231086;
    public static final int im_expression_delete = 2131231087;
    public static final int im_expression_indicator_bg = 2131231088;
    public static final int im_expression_indicator_pipi = 2131231089;
    public static final int im_expression_indicator_pipi_gif = 2131231090;
    public static final int im_expression_indicator_zhizhang = 2131231091;
    public static final int im_expression_preview_bg = 2131231092;
    public static final int im_greet_audio_bar_bg = 2131231093;
    public static final int im_greet_close = 2131231094;
    public static final int im_greet_dialog_bg = 2131231095;
    public static final int im_greet_diss = 2131231096;
    public static final int im_greet_diss_bg = 2131231097;
    public static final int im_greet_like = 2131231098;
    public static final int im_greet_new_message_bg = 2131231099;
    public static final int im_greet_play_audio_default = 2131231100;
    public static final int im_greet_play_audio_pressed = 2131231101;
    public static final int im_greet_play_audio_selector = 2131231102;
    public static final int im_greet_re_record_bg = 2131231103;
    /**
     * The record animation sits just before its eight frames, and the frames are contiguous.
     * im_greet_record_frame_n is 2131231105 + n for n from 0 to 7, so frame_0 is 2131231105 and
     * frame_7 is 2131231112.
     */
    public static final int im_greet_record_animation = 2131231104;
    public static final int im_greet_record_frame_0 = 2131231105;
    public static final int im_greet_record_frame_1 = 2131231106;
    public static final int im_greet_record_frame_2 = 2131231107;
    public static final int im_greet_record_frame_3 = 2131231108;
    public static final int im_greet_record_frame_4 = 2131231109;
    public static final int im_greet_record_frame_5 = 2131231110;
    public static final int im_greet_record_frame_6 = 2131231111;
    public static final int im_greet_record_frame_7 = 2131231112;
    public static final int im_greet_refresh_list = 2131231113;
    public static final int im_greet_send_audio_bg = 2131231114;
    public static final int im_greet_start_record_default = 2131231115;
    public static final int im_greet_start_record_pressed = 2131231116;
    public static final int im_greet_start_record_selector = 2131231117;
    public static final int im_greet_stop_record_default = 2131231118;
    public static final int im_greet_stop_record_pressed = 2131231119;
    public static final int im_greet_stop_record_selector = 2131231120;
    public static final int im_invite = 2131231121;
    /**
     * The me audio frames form one run across both declaration styles. frame_1 and frame_2 here
     * are 2131231122 and 2131231123, and frame_3 from the static block is 2131231124, so frame_n
     * equals 2131231121 + n for n from 1 to 3.
     */
    public static final int im_message_audio_me_frame_1 = 2131231122;
    public static final int im_message_audio_me_frame_2 = 2131231123;
    /**
     * The other audio frames follow the same pattern: frame_n equals 2131231124 + n. That gives
     * frame_1 2131231125, frame_2 2131231126 and, from the static block, frame_3 2131231127.
     */
    public static final int im_message_audio_other_frame_1 = 2131231125;
    public static final int im_message_audio_other_frame_2 = 2131231126;
    public static final int im_message_bg_me = 2131231128;
    public static final int im_message_bg_me_default = 2131231129;
    public static final int im_message_bg_me_pressed = 2131231130;
    public static final int im_message_bg_other = 2131231131;
    public static final int im_message_bg_other_default = 2131231132;
    public static final int im_message_bg_other_pressed = 2131231133;
    /**
     * The values skip from 2131231133 to 2131231137 because 2131231134 to 2131231136 are the two
     * call history ids and the font id, all assigned in the static block.
     */
    public static final int im_message_red_envelope_icon_default = 2131231137;
    public static final int im_message_red_envelope_icon_opened = 2131231138;
    public static final int im_message_red_envelope_icon_pressed = 2131231139;
    public static final int im_message_red_envelope_me_default = 2131231140;
    public static final int im_message_red_envelope_me_disable = 2131231141;
    public static final int im_message_red_envelope_other_default = 2131231142;
    public static final int im_message_red_envelope_other_disable = 2131231143;
    public static final int im_message_red_envelope_span = 2131231144;
    public static final int im_message_status_failed = 2131231145;
    public static final int im_mode_audio = 2131231146;
    public static final int im_mode_call = 2131231147;
    public static final int im_mode_emoji = 2131231148;
    public static final int im_mode_image = 2131231149;
    public static final int im_mode_multi = 2131231150;
    public static final int im_mode_red_envelope = 2131231151;
    public static final int im_mode_text = 2131231152;
    public static final int im_mode_text_sound_selector = 2131231153;
    public static final int im_red_envelope_detail_bg_bottom = 2131231154;
    public static final int im_red_envelope_detail_bg_result = 2131231155;
    public static final int im_red_envelope_detail_bg_top = 2131231156;
    public static final int im_red_envelope_detail_close = 2131231157;
    public static final int im_red_envelope_detail_decoration = 2131231158;
    /**
     * 2131231159 and 2131231160 lie between the decoration id and this one, and no field in this
     * class holds them.
     */
    public static final int im_red_envelope_detail_open_selector = 2131231161;
    public static final int im_red_envelope_item = 2131231162;
    public static final int im_red_envelope_style_more = 2131231163;
    public static final int im_send_emoji_selector = 2131231164;
    public static final int im_send_emoji_textcolor = 2131231165;
    public static final int im_send_red_envelope_default = 2131231166;
    public static final int im_send_red_envelope_enable = 2131231167;
    public static final int im_send_red_envelope_selector = 2131231168;
    public static final int im_start_chat = 2131231169;
    public static final int im_system_message_bg = 2131231170;
    public static final int im_toolbar_unread_message_bg = 2131231171;
    public static final int item_arrow_right = 2131231172;
    public static final int item_arrow_right_lite = 2131231173;
    public static final int item_default = 2131231174;
    public static final int item_selected = 2131231175;
    public static final int item_selector = 2131231176;
    /**
     * jianada is 2131231178; 2131231177, right after item_selector, has no field here.
     */
    public static final int jianada = 2131231178;
    /**
     * Names sort as strings, so the suffixes run 0, 1, 10, 13, ..., 37, 4, 40, ..., 58, 64, 7, 70,
     * 76, while the values rise by one each line. krypton_level_4 is 2131231191, which is above
     * krypton_level_37 at 2131231190. A level number therefore cannot be turned into an id by
     * arithmetic and has to be matched to its field by name.
     */
    public static final int krypton_level_0 = 2131231179;
    public static final int krypton_level_1 = 2131231180;
    public static final int krypton_level_10 = 2131231181;
    public static final int krypton_level_13 = 2131231182;
    public static final int krypton_level_16 = 2131231183;
    public static final int krypton_level_19 = 2131231184;
    public static final int krypton_level_22 = 2131231185;
    public static final int krypton_level_25 = 2131231186;
    public static final int krypton_level_28 = 2131231187;
    public static final int krypton_level_31 = 2131231188;
    public static final int krypton_level_34 = 2131231189;
    public static final int krypton_level_37 = 2131231190;
    public static final int krypton_level_4 = 2131231191;
    public static final int krypton_level_40 = 2131231192;
    public static final int krypton_level_43 = 2131231193;
    public static final int krypton_level_46 = 2131231194;
    public static final int krypton_level_49 = 2131231195;
    public static final int krypton_level_52 = 2131231196;
    public static final int krypton_level_55 = 2131231197;
    public static final int krypton_level_58 = 2131231198;
    public static final int krypton_level_64 = 2131231199;
    public static final int krypton_level_7 = 2131231200;
    public static final int krypton_level_70 = 2131231201;
    public static final int krypton_level_76 = 2131231202;
    /**
     * The large set repeats the same 24 suffixes in the same order, each id 24 above its small
     * counterpart. For example, krypton_level_64 is 2131231199 and krypton_level_large_64 is
     * 2131231223.
     */
    public static final int krypton_level_large_0 = 2131231203;
    public static final int krypton_level_large_1 = 2131231204;
    public static final int krypton_level_large_10 = 2131231205;
    public static final int krypton_level_large_13 = 2131231206;
    public static final int krypton_level_large_16 = 2131231207;
    public static final int krypton_level_large_19 = 2131231208;
    public static final int krypton_level_large_22 = 2131231209;
    public static final int krypton_level_large_25 = 2131231210;
    public static final int krypton_level_large_28 = 2131231211;
    public static final int krypton_level_large_31 = 2131231212;
    public static final int krypton_level_large_34 = 2131231213;
    public static final int krypton_level_large_37 = 2131231214;
    public static final int krypton_level_large_4 = 2131231215;
    public static final int krypton_level_large_40 = 2131231216;
    public static final int krypton_level_large_43 = 2131231217;
    public static final int krypton_level_large_46 = 2131231218;
    public static final int krypton_level_large_49 = 2131231219;
    public static final int krypton_level_large_52 = 2131231220;
    public static final int krypton_level_large_55 = 2131231221;
    public static final int krypton_level_large_58 = 2131231222;
    public static final int krypton_level_large_64 = 2131231223;
    public static final int krypton_level_large_7 = 2131231224;
    public static final int krypton_level_large_70 = 2131231225;
    public static final int krypton_level_large_76 = 2131231226;
    /**
     * 121 values, 2131231227 to 2131231347, have no field here. Only suffixes 64, 70 and 76 have
     * backgrounds, and each large id is the matching small id plus 3: level_bg_70 is 2131231349
     * and level_bg_large_70 is 2131231352.
     */
    public static final int level_bg_64 = 2131231348;
    public static final int level_bg_70 = 2131231349;
    public static final int level_bg_76 = 2131231350;
    public static final int level_bg_large_64 = 2131231351;
    public static final int level_bg_large_70 = 2131231352;
    public static final int level_bg_large_76 = 2131231353;
    /**
     * live_fresh at 2131231441 stands alone. The 39 values after it, up to 2131231480, belong to
     * no field here.
     */
    public static final int live_fresh = 2131231441;
    /**
     * This set has the same layout as the krypton_level set: string-sorted suffixes, consecutive
     * values, and a large id 24 above the small one. For example, live_level_7 at 2131231502 pairs
     * with live_level_large_7 at 2131231526.
     */
    public static final int live_level_0 = 2131231481;
    public static final int live_level_1 = 2131231482;
    public static final int live_level_10 = 2131231483;
    public static final int live_level_13 = 2131231484;
    public static final int live_level_16 = 2131231485;
    public static final int live_level_19 = 2131231486;
    public static final int live_level_22 = 2131231487;
    public static final int live_level_25 = 2131231488;
    public static final int live_level_28 = 2131231489;
    public static final int live_level_31 = 2131231490;
    public static final int live_level_34 = 2131231491;
    public static final int live_level_37 = 2131231492;
    public static final int live_level_4 = 2131231493;
    public static final int live_level_40 = 2131231494;
    public static final int live_level_43 = 2131231495;
    public static final int live_level_46 = 2131231496;
    public static final int live_level_49 = 2131231497;
    public static final int live_level_52 = 2131231498;
    public static final int live_level_55 = 2131231499;
    public static final int live_level_58 = 2131231500;
    public static final int live_level_64 = 2131231501;
    public static final int live_level_7 = 2131231502;
    public static final int live_level_70 = 2131231503;
    public static final int live_level_76 = 2131231504;
    public static final int live_level_large_0 = 2131231505;
    public static final int live_level_large_1 = 2131231506;
    public static final int live_level_large_10 = 2131231507;
    public static final int live_level_large_13 = 2131231508;
    public static final int live_level_large_16 = 2131231509;
    public static final int live_level_large_19 = 2131231510;
    public static final int live_level_large_22 = 2131231511;
    public static final int live_level_large_25 = 2131231512;
    public static final int live_level_large_28 = 2131231513;
    public static final int live_level_large_31 = 2131231514;
    public static final int live_level_large_34 = 2131231515;
    public static final int live_level_large_37 = 2131231516;
    public static final int live_level_large_4 = 2131231517;
    public static final int live_level_large_40 = 2131231518;
    public static final int live_level_large_43 = 2131231519;
    public static final int live_level_large_46 = 2131231520;
    public static final int live_level_large_49 = 2131231521;
    public static final int live_level_large_52 = 2131231522;
    public static final int live_level_large_55 = 2131231523;
    public static final int live_level_large_58 = 2131231524;
    public static final int live_level_large_64 = 2131231525;
    public static final int live_level_large_7 = 2131231526;
    public static final int live_level_large_70 = 2131231527;
    public static final int live_level_large_76 = 2131231528;
    /**
     * 57 values, 2131231529 to 2131231585, lie between live_level_large_76 and this field and have
     * no field here.
     */
    public static final int main_unread_count_bg = 2131231586;
    public static final int malaixiya = 2131231587;
    public static final int meiguo = 2131231588;
    public static final int message_arrow_right = 2131231589;
    public static final int moments_host = 2131231617;
    public static final int mtrl_snackbar_background = 2131231642;
    public static final int mtrl_tabs_default_indicator = 2131231643;
    public static final int navigation_empty_icon = 2131231656;
    public static final int network_error = 2131231667;
    public static final int network_error_webview = 2131231668;
    public static final int notification_action_background = 2131231669;
    public static final int notification_bg = 2131231670;
    public static final int notification_bg_low = 2131231671;
    public static final int notification_bg_low_normal = 2131231672;
    public static final int notification_bg_low_pressed = 2131231673;
    public static final int notification_bg_normal = 2131231674;
    public static final int notification_bg_normal_pressed = 2131231675;
    /**
     * 2131231676 and 2131231677 are skipped before this id, and 2131231679 to 2131231681 are
     * skipped after it.
     */
    public static final int notification_icon_background = 2131231678;
    public static final int notification_logo = 2131231682;
    public static final int notification_template_icon_bg = 2131231683;
    public static final int notification_template_icon_low_bg = 2131231684;
    public static final int notification_tile_bg = 2131231685;
    public static final int notify_panel_notification_icon_bg = 2131231686;
    /**
     * pipi_01 to pipi_40 are contiguous, so pipi_n is 2131231686 + n: pipi_01 is 2131231687 and
     * pipi_40 is 2131231726. The zero-padded two-digit suffix keeps string order equal to numeric
     * order, unlike the level sets.
     */
    public static final int pipi_01 = 2131231687;
    public static final int pipi_02 = 2131231688;
    public static final int pipi_03 = 2131231689;
    public static final int pipi_04 = 2131231690;
    public static final int pipi_05 = 2131231691;
    public static final int pipi_06 = 2131231692;
    public static final int pipi_07 = 2131231693;
    public static final int pipi_08 = 2131231694;
    public static final int pipi_09 = 2131231695;
    public static final int pipi_10 = 2131231696;
    public static final int pipi_11 = 2131231697;
    public static final int pipi_12 = 2131231698;
    public static final int pipi_13 = 2131231699;
    public static final int pipi_14 = 2131231700;
    public static final int pipi_15 = 2131231701;
    public static final int pipi_16 = 2131231702;
    public static final int pipi_17 = 2131231703;
    public static final int pipi_18 = 2131231704;
    public static final int pipi_19 = 2131231705;
    public static final int pipi_20 = 2131231706;
    public static final int pipi_21 = 2131231707;
    public static final int pipi_22 = 2131231708;
    public static final int pipi_23 = 2131231709;
    public static final int pipi_24 = 2131231710;
    public static final int pipi_25 = 2131231711;
    public static final int pipi_26 = 2131231712;
    public static final int pipi_27 = 2131231713;
    public static final int pipi_28 = 2131231714;
    public static final int pipi_29 = 2131231715;
    public static final int pipi_30 = 2131231716;
    public static final int pipi_31 = 2131231717;
    public static final int pipi_32 = 2131231718;
    public static final int pipi_33 = 2131231719;
    public static final int pipi_34 = 2131231720;
    public static final int pipi_35 = 2131231721;
    public static final int pipi_36 = 2131231722;
    public static final int pipi_37 = 2131231723;
    public static final int pipi_38 = 2131231724;
    public static final int pipi_39 = 2131231725;
    public static final int pipi_40 = 2131231726;
    /**
     * pipi_gif_n is 2131231726 + n for n from 1 to 28, so this run starts right after pipi_40 and
     * pipi_gif_28 is 2131231754.
     */
    public static final int pipi_gif_01 = 2131231727;
    public static final int pipi_gif_02 = 2131231728;
    public static final int pipi_gif_03 = 2131231729;
    public static final int pipi_gif_04 = 2131231730;
    public static final int pipi_gif_05 = 2131231731;
    public static final int pipi_gif_06 = 2131231732;
    public static final int pipi_gif_07 = 2131231733;
    public static final int pipi_gif_08 = 2131231734;
    public static final int pipi_gif_09 = 2131231735;
    public static final int pipi_gif_10 = 2131231736;
    public static final int pipi_gif_11 = 2131231737;
    public static final int pipi_gif_12 = 2131231738;
    public static final int pipi_gif_13 = 2131231739;
    public static final int pipi_gif_14 = 2131231740;
    public static final int pipi_gif_15 = 2131231741;
    public static final int pipi_gif_16 = 2131231742;
    public static final int pipi_gif_17 = 2131231743;
    public static final int pipi_gif_18 = 2131231744;
    public static final int pipi_gif_19 = 2131231745;
    public static final int pipi_gif_20 = 2131231746;
    public static final int pipi_gif_21 = 2131231747;
    public static final int pipi_gif_22 = 2131231748;
    public static final int pipi_gif_23 = 2131231749;
    public static final int pipi_gif_24 = 2131231750;
    public static final int pipi_gif_25 = 2131231751;
    public static final int pipi_gif_26 = 2131231752;
    public static final int pipi_gif_27 = 2131231753;
    public static final int pipi_gif_28 = 2131231754;
    /**
     * pipi_gifshow_n is pipi_gif_n + 28, that is, 2131231754 + n. For example, pipi_gifshow_05 is
     * 2131231759, 28 above pipi_gif_05 at 2131231731.
     */
    public static final int pipi_gifshow_01 = 2131231755;
    public static final int pipi_gifshow_02 = 2131231756;
    public static final int pipi_gifshow_03 = 2131231757;
    public static final int pipi_gifshow_04 = 2131231758;
    public static final int pipi_gifshow_05 = 2131231759;
    public static final int pipi_gifshow_06 = 2131231760;
    public static final int pipi_gifshow_07 = 2131231761;
    public static final int pipi_gifshow_08 = 2131231762;
    public static final int pipi_gifshow_09 = 2131231763;
    public static final int pipi_gifshow_10 = 2131231764;
    public static final int pipi_gifshow_11 = 2131231765;
    public static final int pipi_gifshow_12 = 2131231766;
    public static final int pipi_gifshow_13 = 2131231767;
    public static final int pipi_gifshow_14 = 2131231768;
    public static final int pipi_gifshow_15 = 2131231769;
    public static final int pipi_gifshow_16 = 2131231770;
    public static final int pipi_gifshow_17 = 2131231771;
    public static final int pipi_gifshow_18 = 2131231772;
    public static final int pipi_gifshow_19 = 2131231773;
    public static final int pipi_gifshow_20 = 2131231774;
    public static final int pipi_gifshow_21 = 2131231775;
    public static final int pipi_gifshow_22 = 2131231776;
    public static final int pipi_gifshow_23 = 2131231777;
    public static final int pipi_gifshow_24 = 2131231778;
    public static final int pipi_gifshow_25 = 2131231779;
    public static final int pipi_gifshow_26 = 2131231780;
    public static final int pipi_gifshow_27 = 2131231781;
    public static final int pipi_gifshow_28 = 2131231782;
    public static final int pop_copy_bg = 2131231783;
    public static final int putaoya = 2131231784;
    public static final int retry_btn_default = 2131231785;
    public static final int retry_btn_press = 2131231786;
    public static final int retry_btn_selector = 2131231787;
    public static final int riben = 2131231788;
    public static final int ruidian = 2131231789;
    public static final int ruishi = 2131231790;
    public static final int search_clear_content_black = 2131231791;
    public static final int search_clear_content_white = 2131231792;
    public static final int search_icon_default = 2131231793;
    /**
     * server_down at 2131231795 skips 2131231794. 2131231796 to 2131231804 have no field, and
     * 2131231805 and 2131231806 are the audio bar shapes set in the static block.
     */
    public static final int server_down = 2131231795;
    public static final int shape_c10_r2_rounded = 2131231807;
    public static final int shape_c10_r4_rounded = 2131231808;
    public static final int shape_c11_c13_a05_selector = 2131231809;
    public static final int shape_c11_r4_rounded = 2131231810;
    public static final int shape_c12_a05_a08_selector = 2131231811;
    /**
     * 2131231812 sits between the previous id and this one and has no field. The shape_ run has
     * other holes at 2131231816, 2131231819, 2131231821 to 2131231822, 2131231827 to 2131231828,
     * 2131231830, 2131231835 to 2131231838 and 2131231843.
     */
    public static final int shape_c12_c13_a05_selector = 2131231813;
    public static final int shape_c12_r16_rounded = 2131231814;
    public static final int shape_c12_r2_rounded = 2131231815;
    public static final int shape_c12_r6_rounded = 2131231817;
    public static final int shape_c17_oval = 2131231818;
    public static final int shape_c19_r4_rounded = 2131231820;
    public static final int shape_c1_c16_c16_selector = 2131231823;
    public static final int shape_c1_c16_rounded_selector = 2131231824;
    public static final int shape_c1_c16_selector = 2131231825;
    public static final int shape_c1_r2_rounded = 2131231826;
    public static final int shape_c22_c20_r4_selector = 2131231829;
    public static final int shape_c6_a03_a08_textcolor = 2131231831;
    public static final int shape_c6_a05_a08_textcolor = 2131231832;
    public static final int shape_c6_r4_rounded = 2131231833;
    public static final int shape_c7_oval = 2131231834;
    public static final int shape_item_selector_c10_c19 = 2131231839;
    public static final int shape_item_selector_c11_c12 = 2131231840;
    public static final int shape_item_selector_c22_c20 = 2131231841;
    public static final int shape_item_selector_default = 2131231842;
    public static final int shape_selector_c12_standard = 2131231844;
    public static final int taiguo = 2131231846;
    public static final int taiwan = 2131231847;
    public static final int toast_frame = 2131231848;
    /**
     * toolbar_menu_settings is 2131231851 because 2131231849 and 2131231850 are toolbar_menu_help
     * and toolbar_menu_help2. The static block assigns both, and they come right after toast_frame
     * at 2131231848.
     */
    public static final int toolbar_menu_settings = 2131231851;
    public static final int toolbar_navigation_black = 2131231852;
    public static final int toolbar_navigation_default = 2131231853;
    public static final int toolbar_navigation_no_padding_black = 2131231854;
    public static final int toolbar_navigation_no_padding_white = 2131231855;
    public static final int tooltip_frame_dark = 2131231857;
    public static final int tooltip_frame_light = 2131231858;
    public static final int tuerqi = 2131231859;
    public static final int ucrop_ic_angle = 2131231860;
    public static final int ucrop_ic_crop = 2131231861;
    public static final int ucrop_ic_cross = 2131231862;
    public static final int ucrop_ic_done = 2131231863;
    public static final int ucrop_ic_next = 2131231864;
    public static final int ucrop_ic_reset = 2131231865;
    public static final int ucrop_ic_rotate = 2131231866;
    public static final int ucrop_ic_scale = 2131231867;
    public static final int ucrop_shadow_upside = 2131231868;
    public static final int ucrop_vector_ic_crop = 2131231869;
    public static final int ucrop_vector_loader = 2131231870;
    public static final int ucrop_vector_loader_animated = 2131231871;
    public static final int upsdk_btn_emphasis_normal_layer = 2131231873;
    public static final int upsdk_cancel_bg = 2131231874;
    public static final int upsdk_cancel_normal = 2131231875;
    public static final int upsdk_cancel_pressed_bg = 2131231876;
    public static final int upsdk_third_download_bg = 2131231877;
    public static final int upsdk_update_all_button = 2131231878;
    /**
     * Eleven values, 2131231879 to 2131231889, lie between the previous field and this one without
     * a field.
     */
    public static final int user_button_selector = 2131231890;
    public static final int user_button_textcolor = 2131231891;
    /**
     * The vigour ids follow the spelled-out names, not the rank: fifth 2131231960, first
     * 2131231961, fourth 2131231962, second 2131231963, third 2131231964 and zero 2131231965. Zero
     * has the largest value, and no offset maps a rank to its id.
     */
    public static final int vigour_level_fifth = 2131231960;
    public static final int vigour_level_first = 2131231961;
    public static final int vigour_level_fourth = 2131231962;
    public static final int vigour_level_second = 2131231963;
    public static final int vigour_level_third = 2131231964;
    public static final int vigour_level_zero = 2131231965;
    public static final int webview_progress_bar = 2131231966;
    public static final int weibosdk_common_shadow_top = 2131231967;
    public static final int weibosdk_empty_failed = 2131231968;
    public static final int weineiruila = 2131231969;
    /**
     * Values 2131231970 to 2131231974 lie between weineiruila and this field and belong to no
     * field here.
     */
    public static final int widget_copy_pop_bg = 2131231975;
    public static final int widget_diss_cancel_selector = 2131231976;
    public static final int widget_diss_dialog_bg = 2131231977;
    public static final int widget_diss_reason_selector = 2131231978;
    public static final int widget_expandable_collapse = 2131231979;
    public static final int widget_expandable_expand = 2131231980;
    public static final int widget_gift_combo_default = 2131231981;
    public static final int widget_gift_combo_green_yellow = 2131231982;
    public static final int widget_gift_combo_lark = 2131231983;
    public static final int widget_gift_combo_red_orange = 2131231984;
    public static final int widget_load_more_progress_bar = 2131231985;
    public static final int widget_recording_dialog_animation = 2131231986;
    public static final int widget_recording_dialog_bg = 2131231987;
    /**
     * cancel takes 2131231988 and the six frames follow it, so widget_recording_dialog_frame_n is
     * 2131231988 + n for n from 1 to 6. frame_6 is 2131231994, and short follows at 2131231995.
     */
    public static final int widget_recording_dialog_cancel = 2131231988;
    public static final int widget_recording_dialog_frame_1 = 2131231989;
    public static final int widget_recording_dialog_frame_2 = 2131231990;
    public static final int widget_recording_dialog_frame_3 = 2131231991;
    public static final int widget_recording_dialog_frame_4 = 2131231992;
    public static final int widget_recording_dialog_frame_5 = 2131231993;
    public static final int widget_recording_dialog_frame_6 = 2131231994;
    public static final int widget_recording_dialog_short = 2131231995;
    public static final int widget_rich_text_web = 2131231996;
    public static final int xianggang = 2131231997;
    public static final int xibanya = 2131231998;
    public static final int xinjiapo = 2131231999;
    public static final int xinxilan = 2131232000;
    public static final int yidali = 2131232001;
    public static final int yingguo = 2131232002;
    public static final int yuenan = 2131232003;
    /**
     * zhizhang_n is 2131232003 + n for n from 1 to 12, so zhizhang_12 is 2131232015. The zero
     * padding keeps name order and value order the same.
     */
    public static final int zhizhang_01 = 2131232004;
    public static final int zhizhang_02 = 2131232005;
    public static final int zhizhang_03 = 2131232006;
    public static final int zhizhang_04 = 2131232007;
    public static final int zhizhang_05 = 2131232008;
    public static final int zhizhang_06 = 2131232009;
    public static final int zhizhang_07 = 2131232010;
    public static final int zhizhang_08 = 2131232011;
    public static final int zhizhang_09 = 2131232012;
    public static final int zhizhang_10 = 2131232013;
    public static final int zhizhang_11 = 2131232014;
    public static final int zhizhang_12 = 2131232015;
    /**
     * zhongguo, at 2131232016, holds the largest value in the class, including the static-block
     * ids. The smallest is abc_ab_share_pack_mtrl_alpha at 2131230726.
     */
    public static final int zhongguo = 2131232016;
    /**
     * These 21 fields have no initializer, so they are blank finals. The compiler requires the
     * static block to assign each exactly once, so dropping or repeating an assignment there is a
     * compile error. Because they are not constant variables, they cannot be switch case labels or
     * annotation values, and reading one from another class triggers this class's initialization.
     */
    public static final int audio_download_failed;
    public static final int audio_downloading;
    public static final int audio_play_animation;
    public static final int audio_play_frame_2;
    public static final int default_avatar_chatroom;
    public static final int gender_female;
    public static final int gender_male;
    public static final int ic_default_avatar;
    /**
     * After the static block runs, the me and other animation pair takes 2131231079 and
     * 2131231080, filling the gap between im_add_member_selector and im_camera.
     */
    public static final int im_audio_play_animation_me;
    public static final int im_audio_play_animation_other;
    public static final int im_chat_record_view_default;
    public static final int im_chat_record_view_pressed;
    /**
     * These complete the frame runs begun in the declared fields: in both the me and other
     * sequences, frame_3 takes the value right after frame_2.
     */
    public static final int im_message_audio_me_frame_3;
    public static final int im_message_audio_other_frame_3;
    public static final int im_message_call_history_me;
    public static final int im_message_call_history_other;
    public static final int im_message_font_a;
    /**
     * The two audio bar shapes take 2131231805 and 2131231806, just below the first declared
     * shape_ id at 2131231807.
     */
    public static final int shape_audio_bar_female;
    public static final int shape_audio_bar_male;
    public static final int toolbar_menu_help;
    public static final int toolbar_menu_help2;

    // Assigned at class initialization, so these ids are not compile-time constants.
    static {
        // Each assignment stores a literal and none reads another field, so their order inside the
        // block changes no result. Until the block finishes these fields hold 0, which only code
        // reading them during this class's own initialization could see.
        audio_download_failed = 2131230824;
        audio_downloading = 2131230825;
        audio_play_animation = 2131230826;
        // audio_play_frame_2 is 2131230829, three above audio_play_animation. No field in this
        // class is assigned 2131230827 or 2131230828.
        audio_play_frame_2 = 2131230829;
        default_avatar_chatroom = 2131231006;
        gender_female = 2131231053;
        gender_male = 2131231056;
        ic_default_avatar = 2131231072;
        im_audio_play_animation_me = 2131231079;
        im_audio_play_animation_other = 2131231080;
        im_chat_record_view_default = 2131231082;
        im_chat_record_view_pressed = 2131231083;
        im_message_audio_me_frame_3 = 2131231124;
        im_message_audio_other_frame_3 = 2131231127;
        // 2131231134 to 2131231136 fill the gap between im_message_bg_other_pressed at 2131231133
        // and the red envelope icon at 2131231137.
        im_message_call_history_me = 2131231134;
        im_message_call_history_other = 2131231135;
        im_message_font_a = 2131231136;
        shape_audio_bar_female = 2131231805;
        shape_audio_bar_male = 2131231806;
        // These two take 2131231849 and 2131231850, between toast_frame at 2131231848 and
        // toolbar_menu_settings at 2131231851, so all three toolbar_menu_ ids are adjacent in
        // value.
        toolbar_menu_help = 2131231849;
        toolbar_menu_help2 = 2131231850;
    }
}
