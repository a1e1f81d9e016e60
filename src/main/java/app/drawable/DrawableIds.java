/*
 * Defines one public static final int per name, with no methods, no instances and no mutable
 * state, so other code reads a field by name and no call order is involved. Field names appear in
 * ascending character-code order, and the values rise strictly in that same order, so every value
 * is distinct. Each field is a static final int set from a literal, so javac treats it as a
 * constant variable. The number is copied into each class that reads it, it can serve as a switch
 * case label, and reading it does not start this class's initialization. A changed value therefore
 * reaches readers only after they are recompiled.
 */
package app.drawable;

/**
 * Drawable resource identifiers.
 */
public final class DrawableIds {
  /**
   * Lowest value in the table, 2131230726. Every later field holds a larger number. A field added
   * by name between this one and abc_action_bar_item_background_material would need a value
   * between 2131230726 and 2131230727 to keep the rising order, and no int fits there.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;

  public static final int abc_action_bar_item_background_material = 2131230727;

  public static final int abc_btn_borderless_material = 2131230728;

  public static final int abc_btn_check_material = 2131230729;

  /**
   * Numeric suffixes in names do not track the values. The _000 entry holds 2131230730 and the
   * _015 entry below holds 2131230731, a step of 1 for a suffix change of 15. So no value can be
   * worked out from a number inside a name.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;

  public static final int abc_btn_colored_material = 2131230732;

  public static final int abc_btn_default_mtrl_shape = 2131230733;

  public static final int abc_btn_radio_material = 2131230734;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;

  /**
   * The five-digit suffixes follow the same rule. _00001 is 2131230737 and _00012 is 2131230738,
   * again a step of 1 for a suffix gap of 11.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;

  public static final int abc_cab_background_internal_bg = 2131230739;

  public static final int abc_cab_background_top_material = 2131230740;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230741;

  public static final int abc_control_background_material = 2131230742;

  public static final int abc_dialog_material_background = 2131230743;

  public static final int abc_edit_text_material = 2131230744;

  /**
   * The abc_ic_ entries form an unbroken run of 19 fields with a step of 1. It starts at
   * 2131230745 here and ends at 2131230763 for abc_ic_voice_search_api_material.
   */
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

  /**
   * Each half-star entry is exactly 3 above the full-star entry of the same size, because the
   * three full sizes sort as a block ahead of the three half sizes. For 16dp the values are
   * 2131230757 and 2131230760, for 36dp 2131230758 and 2131230761, and for 48dp 2131230759 and
   * 2131230762.
   */
  public static final int abc_ic_star_half_black_16dp = 2131230760;

  public static final int abc_ic_star_half_black_36dp = 2131230761;

  public static final int abc_ic_star_half_black_48dp = 2131230762;

  public static final int abc_ic_voice_search_api_material = 2131230763;

  /**
   * Where a name comes in _dark and _light forms, _dark sorts first because 'd' precedes 'l', and
   * here it sits exactly 1 below its partner: 2131230764 and 2131230765. The list_pressed,
   * transition, disabled and selector holo pairs below repeat this, from 2131230770 through
   * 2131230777.
   */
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

  /**
   * The six text-select handle entries take six consecutive values, 2131230798 through 2131230803.
   * They run left, middle, right by character order, and in each pair the dark form is one below
   * the light form.
   */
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

  /**
   * Last abc_ entry. The range from 2131230726 to 2131230809 holds 84 integers, and 84 fields sit
   * in it, so this block has no skipped value. The next field continues at 2131230810.
   */
  public static final int abc_vector_test = 2131230809;

  /**
   * The ali_feedback_ fields continue the step-of-1 numbering: 11 fields from 2131230810 here to
   * 2131230820 for ali_feedback_pub_btn_white_nor.
   */
  public static final int ali_feedback_common_back_btn_bg = 2131230810;

  public static final int ali_feedback_common_back_btn_normal = 2131230811;

  public static final int ali_feedback_common_back_btn_pressed = 2131230812;

  /**
   * commont sorts after common_back_btn_pressed because, at the first differing position, '_'
   * (code 95) is lower than 't' (code 116). Its value, 2131230813, follows that order.
   */
  public static final int ali_feedback_commont_title_btn_text = 2131230813;

  public static final int ali_feedback_ic_element_noresult = 2131230814;

  public static final int ali_feedback_icon_back_white = 2131230815;

  public static final int ali_feedback_icon_more = 2131230816;

  public static final int ali_feedback_icon_redpoint = 2131230817;

  public static final int ali_feedback_popup_bg = 2131230818;

  public static final int ali_feedback_progress_bar_states = 2131230819;

  public static final int ali_feedback_pub_btn_white_nor = 2131230820;

  /**
   * alianqiu follows every ali_feedback_ name because its fourth character 'a' (97) is above '_'
   * (95). Its value, 2131230821, is one above ali_feedback_pub_btn_white_nor.
   */
  public static final int alianqiu = 2131230821;

  public static final int aodaliya = 2131230822;

  public static final int aomen = 2131230823;

  /**
   * This is the first place where neighbouring fields differ by more than 1. aomen holds
   * 2131230823 and this field holds 2131230829, a step of 6. Code must not assume that the next
   * name in the file has the next integer.
   */
  public static final int audio_play_frame_2 = 2131230829;

  public static final int avd_hide_password = 2131230830;

  public static final int avd_show_password = 2131230831;

  /**
   * The btg_ block is consecutive: 75 fields from 2131230832 here to 2131230906 for
   * btg_text_white.
   */
  public static final int btg_bg_dialog = 2131230832;

  public static final int btg_bg_guide = 2131230833;

  public static final int btg_bg_tag_left = 2131230834;

  public static final int btg_bg_tag_right = 2131230835;

  public static final int btg_btn_arrow_down = 2131230836;

  /**
   * The base, _normal and _pressed forms hold 2131230837, 2131230838 and 2131230839 in that order.
   * A name that is a prefix of a longer one sorts first, and 'n' precedes 'p'.
   */
  public static final int btg_btn_blue_rect = 2131230837;

  public static final int btg_btn_blue_rect_normal = 2131230838;

  public static final int btg_btn_blue_rect_pressed = 2131230839;

  public static final int btg_btn_cross = 2131230840;

  public static final int btg_btn_exchange = 2131230841;

  public static final int btg_btn_fab = 2131230842;

  public static final int btg_btn_left = 2131230843;

  /**
   * The four btg_btn_priority_ fields equal 2131230844 + n for n from 0 to 3, so priority_2 is
   * 2131230846. This lines up only because the suffixes are single digits, which keeps character
   * order equal to numeric order.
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
   * First common_ field. The field before it, btg_text_white, holds 2131230906 and this one holds
   * 2131230968, a step of 62. Boundaries between name prefixes can jump far.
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

  public static final int default_avatar_chatroom = 2131231006;

  public static final int deguo = 2131231007;

  public static final int design_bottom_navigation_item_background = 2131231008;

  public static final int design_fab_background = 2131231009;

  public static final int design_ic_visibility = 2131231010;

  public static final int design_ic_visibility_off = 2131231011;

  public static final int design_password_eye = 2131231012;

  public static final int design_snackbar_background = 2131231013;

  /**
   * design_snackbar_background holds 2131231013 and this field holds 2131231044, a step of 31. The
   * six design_ fields before it run without a break from 2131231008.
   */
  public static final int edittext_cursor_primary = 2131231044;

  public static final int eluosi = 2131231045;

  public static final int entrance_find = 2131231050;

  public static final int entrance_star_match = 2131231051;

  public static final int faguo = 2131231052;

  public static final int gender_female = 2131231053;

  /**
   * gender_female and gender_male are adjacent fields but differ by 3: 2131231053 and 2131231056.
   * gift_place_holder below is 3 higher again at 2131231059. Being next to each other in the file
   * says nothing about numeric distance.
   */
  public static final int gender_male = 2131231056;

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

  /**
   * gt3logo sorts after every gt3_ name because 'l' (108) is above '_' (95). Together with the
   * gt3_ entries it forms an unbroken run from 2131231061 to 2131231069.
   */
  public static final int gt3logo = 2131231069;

  public static final int hanguo = 2131231070;

  public static final int helan = 2131231071;

  public static final int ic_default_avatar = 2131231072;

  public static final int ic_mtrl_chip_checked_black = 2131231073;

  public static final int ic_mtrl_chip_checked_circle = 2131231074;

  public static final int ic_mtrl_chip_close_circle = 2131231075;

  public static final int im_greet_play_audio_selector = 2131231102;

  public static final int im_greet_record_animation = 2131231104;

  /**
   * The eight record frames are consecutive: frame_n = 2131231105 + n for n from 0 to 7, so
   * frame_5 is 2131231110. The single-digit suffixes keep name order and numeric order the same
   * here.
   */
  public static final int im_greet_record_frame_0 = 2131231105;

  public static final int im_greet_record_frame_1 = 2131231106;

  public static final int im_greet_record_frame_2 = 2131231107;

  public static final int im_greet_record_frame_3 = 2131231108;

  public static final int im_greet_record_frame_4 = 2131231109;

  public static final int im_greet_record_frame_5 = 2131231110;

  public static final int im_greet_record_frame_6 = 2131231111;

  public static final int im_greet_record_frame_7 = 2131231112;

  public static final int im_greet_start_record_selector = 2131231117;

  public static final int im_greet_stop_record_selector = 2131231120;

  public static final int im_red_envelope_detail_open_selector = 2131231161;

  public static final int item_arrow_right_lite = 2131231173;

  public static final int item_default = 2131231174;

  public static final int item_selected = 2131231175;

  public static final int item_selector = 2131231176;

  public static final int jianada = 2131231178;

  /**
   * Suffixes sort as text, not as numbers. krypton_level_4 (2131231191) sits between _37
   * (2131231190) and _40 (2131231192), and _7 (2131231200) comes after _64 (2131231199). A level
   * number therefore cannot be turned into a field by adding an offset; each level needs its own
   * named field.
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
   * Both krypton series list the same 24 suffixes in the same order, so each large field is
   * exactly 24 above its plain counterpart. For example, large_0 is 2131231179 + 24 = 2131231203
   * and large_76 is 2131231202 + 24 = 2131231226.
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
   * This is the widest step between neighbouring fields in the table: krypton_level_large_76 holds
   * 2131231226 and this field holds 2131231348, a difference of 122.
   */
  public static final int level_bg_64 = 2131231348;

  public static final int level_bg_70 = 2131231349;

  public static final int level_bg_76 = 2131231350;

  /**
   * The large forms of level_bg_ sit 3 above the plain ones, because the three plain suffixes sort
   * as a block first. For 64 the values are 2131231348 and 2131231351, and for 76 they are
   * 2131231350 and 2131231353.
   */
  public static final int level_bg_large_64 = 2131231351;

  public static final int level_bg_large_70 = 2131231352;

  public static final int level_bg_large_76 = 2131231353;

  public static final int live_airboard_bg = 2131231355;

  public static final int live_airboard_level_bg = 2131231356;

  public static final int live_arrow_right = 2131231357;

  public static final int live_background_add = 2131231358;

  public static final int live_billboard_bg = 2131231359;

  public static final int live_billboard_crown = 2131231360;

  public static final int live_billboard_menu = 2131231361;

  public static final int live_billboard_more = 2131231362;

  public static final int live_blocked_keyword_bg = 2131231363;

  public static final int live_blocked_keyword_delete = 2131231364;

  public static final int live_broadcast_arrow_right = 2131231365;

  public static final int live_broadcast_bg = 2131231366;

  public static final int live_broadcast_red_envelope_start = 2131231367;

  public static final int live_button_block_keyword = 2131231368;

  public static final int live_button_change_background = 2131231369;

  public static final int live_button_game = 2131231370;

  public static final int live_button_game_bg = 2131231371;

  public static final int live_button_gift = 2131231372;

  public static final int live_button_link_invite = 2131231373;

  public static final int live_button_more_fold = 2131231374;

  public static final int live_button_more_selector = 2131231375;

  public static final int live_button_more_unfold = 2131231376;

  public static final int live_button_mute_selector = 2131231377;

  public static final int live_button_share = 2131231378;

  public static final int live_category_blue_bg = 2131231379;

  public static final int live_category_orange_bg = 2131231380;

  public static final int live_category_refresh = 2131231381;

  public static final int live_chat_guide_arrow = 2131231382;

  public static final int live_chat_guide_emoji = 2131231383;

  public static final int live_chat_guide_fresh = 2131231384;

  public static final int live_chat_message_fresh_bg = 2131231385;

  public static final int live_chat_message_guide_bg = 2131231386;

  public static final int live_chat_message_link_request_bg = 2131231387;

  public static final int live_chat_message_manager_bg = 2131231388;

  public static final int live_chat_message_owner_bg = 2131231389;

  public static final int live_chat_message_text_bg = 2131231390;

  public static final int live_chat_message_upgrade_bg = 2131231391;

  public static final int live_count_down_bg = 2131231392;

  public static final int live_cover_default = 2131231393;

  public static final int live_create_bg_dark = 2131231394;

  public static final int live_create_cover_background = 2131231395;

  public static final int live_create_exit = 2131231396;

  public static final int live_create_guide_coverbg = 2131231397;

  public static final int live_create_guide_label = 2131231398;

  public static final int live_create_guide_ripple = 2131231399;

  public static final int live_create_guide_start = 2131231400;

  public static final int live_create_label_bg = 2131231401;

  public static final int live_create_label_collapse = 2131231402;

  public static final int live_create_label_expand = 2131231403;

  public static final int live_create_location_bg = 2131231404;

  public static final int live_create_location_bg_selector = 2131231405;

  public static final int live_create_location_close = 2131231406;

  public static final int live_create_location_open = 2131231407;

  public static final int live_create_location_selector = 2131231408;

  public static final int live_create_qzone_default = 2131231409;

  public static final int live_create_qzone_selected = 2131231410;

  public static final int live_create_random_topic = 2131231411;

  public static final int live_create_timeline_default = 2131231412;

  public static final int live_create_timeline_selected = 2131231413;

  public static final int live_create_topic_bg = 2131231414;

  public static final int live_create_wechat_default = 2131231415;

  public static final int live_create_wechat_selected = 2131231416;

  public static final int live_create_weibo_default = 2131231417;

  public static final int live_create_weibo_selected = 2131231418;

  /**
   * live_dice_combo is 2131231419. The seven frames follow as 2131231419 + n for n from 1 to 7,
   * ending at 2131231426. The six results then continue as 2131231426 + n, so result_6 is
   * 2131231432.
   */
  public static final int live_dice_combo = 2131231419;

  public static final int live_dice_frame_1 = 2131231420;

  public static final int live_dice_frame_2 = 2131231421;

  public static final int live_dice_frame_3 = 2131231422;

  public static final int live_dice_frame_4 = 2131231423;

  public static final int live_dice_frame_5 = 2131231424;

  public static final int live_dice_frame_6 = 2131231425;

  public static final int live_dice_frame_7 = 2131231426;

  public static final int live_dice_result_1 = 2131231427;

  public static final int live_dice_result_2 = 2131231428;

  public static final int live_dice_result_3 = 2131231429;

  public static final int live_dice_result_4 = 2131231430;

  public static final int live_dice_result_5 = 2131231431;

  public static final int live_dice_result_6 = 2131231432;

  public static final int live_divider_bg = 2131231433;

  public static final int live_end_background_mask = 2131231434;

  public static final int live_end_item_background = 2131231435;

  public static final int live_exit = 2131231436;

  /**
   * Digits sort before letters, so finger_1 to finger_3 (2131231437 to 2131231439) come before
   * finger_guessing at 2131231440.
   */
  public static final int live_finger_1 = 2131231437;

  public static final int live_finger_2 = 2131231438;

  public static final int live_finger_3 = 2131231439;

  public static final int live_finger_guessing = 2131231440;

  public static final int live_fresh = 2131231441;

  public static final int live_game_menu_bg = 2131231442;

  public static final int live_gift_ad_selector = 2131231443;

  public static final int live_gift_count_timer = 2131231444;

  public static final int live_gift_receiver_all_selector = 2131231445;

  public static final int live_gift_receiver_all_text_color = 2131231446;

  public static final int live_gift_receiver_selected = 2131231447;

  public static final int live_gifts_balance = 2131231448;

  public static final int live_guard = 2131231449;

  public static final int live_guard_bg = 2131231450;

  public static final int live_guide_create_mask = 2131231451;

  public static final int live_index_crown = 2131231453;

  public static final int live_index_lable_selector = 2131231456;

  public static final int live_index_lark = 2131231457;

  public static final int live_index_rank_next = 2131231462;

  public static final int live_index_room_label_bg = 2131231463;

  public static final int live_index_room_purple_bg = 2131231464;

  public static final int live_index_room_shadow = 2131231465;

  public static final int live_index_room_top_bg = 2131231466;

  public static final int live_index_room_top_ten_bg = 2131231467;

  public static final int live_index_room_top_ten_friend = 2131231468;

  public static final int live_input_bg = 2131231471;

  public static final int live_input_box_bg = 2131231472;

  public static final int live_input_send_message = 2131231473;

  public static final int live_item_chat_message_send_red_packet_bg = 2131231474;

  public static final int live_item_chat_red_envelope = 2131231475;

  public static final int live_label_checked = 2131231476;

  public static final int live_label_shadow = 2131231477;

  /**
   * The live_label_ names come before live_lable_selected_bg because "labe" precedes "labl" at the
   * fourth letter. The values follow that order: 2131231476, 2131231477 and 2131231478.
   */
  public static final int live_lable_selected_bg = 2131231478;

  public static final int live_lantern_off = 2131231479;

  public static final int live_lantern_on = 2131231480;

  /**
   * The live_level_ series uses the same 24 suffixes as the krypton series. Each live_level_x is
   * krypton_level_x + 302; for example, 0 gives 2131231179 + 302 = 2131231481. As in the krypton
   * series, each large form adds 24, so live_level_large_0 is 2131231505.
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

  public static final int live_level_mask_high_level = 2131231529;

  public static final int live_level_mask_low_level = 2131231530;

  public static final int live_light_blue_dark = 2131231531;

  public static final int live_light_blue_light = 2131231532;

  public static final int live_light_green = 2131231533;

  public static final int live_light_orange = 2131231534;

  public static final int live_light_pink_dark = 2131231535;

  public static final int live_light_pink_light = 2131231536;

  public static final int live_light_yellow = 2131231537;

  public static final int live_like_owner_bg = 2131231538;

  public static final int live_link_guest_gender_female_border = 2131231539;

  public static final int live_link_guest_gender_male_border = 2131231540;

  public static final int live_link_guest_manager = 2131231541;

  public static final int live_link_guest_mute = 2131231542;

  public static final int live_link_guest_mute_border = 2131231543;

  public static final int live_menu_back = 2131231544;

  public static final int live_mute_default = 2131231545;

  public static final int live_mute_selected = 2131231546;

  public static final int live_owner_gender_female_border = 2131231547;

  public static final int live_owner_gender_male_border = 2131231548;

  public static final int live_owner_info_bg = 2131231549;

  public static final int live_owner_menu_bg = 2131231550;

  public static final int live_primary_button_selector = 2131231551;

  public static final int live_record_start = 2131231552;

  public static final int live_record_stop = 2131231553;

  /**
   * live_shape_c12_r2_rounded (2131231554) precedes both live_shape_c1_ fields (2131231555 and
   * 2131231556). The digit '2' (code 50) sorts below '_' (code 95), so "c12" comes before "c1_".
   */
  public static final int live_shape_c12_r2_rounded = 2131231554;

  public static final int live_shape_c1_a03_r2_rounded = 2131231555;

  public static final int live_shape_c1_r2_rounded = 2131231556;

  public static final int live_share_qq = 2131231557;

  public static final int live_share_qrcode = 2131231558;

  public static final int live_share_qzone = 2131231559;

  public static final int live_share_record = 2131231560;

  public static final int live_share_timeline = 2131231561;

  public static final int live_share_wechat = 2131231562;

  public static final int live_share_weibo = 2131231563;

  public static final int live_static_gift_effect_default = 2131231564;

  public static final int live_statistic_bg = 2131231565;

  public static final int live_timed_red_envelope = 2131231566;

  /**
   * The live_top_ fields follow character order, not any ranking. cp is 2131231567, first
   * 2131231568, fresh 2131231569, scp 2131231570 and second 2131231571, and third comes last at
   * 2131231574, after svcp and svicp.
   */
  public static final int live_top_cp = 2131231567;

  public static final int live_top_first = 2131231568;

  public static final int live_top_fresh = 2131231569;

  public static final int live_top_scp = 2131231570;

  public static final int live_top_second = 2131231571;

  public static final int live_top_svcp = 2131231572;

  public static final int live_top_svicp = 2131231573;

  public static final int live_top_third = 2131231574;

  public static final int live_tv_start_live_bg_selector = 2131231575;

  public static final int live_tv_start_live_selector = 2131231576;

  public static final int live_user_dialog_bg = 2131231577;

  public static final int live_user_krypton_level_bg = 2131231578;

  public static final int live_user_like_bg = 2131231579;

  public static final int live_video_share_bg = 2131231580;

  public static final int live_video_share_exit = 2131231581;

  public static final int live_vote_badge = 2131231582;

  public static final int live_vote_bg = 2131231583;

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

  /**
   * A name that is a prefix of another sorts first. So notification_bg (2131231670) precedes
   * notification_bg_low (2131231671) and its _normal and _pressed forms (2131231672 and
   * 2131231673). Then come notification_bg_normal (2131231674) and notification_bg_normal_pressed
   * (2131231675).
   */
  public static final int notification_bg = 2131231670;

  public static final int notification_bg_low = 2131231671;

  public static final int notification_bg_low_normal = 2131231672;

  public static final int notification_bg_low_pressed = 2131231673;

  public static final int notification_bg_normal = 2131231674;

  public static final int notification_bg_normal_pressed = 2131231675;

  public static final int notification_icon_background = 2131231678;

  public static final int notification_logo = 2131231682;

  public static final int notification_template_icon_bg = 2131231683;

  public static final int notification_template_icon_low_bg = 2131231684;

  public static final int notification_tile_bg = 2131231685;

  /**
   * notify_panel_ follows every notification_ name because 'y' comes after 'i' at the sixth
   * letter. The next field, pop_copy_bg, jumps from 2131231686 to 2131231783, a step of 97.
   */
  public static final int notify_panel_notification_icon_bg = 2131231686;

  public static final int pop_copy_bg = 2131231783;

  public static final int putaoya = 2131231784;

  public static final int retry_btn_default = 2131231785;

  public static final int retry_btn_press = 2131231786;

  public static final int retry_btn_selector = 2131231787;

  public static final int riben = 2131231788;

  public static final int ruidian = 2131231789;

  public static final int ruishi = 2131231790;

  public static final int server_down = 2131231795;

  /**
   * By the digit-before-underscore rule, the shape_c10, c11, c12 and c19 fields (2131231808 to
   * 2131231820) all come before the first shape_c1_ field at 2131231823. The c12 fields step by 2:
   * 2131231811, 2131231813 and 2131231815.
   */
  public static final int shape_c10_r4_rounded = 2131231808;

  public static final int shape_c11_c13_a05_selector = 2131231809;

  public static final int shape_c12_a05_a08_selector = 2131231811;

  public static final int shape_c12_c13_a05_selector = 2131231813;

  public static final int shape_c12_r2_rounded = 2131231815;

  public static final int shape_c19_r4_rounded = 2131231820;

  public static final int shape_c1_c16_c16_selector = 2131231823;

  public static final int shape_c1_c16_rounded_selector = 2131231824;

  public static final int shape_c1_c16_selector = 2131231825;

  public static final int shape_c1_r2_rounded = 2131231826;

  public static final int shape_c20_r2_rounded = 2131231827;

  public static final int shape_c6_a03_a08_textcolor = 2131231831;

  public static final int shape_c6_a05_a08_textcolor = 2131231832;

  public static final int shape_c6_r4_rounded = 2131231833;

  public static final int shape_c7_oval = 2131231834;

  public static final int shape_item_selector_c10_c19 = 2131231839;

  public static final int shape_item_selector_c11_c12 = 2131231840;

  public static final int shape_item_selector_c22_c20 = 2131231841;

  public static final int shape_item_selector_default = 2131231842;

  public static final int taiguo = 2131231846;

  public static final int taiwan = 2131231847;

  public static final int toast_frame = 2131231848;

  /**
   * The four toolbar_navigation_ fields run default, no_padding_black, no_padding_white and white,
   * at 2131231853 to 2131231856. Names that share a colour word are not next to each other.
   */
  public static final int toolbar_navigation_default = 2131231853;

  public static final int toolbar_navigation_no_padding_black = 2131231854;

  public static final int toolbar_navigation_no_padding_white = 2131231855;

  public static final int toolbar_navigation_white = 2131231856;

  public static final int tooltip_frame_dark = 2131231857;

  public static final int tooltip_frame_light = 2131231858;

  public static final int tuerqi = 2131231859;

  /**
   * The ucrop_ fields form one unbroken run of 12 values, from 2131231860 here to 2131231871 for
   * ucrop_vector_loader_animated.
   */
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

  public static final int user_button_selector = 2131231890;

  public static final int user_button_textcolor = 2131231891;

  /**
   * user_button_textcolor holds 2131231891 and this field holds 2131231958, a step of 67. The
   * viewpager_ and vigour_ fields that follow continue with a step of 1.
   */
  public static final int viewpager_indicator_selected = 2131231958;

  public static final int viewpager_indicator_unselected = 2131231959;

  /**
   * The vigour_level_ fields are ordered by the spelling of their words, not by rank. fifth is the
   * smallest at 2131231960, followed by first, fourth, second and third, and zero is the largest
   * at 2131231965.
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

  public static final int widget_copy_pop_bg = 2131231975;

  public static final int widget_diss_cancel_selector = 2131231976;

  public static final int widget_diss_dialog_bg = 2131231977;

  public static final int widget_diss_reason_selector = 2131231978;

  public static final int widget_expandable_collapse = 2131231979;

  public static final int widget_expandable_expand = 2131231980;

  /**
   * The gift combo variants run default, green_yellow, lark and red_orange, at 2131231981 to
   * 2131231984, purely by character order.
   */
  public static final int widget_gift_combo_default = 2131231981;

  public static final int widget_gift_combo_green_yellow = 2131231982;

  public static final int widget_gift_combo_lark = 2131231983;

  public static final int widget_gift_combo_red_orange = 2131231984;

  public static final int widget_load_more_progress_bar = 2131231985;

  public static final int widget_recording_dialog_animation = 2131231986;

  public static final int widget_recording_dialog_bg = 2131231987;

  public static final int widget_recording_dialog_cancel = 2131231988;

  /**
   * The recording frames are widget_recording_dialog_cancel + n for n from 1 to 6: 2131231988 + n,
   * so frame_6 is 2131231994.
   */
  public static final int widget_recording_dialog_frame_1 = 2131231989;

  public static final int widget_recording_dialog_frame_2 = 2131231990;

  public static final int widget_recording_dialog_frame_3 = 2131231991;

  public static final int widget_recording_dialog_frame_4 = 2131231992;

  public static final int widget_recording_dialog_frame_5 = 2131231993;

  public static final int widget_recording_dialog_frame_6 = 2131231994;

  /**
   * widget_recording_dialog_short (2131231995) follows the frames because 's' sorts after 'f'. It
   * is not part of the frame sequence, although its value happens to continue the step of 1.
   */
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
   * Highest value in the table, 2131232016, reached by a step of 13 from yuenan. The 648 fields
   * span 2131230726 to 2131232016, a range of 1291 integers, so about half of the range is unused.
   * The top value stays 16251631 below Integer.MAX_VALUE (2147483647), so every value is a
   * positive int.
   */
  public static final int zhongguo = 2131232016;
}
