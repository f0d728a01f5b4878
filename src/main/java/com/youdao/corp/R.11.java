package com.youdao.corp;

public final class R {
	public static final class attr {
		public static final int actionbarCompatItemHomeStyle = 2130771989;

		public static final int actionbarCompatItemStyle = 2130771988;

		public static final int actionbarCompatProgressIndicatorStyle = 2130771990;

		public static final int actionbarCompatTitleStyle = 2130771987;

		public static final int activeColor = 2130771969;

		public static final int activeType = 2130771975;

		public static final int assetName = 2130772031;

		public static final int auto_select_effect = 2130772036;

		public static final int behindOffset = 2130771996;

		public static final int behindScrollScale = 2130771998;

		public static final int behindWidth = 2130771997;

		public static final int borderDrawable = 2130771992;

		public static final int centered = 2130771972;

		public static final int clipPadding = 2130771977;

		public static final int customTypeface = 2130771986;

		public static final int dividelineheight = 2130772015;

		public static final int dropDownListViewStyle = 2130772016;

		public static final int fadeDegree = 2130772004;

		public static final int fadeEnabled = 2130772003;

		public static final int fadeOut = 2130771973;

		public static final int footerColor = 2130771984;

		public static final int footerLineHeight = 2130771983;

		public static final int footerTriangleHeight = 2130771985;

		public static final int gravity = 2130772038;

		public static final int inactiveColor = 2130771970;

		public static final int inactiveType = 2130771974;

		public static final int innerText = 2130772009;

		public static final int innerTextColor = 2130772008;

		public static final int innerTextSize = 2130772007;

		public static final int listPopupWindowStyle = 2130772017;

		public static final int maskDrawable = 2130771991;

		public static final int max_select = 2130772037;

		public static final int mode = 2130771993;

		public static final int panEnabled = 2130772032;

		public static final int quickScaleEnabled = 2130772034;

		public static final int radius = 2130771971;

		public static final int riv_border_color = 2130772024;

		public static final int riv_border_width = 2130772023;

		public static final int riv_corner_radius = 2130772018;

		public static final int riv_corner_radius_bottom_left = 2130772021;

		public static final int riv_corner_radius_bottom_right = 2130772022;

		public static final int riv_corner_radius_top_left = 2130772019;

		public static final int riv_corner_radius_top_right = 2130772020;

		public static final int riv_mutate_background = 2130772025;

		public static final int riv_oval = 2130772026;

		public static final int riv_tile_mode = 2130772027;

		public static final int riv_tile_mode_x = 2130772028;

		public static final int riv_tile_mode_y = 2130772029;

		public static final int selectedBold = 2130771979;

		public static final int selectedColor = 2130771978;

		public static final int selectedSize = 2130771980;

		public static final int selectorDrawable = 2130772006;

		public static final int selectorEnabled = 2130772005;

		public static final int shadowDrawable = 2130772001;

		public static final int shadowWidth = 2130772002;

		public static final int sidebuffer = 2130771968;

		public static final int src = 2130772030;

		public static final int textColor = 2130771981;

		public static final int textSize = 2130771982;

		public static final int textviewInnerColor = 2130772011;

		public static final int textviewInnerHeight = 2130772013;

		public static final int textviewInnerMargin = 2130772012;

		public static final int textviewInnerPadding = 2130772014;

		public static final int textviewInnerSize = 2130772010;

		public static final int tileBackgroundColor = 2130772035;

		public static final int titlePadding = 2130771976;

		public static final int touchModeAbove = 2130771999;

		public static final int touchModeBehind = 2130772000;

		public static final int viewAbove = 2130771994;

		public static final int viewBehind = 2130771995;

		public static final int zoomEnabled = 2130772033;
	}

	public static final class color {

		public static final int abs__background_holo_dark = 2131362055;

		public static final int abs__background_holo_light = 2131362056;

		public static final int abs__bright_foreground_disabled_holo_dark = 2131362059;

		public static final int abs__bright_foreground_disabled_holo_light = 2131362060;

		public static final int abs__bright_foreground_holo_dark = 2131362057;

		public static final int abs__bright_foreground_holo_light = 2131362058;

		public static final int abs__bright_foreground_inverse_holo_dark = 2131362061;

		public static final int abs__bright_foreground_inverse_holo_light = 2131362062;

		public static final int abs__holo_blue_light = 2131362063;

		public static final int abs__primary_text_holo_dark = 2131362128;

		public static final int abs__primary_text_holo_light = 2131362129;

		public static final int actionbar_title_color = 2131361910;

		public static final int add_floater_dialog_background = 2131362028;

		public static final int add_more_note_text = 2131362018;

		public static final int add_new_todo_bg = 2131362125;

		public static final int add_new_todo_text = 2131362126;

		public static final int already_sign_button_color = 2131361881;

		public static final int android_green = 2131361809;

		public static final int asr_list_linear_color = 2131362085;

		public static final int asr_play_bar_bg_color = 2131362087;

		public static final int asr_record_bg_color = 2131362086;

		public static final int asr_switch_accent_bg_color = 2131362084;

		public static final int audi_a3 = 2131361989;

		public static final int audi_a6_grey = 2131361905;

		public static final int audio_tool_bar_bg = 2131361897;

		public static final int background = 2131361812;

		public static final int bg_blur = 2131361929;

		public static final int bg_grey = 2131361928;

		public static final int bg_search_result_tab_text = 2131362130;

		public static final int black = 2131362007;

		public static final int blue_text = 2131362077;

		public static final int bomb_c4_grey = 2131361908;

		public static final int border_gray = 2131361858;

		public static final int boy_f4_grey = 2131361907;

		public static final int btn_text_blue = 2131361930;

		public static final int btn_text_red = 2131361931;

		public static final int btn_text_white = 2131361932;

		public static final int byd_e9_grey = 2131361906;

		public static final int c9_grey_color = 2131362046;

		public static final int ca_grey_color = 2131362049;

		public static final int camera_border_detect_mask = 2131362000;

		public static final int camera_cancel = 2131362009;

		public static final int camera_footer = 2131361999;

		public static final int camera_head = 2131361998;

		public static final int camera_head_text_selected = 2131362008;

		public static final int camera_text_selected = 2131362011;

		public static final int center_dialog_text_light_grey = 2131361983;

		public static final int clear_search_histroy = 2131361942;

		public static final int color_1 = 2131361826;

		public static final int color_2 = 2131361827;

		public static final int color_3 = 2131361828;

		public static final int color_333333 = 2131362081;

		public static final int color_398DEE = 2131362109;

		public static final int color_3C3B3B = 2131362114;

		public static final int color_3e8feb = 2131362089;

		public static final int color_3eb0f7 = 2131362093;

		public static final int color_4 = 2131361829;

		public static final int color_434343 = 2131362091;

		public static final int color_5 = 2131361830;

		public static final int color_555555 = 2131362082;

		public static final int color_565656 = 2131362105;

		public static final int color_6 = 2131361831;

		public static final int color_69da44 = 2131362095;

		public static final int color_808892 = 2131362113;

		public static final int color_8A8E97 = 2131362107;

		public static final int color_999999 = 2131362080;

		public static final int color_A6A6A6 = 2131362115;

		public static final int color_BBBBBB = 2131362111;

		public static final int color_BDBDBD = 2131362116;

		public static final int color_D7D7D7 = 2131362112;

		public static final int color_E0E0E0 = 2131362110;

		public static final int color_E7E7E7 = 2131362106;

		public static final int color_F7F7F7 = 2131362108;

		public static final int color_cd7ae0 = 2131362096;

		public static final int color_f4f4f4 = 2131362090;

		public static final int color_f5453d = 2131362098;

		public static final int color_f79a1e = 2131362094;

		public static final int color_f8cd22 = 2131362097;

		public static final int color_f8fdff = 2131362099;

		public static final int color_fbfffa = 2131362101;

		public static final int color_fef7ff = 2131362102;

		public static final int color_fff7f7 = 2131362104;

		public static final int color_fffbf7 = 2131362100;

		public static final int color_fffcf2 = 2131362103;

		public static final int color_ffffff = 2131362092;

		public static final int comment_button_bg = 2131361970;

		public static final int comment_button_blue = 2131361972;

		public static final int comment_button_divider = 2131361969;

		public static final int comment_grey_bg = 2131361971;

		public static final int comment_txt_grey = 2131361968;

		public static final int common_background = 2131361909;

		public static final int custom_dialog_divider_light_grey = 2131361979;

		public static final int custom_dialog_text_blue = 2131361982;

		public static final int custom_dialog_text_dark_grey = 2131361980;

		public static final int custom_dialog_text_red = 2131361981;

		public static final int d7_grey_color = 2131362044;

		public static final int dark_blue = 2131361815;

		public static final int dark_grey = 2131361818;

		public static final int date = 2131361794;

		public static final int date_color = 2131361948;

		public static final int deflaut_bg = 2131361927;

		public static final int dialog_item = 2131361803;

		public static final int divider_blue = 2131361853;

		public static final int divider_color_1 = 2131361915;

		public static final int divider_edit_layout = 2131362025;

		public static final int divider_grey = 2131361854;

		public static final int divider_home_tab = 2131361856;

		public static final int divider_light_grey = 2131361855;

		public static final int donot_notify_again = 2131361978;

		public static final int double_b_grey = 2131361904;

		public static final int double_c_grey = 2131361902;

		public static final int double_four_grey = 2131361900;

		public static final int double_nine_grey = 2131361901;

		public static final int double_six_grey = 2131361903;

		public static final int double_three_grey = 2131361899;

		public static final int e3_grey_color = 2131362043;

		public static final int e7_grey_color = 2131362048;

		public static final int edit_footer_button_text_color = 2131362131;

		public static final int edit_footer_delete_button_text_color = 2131362132;

		public static final int edit_mode_option_menu_button_color = 2131362133;

		public static final int editor_bg = 2131361807;

		public static final int editor_text_color_1 = 2131362019;

		public static final int editor_text_color_2 = 2131362020;

		public static final int editor_text_color_3 = 2131362021;

		public static final int editor_text_color_4 = 2131362022;

		public static final int editor_text_color_5 = 2131362023;

		public static final int editor_text_color_6 = 2131362024;

		public static final int f3_grey_color = 2131362047;

		public static final int f5_grey_color = 2131362045;

		public static final int f8_grey_color = 2131362042;

		public static final int first_intro_bg = 2131362076;

		public static final int first_intro_button = 2131361874;

		public static final int first_intro_checkbox = 2131361875;

		public static final int first_use_intro_background = 2131361835;

		public static final int flashlamp_selected = 2131362002;

		public static final int focus_failed = 2131361992;

		public static final int focus_success = 2131361991;

		public static final int footer_bg_pressed = 2131361838;

		public static final int gray = 2131362006;

		public static final int gray_97bdf5 = 2131361990;

		public static final int grey = 2131361819;

		public static final int group_chat_background_pressed_color = 2131362014;

		public static final int group_chat_bar_btn_send_blue = 2131361959;

		public static final int group_chat_bar_btn_send_gray = 2131361958;

		public static final int group_chat_bar_grey = 2131361960;

		public static final int group_chat_batch_remove_content_color = 2131362072;

		public static final int group_chat_bg_light_grey = 2131361957;

		public static final int group_chat_comment_separator_grey = 2131361964;

		public static final int group_chat_content_color = 2131362029;

		public static final int group_chat_item_msg_group_text = 2131361962;

		public static final int group_chat_text_color = 2131362013;

		public static final int group_content_divider = 2131361954;

		public static final int group_dark_blue = 2131361956;

		public static final int group_entry_network_notice_board_brown = 2131361966;

		public static final int group_entry_network_notice_orange = 2131361965;

		public static final int group_file_bar_grey = 2131361961;

		public static final int group_file_free_org_icon_text = 2131362122;

		public static final int group_file_paid_org_icon_text = 2131362121;

		public static final int group_file_popup_window_select_blue = 2131361967;

		public static final int group_files_editmode_footer_bg = 2131361963;

		public static final int group_image_file_actionbar_bg = 2131361911;

		public static final int group_image_file_actionbar_title_color = 2131361912;

		public static final int group_notification_tab_divider = 2131362050;

		public static final int group_overflow_bg_color = 2131362052;

		public static final int group_overflow_text_color = 2131362051;

		public static final int group_pull_to_refresh_background = 2131361984;

		public static final int group_pull_to_refresh_text = 2131361985;

		public static final int group_title_divider = 2131361953;

		public static final int gtask_attr_text_normal_color = 2131362035;

		public static final int gtask_attr_text_warning_color = 2131362034;

		public static final int gtask_background_color = 2131362030;

		public static final int gtask_bule_round_corner_color = 2131362040;

		public static final int gtask_detail_title_text_color = 2131362039;

		public static final int gtask_item_bg = 2131362041;

		public static final int gtask_item_title_color = 2131362036;

		public static final int gtask_item_title_hint_color = 2131362037;

		public static final int gtask_only_group_corp_use_warning_color = 2131362032;

		public static final int gtask_pre_comment_background_color = 2131362031;

		public static final int gtask_read_detail_warning_color = 2131362033;

		public static final int gtasklist_select_item_text_color = 2131362038;

		public static final int guide_bg = 2131361808;

		public static final int haze = 2131361988;

		public static final int heading_title_pressed_bg = 2131362117;

		public static final int highlight_color = 2131361888;

		public static final int hint = 2131361795;

		public static final int hint_line = 2131361993;

		public static final int holo_blue = 2131361814;

		public static final int home_tab_bg = 2131361857;

		public static final int honeycombish_blue = 2131361810;

		public static final int horizontal_divider = 2131361806;

		public static final int image_item_selected = 2131361834;

		public static final int image_rectification_bg_pressed = 2131361833;

		public static final int image_rectify_bg = 2131361864;

		public static final int image_rectify_inner_line = 2131361865;

		public static final int image_rectify_outer_line = 2131361866;

		public static final int image_selected_border = 2131361867;

		public static final int intro_btn_bg_blue = 2131362120;

		public static final int item_focus = 2131361797;

		public static final int item_pressed = 2131361799;

		public static final int item_selected = 2131361800;

		public static final int keyboard_divide_color = 2131361825;

		public static final int left_slide_menu_button_grey = 2131361894;

		public static final int left_slide_menu_item_grey = 2131361895;

		public static final int light_grey = 2131361820;

		public static final int link = 2131361804;

		public static final int link_to_note_pop_bg_color = 2131362088;

		public static final int list_load_more = 2131361976;

		public static final int login_back_divider = 2131361891;

		public static final int login_bg = 2131361872;

		public static final int login_devcie_button_enable_color = 2131361886;

		public static final int login_devcie_button_unable_color = 2131361887;

		public static final int login_divider = 2131361841;

		public static final int login_remind_disable_btn_text = 2131361889;

		public static final int login_remind_phone_num_text = 2131361890;

		public static final int login_suggest_divider = 2131361868;

		public static final int login_suggest_itembg = 2131361869;

		public static final int login_suggest_itembg_pressed = 2131361870;

		public static final int login_tip = 2131361793;

		public static final int login_tips_lastlogin_text = 2131361877;

		public static final int login_useother_text = 2131361871;

		public static final int long_image_preview_text_color = 2131362070;

		public static final int mask = 2131361995;

		public static final int mask_scan = 2131361994;

		public static final int menu_divider_grey = 2131361941;

		public static final int menu_press_dark_blue = 2131361977;

		public static final int mine_button_divider_color = 2131362027;

		public static final int mine_button_general_tips_text_clolor = 2131362069;

		public static final int mine_button_senior_tips_text_clolor = 2131362068;

		public static final int mine_button_senior_user_divider_color = 2131362067;

		public static final int mine_space_text_color = 2131362026;

		public static final int new_note_divider = 2131361913;

		public static final int new_note_image_bg = 2131361837;

		public static final int new_note_text = 2131361914;

		public static final int not_join_in_text = 2131361950;

		public static final int note_background_selected_mask_color = 2131362071;

		public static final int note_diff_green = 2131361892;

		public static final int note_diff_red = 2131361893;

		public static final int note_footer_bg = 2131361896;

		public static final int note_history_limit_count_color = 2131362065;

		public static final int note_history_vip_guide_color = 2131362064;

		public static final int note_meta_img_bg = 2131361805;

		public static final int note_normal_view_bg = 2131361943;

		public static final int note_normal_view_divider = 2131361945;

		public static final int note_normal_view_sub_title_text = 2131361944;

		public static final int notebook_item_count_grey = 2131361844;

		public static final int notes_image_color = 2131361986;

		public static final int notes_item_bg_grey = 2131361987;

		public static final int notification_blue = 2131361973;

		public static final int notification_grey = 2131361974;

		public static final int ocr_rectify_bg = 2131362012;

		public static final int pad_handwrite_background = 2131361926;

		public static final int pinlock_bg = 2131361821;

		public static final int pinlock_input = 2131361824;

		public static final int pinlock_input_bg = 2131361840;

		public static final int pinlock_warning = 2131361822;

		public static final int pinlock_wrong = 2131361823;

		public static final int popup_window_pressed = 2131361839;

		public static final int preference_title_selector = 2131362134;

		public static final int record_time_text = 2131361876;

		public static final int rectify_notify = 2131362010;

		public static final int red = 2131361813;

		public static final int scan_binary_1 = 2131361996;

		public static final int scan_binary_2 = 2131361997;

		public static final int scan_filter_bg_grey = 2131362119;

		public static final int scan_text_guide_mask = 2131362001;

		public static final int scan_text_tips = 2131362004;

		public static final int scan_text_tips_shade = 2131362005;

		public static final int search_list_dark_bg = 2131361862;

		public static final int search_list_light_bg = 2131361863;

		public static final int search_result_tab = 2131362079;

		public static final int search_result_tab_checked = 2131362078;

		public static final int search_text = 2131361952;

		public static final int select_user_head_image_bg = 2131361951;

		public static final int selector_ext_package_bg = 2131362135;

		public static final int selector_group_task_item_time_color = 2131362136;

		public static final int selector_group_task_item_title_color = 2131362137;

		public static final int setting_bg = 2131361933;

		public static final int setting_collection_hint_grey = 2131361938;

		public static final int setting_item_bg = 2131361934;

		public static final int setting_item_text_blue = 2131361937;

		public static final int setting_item_text_green = 2131361936;

		public static final int setting_item_text_grey = 2131361935;

		public static final int sign_button_color = 2131361880;

		public static final int single_note_tool_bar_bg = 2131361898;

		public static final int soft_grey = 2131361811;

		public static final int splash_background = 2131361836;

		public static final int subtransparent = 2131361832;

		public static final int summary_color = 2131361946;

		public static final int sync_progress = 2131361801;

		public static final int sync_progress_bg = 2131361802;

		public static final int tab_selected_text = 2131361842;

		public static final int tab_unselected_text = 2131361843;

		public static final int text_bg = 2131361796;

		public static final int text_bright_grey = 2131361847;

		public static final int text_color = 2131361817;

		public static final int text_color_1 = 2131361916;

		public static final int text_color_10 = 2131361925;

		public static final int text_color_2 = 2131361917;

		public static final int text_color_3 = 2131361918;

		public static final int text_color_4 = 2131361919;

		public static final int text_color_5 = 2131361920;

		public static final int text_color_6 = 2131361921;

		public static final int text_color_7 = 2131361922;

		public static final int text_color_8 = 2131361923;

		public static final int text_color_9 = 2131361924;

		public static final int text_copyright_blue = 2131361851;

		public static final int text_copyright_grey = 2131361852;

		public static final int text_dark_grey = 2131361846;

		public static final int text_editor_bg = 2131361859;

		public static final int text_editor_border_focused = 2131361860;

		public static final int text_editor_border_unfocused = 2131361861;

		public static final int text_forget_password = 2131361873;

		public static final int text_grey = 2131361845;

		public static final int text_info_grey = 2131361850;

		public static final int text_light_blue = 2131361849;

		public static final int text_light_grey = 2131361848;

		public static final int text_menu_dark = 2131361939;

		public static final int theme_available_color = 2131361884;

		public static final int theme_download_color = 2131361885;

		public static final int theme_name_color = 2131361882;

		public static final int theme_shadow_black = 2131361940;

		public static final int theme_using_color = 2131361883;

		public static final int title = 2131361792;

		public static final int title_color = 2131361947;

		public static final int todo_group_with_edit = 2131362124;

		public static final int todo_item_selected = 2131362127;

		public static final int todo_title_bg = 2131362123;

		public static final int topbar = 2131361955;

		public static final int trans_black = 2131362118;

		public static final int trans_footer_bg = 2131361975;

		public static final int transparent = 2131361798;

		public static final int transparent_dark_blue = 2131361816;

		public static final int vip_close_grey = 2131361949;

		public static final int weibo_unuseable_color = 2131361879;

		public static final int weibo_useable_color = 2131361878;

		public static final int white = 2131362003;

		public static final int ydoc_account_bt_blue = 2131362017;

		public static final int ydoc_account_info_blue = 2131362016;

		public static final int ydoc_account_item_text_grey = 2131362015;

		public static final int ydoc_account_senior_user_bg_color = 2131362066;

		public static final int ydoc_code_file_webview_color = 2131362053;

		public static final int ydoc_file_viewer_footer_bar_textview_color = 2131362054;

		public static final int ydoc_shorthand_bg_color = 2131362083;

		public static final int ydoc_shorthand_button_text_color = 2131362073;

		public static final int ydoc_shorthand_button_text_press_color = 2131362074;

		public static final int ydoc_shorthand_edit_text_color = 2131362075;
	}
}
