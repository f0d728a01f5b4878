package com.youdao.corp;

// Resource id constants for animations and string arrays.
public final class R {
	public static final class anim {
		public static final int dialog_grow_from_top=0x7f040009;
		public static final int dialog_shrink_from_bottom=0x7f04000a;
		public static final int activity_close_enter=0x7f040000;
		public static final int activity_close_exit=0x7f040001;
		public static final int activity_open_enter=0x7f040002;
		public static final int activity_open_exit=0x7f040003;
		public static final int grow_from_topright_to_bottomleft=0x7f040010;
		public static final int shrink_from_topright_to_bottomleft=0x7f04001a;
		public static final int grow_from_top=0x7f04000f;
		public static final int grow_from_left=0x7f04000e;
		public static final int grow_from_bottomleft_to_topright=0x7f04000d;
		public static final int shrink_from_bottomleft_to_topright=0x7f040015;
		public static final int shrink_from_bottomright_to_topleft=0x7f040016;
		public static final int shrink_from_topleft_to_bottomright=0x7f040019;
		public static final int translate_from_bottom=0x7f04001c;
		public static final int translate_to_bottom=0x7f04001d;
		public static final int shake=0x7f040013;
		public static final int sync_rotate=0x7f04001b;
		public static final int appear=0x7f040004;
		public static final int disappear=0x7f04000b;
		public static final int show_char=0x7f040014;
		public static final int voice_from_icon_anim=0x7f04001e;
		public static final int voice_to_icon_anim=0x7f04001f;
		public static final int dialog_cute_animation_enter=0x7f040007;
		public static final int dialog_cute_animation_exit=0x7f040008;
		public static final int rotation_like_chrysanthemum_anim=0x7f040012;
		public static final int cancel_rc=0x7f040005;
		public static final int cancel_rc2=0x7f040006;
		public static final int rail=0x7f040011;
		public static final int shrink_from_top=0x7f040018;
		public static final int shrink_from_right=0x7f040017;
		public static final int grow_from_bottom=0x7f04000c;
	}
	
	public static final class array {
		public static final int msg_setting_array=0x7f090022;
		public static final int verfication_array=0x7f090021;
		public static final int pay_time_array=0x7f090020;
		public static final int get_image_overflow=0x7f09001f;
		public static final int choose_image_head_array=0x7f090023;
		public static final int delete_image=0x7f09001c;
		public static final int notify_frequency_array=0x7f09002f;
		public static final int group_note_viewer_overflow=0x7f090025;
		public static final int group_file_viewer_overflow=0x7f090026;
		public static final int group_table_file_viewer_overflow=0x7f090027;
		public static final int group_ori_image_viewer_overflow=0x7f090028;
		public static final int group_thumbnail_image_viewer_overflow=0x7f090029;
		public static final int ydoc_thumbnail_image_viewer_overflow=0x7f09002a;
		public static final int day=0x7f09002b;
		public static final int click_group_office_phone_array=0x7f09002e;
		public static final int pref_recognition_languages_default_values=0x7f09002c;
		public static final int gtask_priority_values=0x7f09002d;
		public static final int group_file_order_option=0x7f090024;
		public static final int apprec_des_entries=0x7f090001;
		public static final int auto_sync_entries=0x7f090006;
		public static final int auto_sync_entryvalues=0x7f090007;
		public static final int setting_group=0x7f090013;
		public static final int handwrite_mode_entries=0x7f09000b;
		public static final int handwrite_mode_entries_summary=0x7f09000c;
		public static final int handwrite_mode_entryvalues=0x7f09000d;
		public static final int image_quality_entryvalues=0x7f09000a;
		public static final int image_quality_entries=0x7f090009;
		public static final int note_longclick_menu=0x7f090008;
		public static final int apprec_name_entries=0x7f090000;
		public static final int netease_apprec_name_entries=0x7f090003;
		public static final int uploading_group_options=0x7f090017;
		public static final int stoped_options=0x7f090019;
		public static final int failed_options=0x7f09001a;
		public static final int finished_group_options=0x7f09001b;
		public static final int note_detail_overflow_title=0x7f09001d;
		public static final int note_detail_overflow_icon=0x7f09001e;
		public static final int add_attachments=0x7f090012;
		public static final int notebook_group_menu=0x7f09000f;
		public static final int notebook_menu=0x7f090010;
		public static final int colorbox_colors=0x7f090014;
		public static final int editor_text_sizes=0x7f090015;
		public static final int editor_text_colors=0x7f090016;
		public static final int recommend_opetions=0x7f09000e;
		public static final int ready_and_uploading_options=0x7f090018;
		public static final int notebook_menu_without_delete=0x7f090011;
		public static final int netease_apprec_link_entries=0x7f090005;
		public static final int apprec_link_entries=0x7f090002;
		public static final int netease_apprec_id_entries=0x7f090004;
		public static final int ynote_theme_name=0x7f090030;
		public static final int ynote_theme_size=0x7f090031;
		public static final int ynote_theme_url=0x7f090032;
	}
	
}
