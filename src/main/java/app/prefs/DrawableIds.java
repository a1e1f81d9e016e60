/*
 * Holds int identifiers for drawable resources as public static final fields, one per name; other
 * code reads them by field name, and the class has no methods or mutable state. Most fields are
 * compile-time constants with the value in the declaration. A smaller set is declared blank and
 * assigned in the static initializer at the end, so those are set when the class is initialised
 * instead of being inlined into callers. Every value shares the high half 0x7f08. Read in
 * declaration order across both styles, the values increase, with some numbers skipped.
 */
package app.prefs;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {

  /**
   * Each value splits into a shared upper half, 0x7f08, and a low half that tells one entry from
   * the next. For example, 0x7f080006 has a low half of 0x0006, and the next field's 0x7f080007
   * has 0x0007. Callers compare or pass these ints whole, so the upper half is never meant to
   * change within this class.
   */
  public static final int abc_ab_share_pack_mtrl_alpha=0x7f080006;

  /**
   * A field declared with a constant initializer like this one is a compile-time constant. The
   * compiler copies its literal into any class that reads it, so changing the value here only
   * reaches other classes once they are recompiled too.
   */
  public static final int abc_action_bar_item_background_material=0x7f080007;

  public static final int abc_btn_borderless_material=0x7f080008;

  public static final int abc_btn_check_material=0x7f080009;

  /**
   * Names ending in a frame number, like _000 and _015 here, pair with their neighbours. The two
   * values are adjacent (0x7f08000a, 0x7f08000b), but their spacing says nothing about the number
   * in the name.
   */
  public static final int abc_btn_check_to_on_mtrl_000=0x7f08000a;

  public static final int abc_btn_check_to_on_mtrl_015=0x7f08000b;

  public static final int abc_btn_colored_material=0x7f08000c;

  public static final int abc_btn_default_mtrl_shape=0x7f08000d;

  public static final int abc_btn_radio_material=0x7f08000e;

  public static final int abc_btn_radio_to_on_mtrl_000=0x7f08000f;

  public static final int abc_btn_radio_to_on_mtrl_015=0x7f080010;

  /**
   * Suffixes 00001 and 00012 still map to consecutive ids, 0x7f080011 and 0x7f080012. An id cannot
   * be worked out from the digits in a name; it has to be taken from the field itself.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001=0x7f080011;

  public static final int abc_btn_switch_to_on_mtrl_00012=0x7f080012;

  public static final int abc_cab_background_internal_bg=0x7f080013;

  public static final int abc_cab_background_top_material=0x7f080014;

  public static final int abc_cab_background_top_mtrl_alpha=0x7f080015;

  public static final int abc_control_background_material=0x7f080016;

  public static final int abc_dialog_material_background=0x7f080017;

  public static final int abc_edit_text_material=0x7f080018;

  /**
   * The low halves keep counting up through name prefixes without restarting. This block continues
   * from 0x0018 to 0x0019 and on, so a prefix does not own a numeric range of its own.
   */
  public static final int abc_ic_ab_back_material=0x7f080019;

  public static final int abc_ic_arrow_drop_right_black_24dp=0x7f08001a;

  public static final int abc_ic_clear_material=0x7f08001b;

  public static final int abc_ic_commit_search_api_mtrl_alpha=0x7f08001c;

  public static final int abc_ic_go_search_api_material=0x7f08001d;

  public static final int abc_ic_menu_copy_mtrl_am_alpha=0x7f08001e;

  public static final int abc_ic_menu_cut_mtrl_alpha=0x7f08001f;

  public static final int abc_ic_menu_overflow_material=0x7f080020;

  public static final int abc_ic_menu_paste_mtrl_am_alpha=0x7f080021;

  public static final int abc_ic_menu_selectall_mtrl_alpha=0x7f080022;

  public static final int abc_ic_menu_share_mtrl_alpha=0x7f080023;

  public static final int abc_ic_search_api_material=0x7f080024;

  /**
   * Star entries come in 16, 36 and 48 sizes and get ids in name order: 0x7f080025, 0x26 and 0x27,
   * with the half-star set following at 0x28 to 0x2a.
   */
  public static final int abc_ic_star_black_16dp=0x7f080025;

  public static final int abc_ic_star_black_36dp=0x7f080026;

  public static final int abc_ic_star_black_48dp=0x7f080027;

  public static final int abc_ic_star_half_black_16dp=0x7f080028;

  public static final int abc_ic_star_half_black_36dp=0x7f080029;

  public static final int abc_ic_star_half_black_48dp=0x7f08002a;

  public static final int abc_ic_voice_search_api_material=0x7f08002b;

  /**
   * The dark and light pair are adjacent (0x7f08002c, 0x7f08002d). Code that picks one by adding 1
   * to the other would rely on this adjacency, which holds only because "dark" sorts before
   * "light".
   */
  public static final int abc_item_background_holo_dark=0x7f08002c;

  public static final int abc_item_background_holo_light=0x7f08002d;

  public static final int abc_list_divider_material=0x7f08002e;

  public static final int abc_list_divider_mtrl_alpha=0x7f08002f;

  public static final int abc_list_focused_holo=0x7f080030;

  public static final int abc_list_longpressed_holo=0x7f080031;

  public static final int abc_list_pressed_holo_dark=0x7f080032;

  public static final int abc_list_pressed_holo_light=0x7f080033;

  public static final int abc_list_selector_background_transition_holo_dark=0x7f080034;

  public static final int abc_list_selector_background_transition_holo_light=0x7f080035;

  public static final int abc_list_selector_disabled_holo_dark=0x7f080036;

  public static final int abc_list_selector_disabled_holo_light=0x7f080037;

  public static final int abc_list_selector_holo_dark=0x7f080038;

  public static final int abc_list_selector_holo_light=0x7f080039;

  /**
   * Several names here end in _mult or _alpha. They are ordinary ints like every other field, and
   * the class attaches no behaviour to these suffixes.
   */
  public static final int abc_menu_hardkey_panel_mtrl_mult=0x7f08003a;

  public static final int abc_popup_background_mtrl_mult=0x7f08003b;

  public static final int abc_ratingbar_indicator_material=0x7f08003c;

  public static final int abc_ratingbar_material=0x7f08003d;

  public static final int abc_ratingbar_small_material=0x7f08003e;

  /**
   * The scrubber entries show that a shared prefix gives consecutive ids only while no other name
   * sorts between them. Here 0x7f08003f through 0x7f080043 run unbroken.
   */
  public static final int abc_scrubber_control_off_mtrl_alpha=0x7f08003f;

  public static final int abc_scrubber_control_to_pressed_mtrl_000=0x7f080040;

  public static final int abc_scrubber_control_to_pressed_mtrl_005=0x7f080041;

  public static final int abc_scrubber_primary_mtrl_alpha=0x7f080042;

  public static final int abc_scrubber_track_mtrl_alpha=0x7f080043;

  public static final int abc_seekbar_thumb_material=0x7f080044;

  public static final int abc_seekbar_tick_mark_material=0x7f080045;

  public static final int abc_seekbar_track_material=0x7f080046;

  public static final int abc_spinner_mtrl_am_alpha=0x7f080047;

  public static final int abc_spinner_textfield_background_material=0x7f080048;

  public static final int abc_switch_thumb_material=0x7f080049;

  public static final int abc_switch_track_mtrl_alpha=0x7f08004a;

  public static final int abc_tab_indicator_material=0x7f08004b;

  public static final int abc_tab_indicator_mtrl_alpha=0x7f08004c;

  public static final int abc_text_cursor_material=0x7f08004d;

  /**
   * Left, middle and right handles each come in dark then light, taking 0x7f08004e through
   * 0x7f080053 in that order. A lookup by side and theme has to name the field, because nothing in
   * the class maps a pair to an id.
   */
  public static final int abc_text_select_handle_left_mtrl_dark=0x7f08004e;

  public static final int abc_text_select_handle_left_mtrl_light=0x7f08004f;

  public static final int abc_text_select_handle_middle_mtrl_dark=0x7f080050;

  public static final int abc_text_select_handle_middle_mtrl_light=0x7f080051;

  public static final int abc_text_select_handle_right_mtrl_dark=0x7f080052;

  public static final int abc_text_select_handle_right_mtrl_light=0x7f080053;

  public static final int abc_textfield_activated_mtrl_alpha=0x7f080054;

  public static final int abc_textfield_default_mtrl_alpha=0x7f080055;

  public static final int abc_textfield_search_activated_mtrl_alpha=0x7f080056;

  public static final int abc_textfield_search_default_mtrl_alpha=0x7f080057;

  public static final int abc_textfield_search_material=0x7f080058;

  /**
   * 0x7f080059 ends the abc_ names. The next name sorts after them and takes 0x7f08005a, so no
   * numbers are skipped at this boundary.
   */
  public static final int abc_vector_test=0x7f080059;

  /**
   * "commont" in a later name of this group is kept exactly as declared. Callers must use the
   * identifier as spelled, or the code will not compile.
   */
  public static final int ali_feedback_common_back_btn_bg=0x7f08005a;

  public static final int ali_feedback_common_back_btn_normal=0x7f08005b;

  public static final int ali_feedback_common_back_btn_pressed=0x7f08005c;

  public static final int ali_feedback_commont_title_btn_text=0x7f08005d;

  public static final int ali_feedback_ic_element_noresult=0x7f08005e;

  public static final int ali_feedback_icon_back_white=0x7f08005f;

  public static final int ali_feedback_icon_more=0x7f080060;

  public static final int ali_feedback_icon_redpoint=0x7f080061;

  public static final int ali_feedback_popup_bg=0x7f080062;

  public static final int ali_feedback_progress_bar_states=0x7f080063;

  public static final int ali_feedback_pub_btn_white_nor=0x7f080064;

  /**
   * Names with an underscore sort before those with a letter in the same place, because '_' is
   * below the lowercase letters. That is why ali_feedback_* (up to 0x7f080064) comes before this
   * entry at 0x7f080065.
   */
  public static final int alianqiu=0x7f080065;

  public static final int aodaliya=0x7f080066;

  public static final int aomen=0x7f080067;

  /**
   * The values skip numbers here: the field above ends at 0x7f080067 and this one is 0x7f08006d.
   * Code that loops from the lowest to the highest value here would also visit ints that no field
   * holds.
   */
  public static final int audio_play_frame_2=0x7f08006d;

  public static final int avd_hide_password=0x7f08006e;

  public static final int avd_show_password=0x7f08006f;

  /**
   * This group runs from 0x7f080070 to 0x7f0800ba without a break. It is the longest unbroken
   * range in the class, so adding a field inside it would shift no other value here but would need
   * a value not already taken.
   */
  public static final int btg_bg_dialog=0x7f080070;

  public static final int btg_bg_guide=0x7f080071;

  public static final int btg_bg_tag_left=0x7f080072;

  public static final int btg_bg_tag_right=0x7f080073;

  public static final int btg_btn_arrow_down=0x7f080074;

  public static final int btg_btn_blue_rect=0x7f080075;

  public static final int btg_btn_blue_rect_normal=0x7f080076;

  public static final int btg_btn_blue_rect_pressed=0x7f080077;

  public static final int btg_btn_cross=0x7f080078;

  public static final int btg_btn_exchange=0x7f080079;

  public static final int btg_btn_fab=0x7f08007a;

  public static final int btg_btn_left=0x7f08007b;

  /**
   * Priority buttons 0 to 3 are consecutive (0x7f08007c to 0x7f08007f). For single-digit indices,
   * btg_btn_priority_0 + n gives btg_btn_priority_n because the digits sort in numeric order; no
   * field reaches 10, where that would stop holding.
   */
  public static final int btg_btn_priority_0=0x7f08007c;

  public static final int btg_btn_priority_1=0x7f08007d;

  public static final int btg_btn_priority_2=0x7f08007e;

  public static final int btg_btn_priority_3=0x7f08007f;

  public static final int btg_btn_publish=0x7f080080;

  public static final int btg_btn_quick_signin=0x7f080081;

  public static final int btg_btn_report=0x7f080082;

  public static final int btg_btn_right=0x7f080083;

  public static final int btg_btn_tick=0x7f080084;

  public static final int btg_btn_user=0x7f080085;

  public static final int btg_btn_white_rect=0x7f080086;

  public static final int btg_btn_white_rect_normal=0x7f080087;

  public static final int btg_btn_white_rect_pressed=0x7f080088;

  public static final int btg_icon_account=0x7f080089;

  public static final int btg_icon_arrow_down_normal=0x7f08008a;

  public static final int btg_icon_arrow_down_selected=0x7f08008b;

  public static final int btg_icon_arrow_left_normal=0x7f08008c;

  public static final int btg_icon_arrow_left_selected=0x7f08008d;

  public static final int btg_icon_arrow_right_normal=0x7f08008e;

  public static final int btg_icon_arrow_right_selected=0x7f08008f;

  public static final int btg_icon_assistivebutton_submit=0x7f080090;

  public static final int btg_icon_assistivebutton_submit_pressed=0x7f080091;

  public static final int btg_icon_captcha=0x7f080092;

  public static final int btg_icon_checkmark=0x7f080093;

  public static final int btg_icon_cross_normal=0x7f080094;

  public static final int btg_icon_cross_pressed=0x7f080095;

  public static final int btg_icon_exchange_normal=0x7f080096;

  public static final int btg_icon_exchange_pressed=0x7f080097;

  public static final int btg_icon_invoker_normal=0x7f080098;

  public static final int btg_icon_invoker_pressed=0x7f080099;

  public static final int btg_icon_issue_type_bug=0x7f08009a;

  public static final int btg_icon_issue_type_improve=0x7f08009b;

  public static final int btg_icon_password=0x7f08009c;

  /**
   * Each priority level has three variants, full, normal and selected, taking three ids each in
   * that order. Priority 1 full is 0x7f0800a0, three past priority 0 full at 0x7f08009d.
   */
  public static final int btg_icon_priority_0_full=0x7f08009d;

  public static final int btg_icon_priority_0_normal=0x7f08009e;

  public static final int btg_icon_priority_0_selected=0x7f08009f;

  public static final int btg_icon_priority_1_full=0x7f0800a0;

  public static final int btg_icon_priority_1_normal=0x7f0800a1;

  public static final int btg_icon_priority_1_selected=0x7f0800a2;

  public static final int btg_icon_priority_2_full=0x7f0800a3;

  public static final int btg_icon_priority_2_normal=0x7f0800a4;

  public static final int btg_icon_priority_2_selected=0x7f0800a5;

  public static final int btg_icon_priority_3_full=0x7f0800a6;

  public static final int btg_icon_priority_3_normal=0x7f0800a7;

  public static final int btg_icon_priority_3_selected=0x7f0800a8;

  public static final int btg_icon_quick_signin_normal=0x7f0800a9;

  public static final int btg_icon_quick_signin_selected=0x7f0800aa;

  public static final int btg_icon_report_normal=0x7f0800ab;

  public static final int btg_icon_report_pressed=0x7f0800ac;

  public static final int btg_icon_tag_pin=0x7f0800ad;

  public static final int btg_icon_tag_priority=0x7f0800ae;

  public static final int btg_icon_tick_normal=0x7f0800af;

  public static final int btg_icon_tick_pressed=0x7f0800b0;

  /**
   * Tips tags 1 to 3 are adjacent ints, 0x7f0800b1 to 0x7f0800b3. Like every field here, they hold
   * only an id, with no image data or size.
   */
  public static final int btg_icon_tips_tag_1=0x7f0800b1;

  public static final int btg_icon_tips_tag_2=0x7f0800b2;

  public static final int btg_icon_tips_tag_3=0x7f0800b3;

  public static final int btg_icon_user_normal=0x7f0800b4;

  public static final int btg_icon_user_pressed=0x7f0800b5;

  public static final int btg_line_horizontal=0x7f0800b6;

  public static final int btg_line_vertical=0x7f0800b7;

  public static final int btg_logo=0x7f0800b8;

  public static final int btg_text_black=0x7f0800b9;

  public static final int btg_text_white=0x7f0800ba;

  /**
   * The low half jumps from 0x00ba to 0x00f8 at this group, a gap of 61 unused numbers between the
   * two neighbouring fields.
   */
  public static final int common_album_confirm_selector=0x7f0800f8;

  public static final int common_image_pager_download=0x7f0800f9;

  public static final int common_image_pager_save_bg=0x7f0800fa;

  public static final int common_preview_delete_photo=0x7f0800fb;

  public static final int common_preview_menu_back=0x7f0800fc;

  public static final int common_share_link_big=0x7f0800fd;

  public static final int common_share_qq_big=0x7f0800fe;

  public static final int common_share_qzone_big=0x7f0800ff;

  public static final int common_share_timeline_big=0x7f080100;

  public static final int common_share_wechat_big=0x7f080101;

  public static final int common_share_weibo_big=0x7f080102;

  public static final int common_spam_add_photo=0x7f080103;

  public static final int common_spam_add_photo_bg=0x7f080104;

  public static final int common_spam_commit_selector=0x7f080105;

  public static final int common_spam_content_bg=0x7f080106;

  public static final int common_spam_custom_cancel_bg=0x7f080107;

  public static final int common_spam_custom_dialog_bg=0x7f080108;

  public static final int common_spam_custom_send_bg=0x7f080109;

  public static final int common_spam_delete=0x7f08010a;

  public static final int common_spam_enable_selector=0x7f08010b;

  public static final int common_spam_reason_selector=0x7f08010c;

  public static final int common_spam_selected=0x7f08010d;

  public static final int common_spam_unselected=0x7f08010e;

  public static final int common_wallet_help=0x7f08010f;

  public static final int common_wallet_price_bg=0x7f080110;

  public static final int common_wallet_product=0x7f080111;

  /**
   * 0x7f08011e follows common_wallet_product at 0x7f080111, skipping twelve numbers.
   */
  public static final int default_avatar_chatroom=0x7f08011e;

  public static final int deguo=0x7f08011f;

  public static final int design_bottom_navigation_item_background=0x7f080120;

  public static final int design_fab_background=0x7f080121;

  public static final int design_ic_visibility=0x7f080122;

  public static final int design_ic_visibility_off=0x7f080123;

  public static final int design_password_eye=0x7f080124;

  public static final int design_snackbar_background=0x7f080125;

  public static final int eluosi=0x7f080145;

  public static final int entrance_find=0x7f08014a;

  public static final int entrance_star_match=0x7f08014b;

  public static final int faguo=0x7f08014c;

  /**
   * This field is declared without a value and is a blank final. The static initializer at the end
   * must assign it exactly once, or the class does not compile. Because it is not a compile-time
   * constant, it cannot be used as a switch case label or an annotation value, and readers in
   * other classes fetch it at run time rather than inlining it.
   */
  public static final int gender_female_circle;

  /**
   * The static block sets this to 0x7f080151, three above the female entry's 0x7f08014e. The two
   * are not adjacent, even though no name between them is declared in this class.
   */
  public static final int gender_male_circle;

  public static final int gift_place_holder=0x7f080153;

  public static final int gift_self_border_default=0x7f080154;

  public static final int gt3_dialog_shape=0x7f080155;

  public static final int gt3_lin_bg_shape=0x7f080156;

  public static final int gt3_lin_click_shape=0x7f080157;

  public static final int gt3_lin_file_shape=0x7f080158;

  public static final int gt3_lin_success_shape=0x7f080159;

  public static final int gt3_lin_wait_shape=0x7f08015a;

  public static final int gt3_new_bind_logo=0x7f08015b;

  public static final int gt3_new_error=0x7f08015c;

  public static final int gt3logo=0x7f08015d;

  public static final int hanguo=0x7f08015e;

  public static final int helan=0x7f08015f;

  public static final int ic_default_avatar=0x7f080160;

  public static final int ic_mtrl_chip_checked_black=0x7f080161;

  public static final int ic_mtrl_chip_checked_circle=0x7f080162;

  public static final int ic_mtrl_chip_close_circle=0x7f080163;

  /**
   * Between 0x7f080163 and this value, 0x7f08017e, 26 numbers are skipped.
   */
  public static final int im_greet_play_audio_selector=0x7f08017e;

  /**
   * The animation id 0x7f080180 comes just before its frames because "animation" sorts before
   * "frame". Frames 0 to 7 then take 0x7f080181 to 0x7f080188.
   */
  public static final int im_greet_record_animation=0x7f080180;

  /**
   * Frame n is 0x7f080181 + n for n from 0 to 7. For example, frame 5 is 0x7f080186. This holds
   * only while the frame numbers stay single digits.
   */
  public static final int im_greet_record_frame_0=0x7f080181;

  public static final int im_greet_record_frame_1=0x7f080182;

  public static final int im_greet_record_frame_2=0x7f080183;

  public static final int im_greet_record_frame_3=0x7f080184;

  public static final int im_greet_record_frame_4=0x7f080185;

  public static final int im_greet_record_frame_5=0x7f080186;

  public static final int im_greet_record_frame_6=0x7f080187;

  public static final int im_greet_record_frame_7=0x7f080188;

  public static final int im_greet_start_record_selector=0x7f08018d;

  public static final int im_greet_stop_record_selector=0x7f080190;

  public static final int item_arrow_right_lite=0x7f0801c5;

  public static final int item_default=0x7f0801c6;

  public static final int item_selected=0x7f0801c7;

  public static final int item_selector=0x7f0801c8;

  public static final int jianada=0x7f0801ca;

  /**
   * Level suffixes are sorted as text, not numbers, so their ids do not follow level order. Level
   * 0 is 0x7f0801cb and 1 is 0x7f0801cc, but 10 is next at 0x7f0801cd, and 4 only comes at
   * 0x7f0801d7, after 37. A level's id cannot be computed from the level number and has to be
   * looked up per field.
   */
  public static final int krypton_level_0=0x7f0801cb;

  public static final int krypton_level_1=0x7f0801cc;

  public static final int krypton_level_10=0x7f0801cd;

  public static final int krypton_level_13=0x7f0801ce;

  public static final int krypton_level_16=0x7f0801cf;

  public static final int krypton_level_19=0x7f0801d0;

  public static final int krypton_level_22=0x7f0801d1;

  public static final int krypton_level_25=0x7f0801d2;

  public static final int krypton_level_28=0x7f0801d3;

  public static final int krypton_level_31=0x7f0801d4;

  public static final int krypton_level_34=0x7f0801d5;

  public static final int krypton_level_37=0x7f0801d6;

  /**
   * Level 4 is placed between 37 and 40 by that text ordering, which is why its id, 0x7f0801d7, is
   * larger than level 37's 0x7f0801d6.
   */
  public static final int krypton_level_4=0x7f0801d7;

  public static final int krypton_level_40=0x7f0801d8;

  public static final int krypton_level_43=0x7f0801d9;

  public static final int krypton_level_46=0x7f0801da;

  public static final int krypton_level_49=0x7f0801db;

  public static final int krypton_level_52=0x7f0801dc;

  public static final int krypton_level_55=0x7f0801dd;

  public static final int krypton_level_58=0x7f0801de;

  /**
   * No field exists for 61 or 67 in this series; it jumps from 58 to 64 to 70 to 76. Callers that
   * map an arbitrary level to a field have to round to one of the suffixes declared here.
   */
  public static final int krypton_level_64=0x7f0801df;

  public static final int krypton_level_7=0x7f0801e0;

  public static final int krypton_level_70=0x7f0801e1;

  public static final int krypton_level_76=0x7f0801e2;

  /**
   * The large series repeats the same suffixes in the same text order, starting 24 entries later.
   * For example, level 0 is 0x7f0801cb and large level 0 is 0x7f0801e3, a difference of 0x18.
   * Every declared suffix in both series has the same offset.
   */
  public static final int krypton_level_large_0=0x7f0801e3;

  public static final int krypton_level_large_1=0x7f0801e4;

  public static final int krypton_level_large_10=0x7f0801e5;

  public static final int krypton_level_large_13=0x7f0801e6;

  public static final int krypton_level_large_16=0x7f0801e7;

  public static final int krypton_level_large_19=0x7f0801e8;

  public static final int krypton_level_large_22=0x7f0801e9;

  public static final int krypton_level_large_25=0x7f0801ea;

  public static final int krypton_level_large_28=0x7f0801eb;

  public static final int krypton_level_large_31=0x7f0801ec;

  public static final int krypton_level_large_34=0x7f0801ed;

  public static final int krypton_level_large_37=0x7f0801ee;

  public static final int krypton_level_large_4=0x7f0801ef;

  public static final int krypton_level_large_40=0x7f0801f0;

  public static final int krypton_level_large_43=0x7f0801f1;

  public static final int krypton_level_large_46=0x7f0801f2;

  public static final int krypton_level_large_49=0x7f0801f3;

  public static final int krypton_level_large_52=0x7f0801f4;

  public static final int krypton_level_large_55=0x7f0801f5;

  public static final int krypton_level_large_58=0x7f0801f6;

  public static final int krypton_level_large_64=0x7f0801f7;

  public static final int krypton_level_large_7=0x7f0801f8;

  public static final int krypton_level_large_70=0x7f0801f9;

  public static final int krypton_level_large_76=0x7f0801fa;

  /**
   * Within lark_*, some fields have values in their declarations and others get them from the
   * static block. Read in declaration order, the two kinds together still form rising values, for
   * example 0x7f0801fb, 0x7f0801fc, and so on.
   */
  public static final int lark_back=0x7f0801fb;

  public static final int lark_button_mute_selector=0x7f0801fc;

  public static final int lark_chat_arrow_down=0x7f0801fd;

  public static final int lark_chat_arrow_up=0x7f0801fe;

  public static final int lark_chat_message_bg=0x7f0801ff;

  /**
   * Blank final: it receives 0x7f080200 in the static initializer, which fits between
   * lark_chat_message_bg (0x7f0801ff) and lark_default_avatar (0x7f080201). Numeric order is the
   * same whichever way a field gets its value.
   */
  public static final int lark_chat_system_message;

  public static final int lark_default_avatar=0x7f080201;

  /**
   * Set in the static block to 0x7f080202. Until class initialisation finishes, code running
   * inside that initializer would see 0 here. No other code in this class reads the field, so
   * normal callers only see the assigned value.
   */
  public static final int lark_dialog_confirm_bg;

  public static final int lark_empty_friend;

  public static final int lark_empty_recent;

  public static final int lark_enter=0x7f080205;

  public static final int lark_enter_2=0x7f080206;

  public static final int lark_game_countdown_bg=0x7f080207;

  /**
   * Four blank finals in a row, from here down to the next round entry, are given 0x7f080208 to
   * 0x7f08020b in the static block. lark_game_player_out, declared with a value, then continues at
   * 0x7f08020c.
   */
  public static final int lark_game_hp;

  public static final int lark_game_knock_out_other;

  public static final int lark_game_knock_out_self;

  public static final int lark_game_next_round;

  public static final int lark_game_player_out=0x7f08020c;

  /**
   * Ranks 1 to 3 are assigned 0x7f08020d to 0x7f08020f in the static block, so rank n is
   * 0x7f08020c + n for these three.
   */
  public static final int lark_game_player_rank_1;

  public static final int lark_game_player_rank_2;

  public static final int lark_game_player_rank_3;

  public static final int lark_game_player_singing=0x7f080210;

  public static final int lark_game_player_vie=0x7f080211;

  public static final int lark_game_recognizing=0x7f080212;

  public static final int lark_game_stage_ace;

  public static final int lark_game_stage_fail;

  public static final int lark_game_stage_success;

  /**
   * Start 1, 2, 3 and go get 0x7f080216 to 0x7f080219, in that order, because "go" sorts after the
   * digits.
   */
  public static final int lark_game_start_1;

  public static final int lark_game_start_2;

  public static final int lark_game_start_3;

  public static final int lark_game_start_go;

  public static final int lark_game_stop_sing;

  /**
   * Prepare 1 to 3 are 0x7f08021b to 0x7f08021d. Like the start entries, they are plain static
   * finals, not constants, so they cannot appear in a switch case.
   */
  public static final int lark_game_vie_prepare_1;

  public static final int lark_game_vie_prepare_2;

  public static final int lark_game_vie_prepare_3;

  public static final int lark_game_vie_success_other;

  public static final int lark_game_vie_success_self;

  public static final int lark_game_vie_text;

  /**
   * A constant field again, 0x7f080221, sitting between lark_game_vie_text (0x7f080220, set in the
   * static block) and lark_guide_hide_song_card (0x7f080222, also set there).
   */
  public static final int lark_gift_bixin=0x7f080221;

  public static final int lark_guide_hide_song_card;

  public static final int lark_guide_hot_song_bg=0x7f080223;

  public static final int lark_guide_look_song_card;

  public static final int lark_guide_match_start_bg;

  public static final int lark_guide_open_grab_bg=0x7f080226;

  public static final int lark_help=0x7f080227;

  public static final int lark_hp_bg=0x7f080228;

  public static final int lark_input_bg=0x7f080229;

  public static final int lark_input_box_bg=0x7f08022a;

  public static final int lark_invite_button_bg;

  public static final int lark_invite_dialog_bg=0x7f08022c;

  public static final int lark_invite_dialog_cancel_bg=0x7f08022d;

  public static final int lark_invite_dialog_enter_bg;

  public static final int lark_invite_friend_default;

  public static final int lark_invite_friend_enable;

  public static final int lark_invite_instruction_bg=0x7f080231;

  public static final int lark_match_add=0x7f080232;

  public static final int lark_match_cancel=0x7f080233;

  public static final int lark_match_count_down_bg=0x7f080234;

  public static final int lark_match_dialog_bg=0x7f080235;

  public static final int lark_match_dialog_cancel_bg=0x7f080236;

  public static final int lark_match_dialog_close=0x7f080237;

  public static final int lark_match_dialog_kick;

  public static final int lark_match_dialog_quit;

  public static final int lark_match_exit=0x7f08023a;

  public static final int lark_match_exit_mask=0x7f08023b;

  public static final int lark_match_invite_disable;

  public static final int lark_match_invite_enable;

  public static final int lark_match_item_bg=0x7f08023e;

  public static final int lark_match_kick=0x7f08023f;

  public static final int lark_match_master=0x7f080240;

  public static final int lark_match_ready=0x7f080241;

  public static final int lark_match_saying=0x7f080242;

  public static final int lark_match_start_bg;

  /**
   * The animation entry at 0x7f080244 is followed by the blank final lark_matching_bg (0x7f080245)
   * and then frames 1 to 7.
   */
  public static final int lark_matching_animation=0x7f080244;

  public static final int lark_matching_bg;

  /**
   * Frame n is 0x7f080245 + n for n from 1 to 7. For example, frame 7 is 0x7f08024c.
   */
  public static final int lark_matching_frame_1=0x7f080246;

  public static final int lark_matching_frame_2=0x7f080247;

  public static final int lark_matching_frame_3=0x7f080248;

  public static final int lark_matching_frame_4=0x7f080249;

  public static final int lark_matching_frame_5=0x7f08024a;

  public static final int lark_matching_frame_6=0x7f08024b;

  public static final int lark_matching_frame_7=0x7f08024c;

  public static final int lark_mute_default=0x7f08024d;

  public static final int lark_mute_selected=0x7f08024e;

  public static final int lark_quick_reply_bg=0x7f08024f;

  public static final int lark_quit=0x7f080250;

  public static final int lark_quit_dialog=0x7f080251;

  /**
   * Rank letters sort as a, b, c, then first, then the like entries, then s, then second. That is
   * why lark_rank_s is 0x7f080259, after the like_enable entry at 0x7f080257 and the network error
   * entry at 0x7f080258.
   */
  public static final int lark_rank_a;

  public static final int lark_rank_b;

  public static final int lark_rank_c;

  public static final int lark_rank_first;

  public static final int lark_rank_like_disable;

  public static final int lark_rank_like_enable;

  public static final int lark_rank_network_error=0x7f080258;

  public static final int lark_rank_s;

  public static final int lark_rank_second;

  public static final int lark_rank_self_a;

  public static final int lark_rank_self_b;

  public static final int lark_rank_self_bg=0x7f08025d;

  public static final int lark_rank_self_c;

  public static final int lark_rank_self_s;

  /**
   * Three-letter suffixes sort after the one-letter ones, so self_sss (0x7f080260) follows self_s
   * (0x7f08025f), and the same holds for lark_rank_sss at 0x7f080262.
   */
  public static final int lark_rank_self_sss;

  public static final int lark_rank_share_count=0x7f080261;

  public static final int lark_rank_sss;

  public static final int lark_rank_third;

  public static final int lark_rank_title=0x7f080264;

  public static final int lark_search=0x7f080265;

  public static final int lark_search_view_bg=0x7f080266;

  public static final int lark_searching=0x7f080267;

  public static final int lark_share_score_bg=0x7f080268;

  public static final int lark_sing_mute_selector=0x7f080269;

  public static final int lark_song_card_player_bg=0x7f08026a;

  public static final int lark_token_dialog_bg=0x7f08026b;

  public static final int lark_token_invite_dialog_bg=0x7f08026c;

  public static final int lark_token_invite_key_bg=0x7f08026d;

  public static final int lark_token_key_bg=0x7f08026e;

  public static final int lark_user_info_bg=0x7f08026f;

  public static final int lark_user_like_bg;

  public static final int lark_user_liked_bg;

  /**
   * Background fields exist only for levels 64, 70 and 76, small then large, at 0x7f080274 to
   * 0x7f080279.
   */
  public static final int level_bg_64=0x7f080274;

  public static final int level_bg_70=0x7f080275;

  public static final int level_bg_76=0x7f080276;

  public static final int level_bg_large_64=0x7f080277;

  public static final int level_bg_large_70=0x7f080278;

  public static final int level_bg_large_76=0x7f080279;

  /**
   * The low half jumps from 0x0279 to 0x0291 here, and again to 0x02d1 and 0x02ef in the next few
   * fields. These live_* ids do not form a block.
   */
  public static final int live_button_mute_selector=0x7f080291;

  public static final int live_fresh=0x7f0802d1;

  public static final int live_input_bg=0x7f0802ef;

  public static final int live_input_send_message=0x7f0802f1;

  /**
   * The live series uses the same text ordering and suffix set as the krypton series: level 0 at
   * 0x7f0802f9, level 10 third, and level 4 after 37 at 0x7f080305.
   */
  public static final int live_level_0=0x7f0802f9;

  public static final int live_level_1=0x7f0802fa;

  public static final int live_level_10=0x7f0802fb;

  public static final int live_level_13=0x7f0802fc;

  public static final int live_level_16=0x7f0802fd;

  public static final int live_level_19=0x7f0802fe;

  public static final int live_level_22=0x7f0802ff;

  public static final int live_level_25=0x7f080300;

  public static final int live_level_28=0x7f080301;

  public static final int live_level_31=0x7f080302;

  public static final int live_level_34=0x7f080303;

  public static final int live_level_37=0x7f080304;

  public static final int live_level_4=0x7f080305;

  public static final int live_level_40=0x7f080306;

  public static final int live_level_43=0x7f080307;

  public static final int live_level_46=0x7f080308;

  public static final int live_level_49=0x7f080309;

  public static final int live_level_52=0x7f08030a;

  public static final int live_level_55=0x7f08030b;

  public static final int live_level_58=0x7f08030c;

  public static final int live_level_64=0x7f08030d;

  public static final int live_level_7=0x7f08030e;

  public static final int live_level_70=0x7f08030f;

  public static final int live_level_76=0x7f080310;

  /**
   * Large live levels start at 0x7f080311, 0x18 above live_level_0, the same 24-entry offset as in
   * the krypton series.
   */
  public static final int live_level_large_0=0x7f080311;

  public static final int live_level_large_1=0x7f080312;

  public static final int live_level_large_10=0x7f080313;

  public static final int live_level_large_13=0x7f080314;

  public static final int live_level_large_16=0x7f080315;

  public static final int live_level_large_19=0x7f080316;

  public static final int live_level_large_22=0x7f080317;

  public static final int live_level_large_25=0x7f080318;

  public static final int live_level_large_28=0x7f080319;

  public static final int live_level_large_31=0x7f08031a;

  public static final int live_level_large_34=0x7f08031b;

  public static final int live_level_large_37=0x7f08031c;

  public static final int live_level_large_4=0x7f08031d;

  public static final int live_level_large_40=0x7f08031e;

  public static final int live_level_large_43=0x7f08031f;

  public static final int live_level_large_46=0x7f080320;

  public static final int live_level_large_49=0x7f080321;

  public static final int live_level_large_52=0x7f080322;

  public static final int live_level_large_55=0x7f080323;

  public static final int live_level_large_58=0x7f080324;

  public static final int live_level_large_64=0x7f080325;

  public static final int live_level_large_7=0x7f080326;

  public static final int live_level_large_70=0x7f080327;

  public static final int live_level_large_76=0x7f080328;

  /**
   * This mask pair is assigned 0x7f080329 and 0x7f08032a in the static block, right after
   * live_level_large_76's 0x7f080328.
   */
  public static final int live_level_mask_high_level;

  public static final int live_level_mask_low_level;

  public static final int malaixiya=0x7f080363;

  public static final int meiguo=0x7f080364;

  public static final int moments_host=0x7f080381;

  public static final int mtrl_snackbar_background=0x7f08039a;

  public static final int mtrl_tabs_default_indicator=0x7f08039b;

  public static final int navigation_empty_icon=0x7f0803a8;

  public static final int network_error=0x7f0803b3;

  public static final int network_error_webview=0x7f0803b4;

  public static final int notification_action_background=0x7f0803b5;

  public static final int notification_bg=0x7f0803b6;

  public static final int notification_bg_low=0x7f0803b7;

  public static final int notification_bg_low_normal=0x7f0803b8;

  public static final int notification_bg_low_pressed=0x7f0803b9;

  public static final int notification_bg_normal=0x7f0803ba;

  public static final int notification_bg_normal_pressed=0x7f0803bb;

  public static final int notification_icon_background=0x7f0803be;

  /**
   * Blank final set to 0x7f0803c2 at class initialisation. It sits between
   * notification_icon_background (0x7f0803be) and notification_template_icon_bg (0x7f0803c3).
   */
  public static final int notification_logo;

  public static final int notification_template_icon_bg=0x7f0803c3;

  public static final int notification_template_icon_low_bg=0x7f0803c4;

  public static final int notification_tile_bg=0x7f0803c5;

  public static final int notify_panel_notification_icon_bg=0x7f0803c6;

  public static final int pop_copy_bg=0x7f080427;

  public static final int putaoya=0x7f080428;

  public static final int retry_btn_default=0x7f080429;

  public static final int retry_btn_press=0x7f08042a;

  public static final int retry_btn_selector=0x7f08042b;

  public static final int riben=0x7f08042c;

  public static final int ruidian=0x7f08042d;

  public static final int ruishi=0x7f08042e;

  public static final int search_clear_content_white=0x7f080430;

  public static final int server_down=0x7f080433;

  /**
   * The shape_* names carry letter-digit codes that this class does not interpret. Their ids skip
   * numbers, for example 0x7f080441 and then 0x7f080443.
   */
  public static final int shape_c11_c13_a05_selector=0x7f080441;

  public static final int shape_c12_a05_a08_selector=0x7f080443;

  public static final int shape_c12_c13_a05_selector=0x7f080445;

  public static final int shape_c12_r2_rounded=0x7f080447;

  public static final int shape_c1_c16_c16_selector=0x7f08044f;

  public static final int shape_c1_c16_rounded_selector=0x7f080450;

  public static final int shape_c1_c16_selector=0x7f080451;

  public static final int shape_c6_a03_a08_textcolor=0x7f080457;

  public static final int shape_c6_a05_a08_textcolor=0x7f080458;

  public static final int shape_c7_oval=0x7f08045a;

  public static final int shape_item_selector_c10_c19=0x7f08045f;

  public static final int shape_item_selector_c11_c12=0x7f080460;

  public static final int shape_item_selector_default=0x7f080462;

  public static final int taiguo=0x7f080466;

  public static final int taiwan=0x7f080467;

  public static final int toast_frame=0x7f080468;

  public static final int toolbar_navigation_default=0x7f08046d;

  public static final int toolbar_navigation_no_padding_black=0x7f08046e;

  public static final int toolbar_navigation_no_padding_white=0x7f08046f;

  public static final int tooltip_frame_dark=0x7f080471;

  public static final int tooltip_frame_light=0x7f080472;

  public static final int tuerqi=0x7f080473;

  public static final int ucrop_ic_angle=0x7f080474;

  public static final int ucrop_ic_crop=0x7f080475;

  public static final int ucrop_ic_cross=0x7f080476;

  public static final int ucrop_ic_done=0x7f080477;

  public static final int ucrop_ic_next=0x7f080478;

  public static final int ucrop_ic_reset=0x7f080479;

  public static final int ucrop_ic_rotate=0x7f08047a;

  public static final int ucrop_ic_scale=0x7f08047b;

  public static final int ucrop_shadow_upside=0x7f08047c;

  public static final int ucrop_vector_ic_crop=0x7f08047d;

  public static final int ucrop_vector_loader=0x7f08047e;

  public static final int ucrop_vector_loader_animated=0x7f08047f;

  public static final int upsdk_btn_emphasis_normal_layer=0x7f080481;

  public static final int upsdk_cancel_bg=0x7f080482;

  public static final int upsdk_cancel_normal=0x7f080483;

  public static final int upsdk_cancel_pressed_bg=0x7f080484;

  public static final int upsdk_third_download_bg=0x7f080485;

  public static final int upsdk_update_all_button=0x7f080486;

  public static final int user_button_selector=0x7f080492;

  public static final int user_button_textcolor=0x7f080493;

  /**
   * Ordinal words sort as text: fifth, first, fourth, second, third, zero. So vigour_level_zero
   * gets the largest id, 0x7f0804dd, and fifth the smallest, 0x7f0804d8. A level index cannot be
   * added to a base to reach its field.
   */
  public static final int vigour_level_fifth=0x7f0804d8;

  public static final int vigour_level_first=0x7f0804d9;

  public static final int vigour_level_fourth=0x7f0804da;

  public static final int vigour_level_second=0x7f0804db;

  public static final int vigour_level_third=0x7f0804dc;

  public static final int vigour_level_zero=0x7f0804dd;

  public static final int webview_progress_bar=0x7f0804de;

  public static final int weibosdk_common_shadow_top=0x7f0804df;

  public static final int weibosdk_empty_failed=0x7f0804e0;

  public static final int weineiruila=0x7f0804e1;

  public static final int widget_copy_pop_bg=0x7f0804e7;

  public static final int widget_diss_cancel_selector=0x7f0804e8;

  public static final int widget_diss_dialog_bg=0x7f0804e9;

  public static final int widget_diss_reason_selector=0x7f0804ea;

  public static final int widget_expandable_collapse=0x7f0804eb;

  public static final int widget_expandable_expand=0x7f0804ec;

  public static final int widget_gift_combo_default=0x7f0804ed;

  public static final int widget_gift_combo_green_yellow=0x7f0804ee;

  public static final int widget_gift_combo_lark=0x7f0804ef;

  public static final int widget_gift_combo_red_orange=0x7f0804f0;

  public static final int widget_load_more_progress_bar=0x7f0804f1;

  /**
   * The recording animation at 0x7f0804f2 and its background and cancel entries come before frames
   * 1 to 6. Frame n is 0x7f0804f4 + n, so frame 1 is 0x7f0804f5 and frame 6 is 0x7f0804fa.
   */
  public static final int widget_recording_dialog_animation=0x7f0804f2;

  public static final int widget_recording_dialog_bg=0x7f0804f3;

  public static final int widget_recording_dialog_cancel=0x7f0804f4;

  public static final int widget_recording_dialog_frame_1=0x7f0804f5;

  public static final int widget_recording_dialog_frame_2=0x7f0804f6;

  public static final int widget_recording_dialog_frame_3=0x7f0804f7;

  public static final int widget_recording_dialog_frame_4=0x7f0804f8;

  public static final int widget_recording_dialog_frame_5=0x7f0804f9;

  public static final int widget_recording_dialog_frame_6=0x7f0804fa;

  /**
   * "short" sorts after "frame", giving this entry 0x7f0804fb, directly after frame 6.
   */
  public static final int widget_recording_dialog_short=0x7f0804fb;

  public static final int widget_rich_text_web=0x7f0804fc;

  public static final int xianggang=0x7f0804fd;

  public static final int xibanya=0x7f0804fe;

  public static final int xinjiapo=0x7f0804ff;

  public static final int xinxilan=0x7f080500;

  public static final int yidali=0x7f080501;

  public static final int yingguo=0x7f080502;

  public static final int yuenan=0x7f080503;

  /**
   * At 0x7f080510 this field holds the largest value in the class. Thirteen numbers are skipped
   * after the previous field's 0x7f080503.
   */
  public static final int zhongguo=0x7f080510;

  static {
    // Runs once when the JVM initialises the class, before any static field is read from outside.
    // Each blank final declared above must get exactly one assignment here; a second one, or a
    // missing one, is a compile error.
    gender_female_circle=0x7f08014e;
    gender_male_circle=0x7f080151;
    // The assignments follow declaration order, and each value falls into the numeric slot between
    // the neighbouring constant fields. For example, 0x7f080200 fits between 0x7f0801ff and
    // 0x7f080201.
    lark_chat_system_message=0x7f080200;
    lark_dialog_confirm_bg=0x7f080202;
    lark_empty_friend=0x7f080203;
    lark_empty_recent=0x7f080204;
    lark_game_hp=0x7f080208;
    lark_game_knock_out_other=0x7f080209;
    lark_game_knock_out_self=0x7f08020a;
    lark_game_next_round=0x7f08020b;
    lark_game_player_rank_1=0x7f08020d;
    lark_game_player_rank_2=0x7f08020e;
    lark_game_player_rank_3=0x7f08020f;
    // The stage group takes 0x7f080213 to 0x7f080215. The constant lark_game_recognizing
    // (0x7f080212) sits just before it in the declarations.
    lark_game_stage_ace=0x7f080213;
    lark_game_stage_fail=0x7f080214;
    lark_game_stage_success=0x7f080215;
    lark_game_start_1=0x7f080216;
    lark_game_start_2=0x7f080217;
    lark_game_start_3=0x7f080218;
    lark_game_start_go=0x7f080219;
    lark_game_stop_sing=0x7f08021a;
    lark_game_vie_prepare_1=0x7f08021b;
    lark_game_vie_prepare_2=0x7f08021c;
    lark_game_vie_prepare_3=0x7f08021d;
    lark_game_vie_success_other=0x7f08021e;
    lark_game_vie_success_self=0x7f08021f;
    lark_game_vie_text=0x7f080220;
    lark_guide_hide_song_card=0x7f080222;
    lark_guide_look_song_card=0x7f080224;
    lark_guide_match_start_bg=0x7f080225;
    lark_invite_button_bg=0x7f08022b;
    lark_invite_dialog_enter_bg=0x7f08022e;
    lark_invite_friend_default=0x7f08022f;
    lark_invite_friend_enable=0x7f080230;
    lark_match_dialog_kick=0x7f080238;
    lark_match_dialog_quit=0x7f080239;
    lark_match_invite_disable=0x7f08023c;
    lark_match_invite_enable=0x7f08023d;
    lark_match_start_bg=0x7f080243;
    lark_matching_bg=0x7f080245;
    // The rank letters a, b and c are 0x7f080252 to 0x7f080254. The constant network error entry
    // at 0x7f080258 lies between like_enable (0x7f080257) and s (0x7f080259), which are both
    // assigned here.
    lark_rank_a=0x7f080252;
    lark_rank_b=0x7f080253;
    lark_rank_c=0x7f080254;
    lark_rank_first=0x7f080255;
    lark_rank_like_disable=0x7f080256;
    lark_rank_like_enable=0x7f080257;
    lark_rank_s=0x7f080259;
    lark_rank_second=0x7f08025a;
    lark_rank_self_a=0x7f08025b;
    lark_rank_self_b=0x7f08025c;
    lark_rank_self_c=0x7f08025e;
    lark_rank_self_s=0x7f08025f;
    lark_rank_self_sss=0x7f080260;
    lark_rank_sss=0x7f080262;
    lark_rank_third=0x7f080263;
    lark_user_like_bg=0x7f080270;
    lark_user_liked_bg=0x7f080271;
    // The two live mask values continue right after the large live levels at 0x7f080328. Unlike
    // those levels, they are read at run time from this class, not copied into callers at compile
    // time.
    live_level_mask_high_level=0x7f080329;
    live_level_mask_low_level=0x7f08032a;
    // The last assignment; after it every blank final in the class holds a nonzero id.
    notification_logo=0x7f0803c2;
  }
}
