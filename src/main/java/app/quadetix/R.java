package app.quadetix;

public abstract class R {
    public static abstract class string {
        public static int aa_grant_permissions=0x7f130001;
        public static int aa_location_permissions_request=0x7f130002;
        public static int aa_request_permission_notification=0x7f130004;
        public static int accept=0x7f130029;
        public static int add_new_set=0x7f13002b;
        public static int alert_reauth_message=0x7f13002e;
        public static int app_ui_lang_system=0x7f13003f;
        public static int article_from_wikipedia=0x7f130041;
        public static int avoid_difficult_trails=0x7f130048;
        public static int avoid_ferry=0x7f130049;
        public static int avoid_steps=0x7f13004b;
        public static int avoid_tolls=0x7f13004c;
        public static int avoid_unpaved=0x7f13004d;
        public static int back=0x7f13004e;
        public static int background_recording_warning_message=0x7f13004f;
        public static int background_recording_warning_title=0x7f130050;
        public static int backup_action_export=0x7f130051;
        public static int backup_action_restore=0x7f130052;
        public static int backup_creating_notice=0x7f130053;
        public static int backup_export_failed=0x7f130054;
        public static int backup_restore_failed=0x7f130055;
        public static int backup_restore_success=0x7f130056;
        public static int backup_restoring_notice=0x7f130057;
        public static int backup_saved_local_notice=0x7f130058;
        public static int bookmark_set_name=0x7f13005d;
        public static int bookmarks=0x7f13005e;
        public static int bookmarks_action_export=0x7f13005f;
        public static int bookmarks_action_export_selected=0x7f130060;
        public static int bookmarks_action_import=0x7f130061;
        public static int bookmarks_create_new_group=0x7f130065;
        public static int bookmarks_delete_file_confirm=0x7f130066;
        public static int bookmarks_empty_list_message=0x7f130067;
        public static int bookmarks_empty_list_title=0x7f130068;
        public static int bookmarks_empty_routes=0x7f130069;
        public static int bookmarks_empty_tracks=0x7f13006a;
        public static int bookmarks_error_message_empty_list_name=0x7f13006b;
        public static int bookmarks_error_message_list_name_already_taken=0x7f13006c;
        public static int bookmarks_error_message_share_empty=0x7f13006d;
        public static int bookmarks_error_message_share_general=0x7f13006e;
        public static int bookmarks_error_title_empty_list_name=0x7f13006f;
        public static int bookmarks_error_title_list_name_already_taken=0x7f130070;
        public static int bookmarks_error_title_share_empty=0x7f130071;
        public static int bookmarks_export_select_none=0x7f130073;
        public static int bookmarks_imported_toast=0x7f130075;
        public static int bookmarks_new_list_button=0x7f130076;
        public static int bookmarks_new_list_hint=0x7f130077;
        public static int bookmarks_section_title_my_places=0x7f13007b;
        public static int bookmarks_section_title_my_routes=0x7f13007c;
        public static int bookmarks_section_title_my_tracks=0x7f13007d;
        public static int bookmarks_track_convert_to_route=0x7f130080;
        public static int bookmarks_track_hide_from_map=0x7f130081;
        public static int bookmarks_track_share=0x7f130082;
        public static int bookmarks_track_view_on_map=0x7f130083;
        public static int bookmarks_category_size=0x7f131100;
        public static int bookmarks_import_failed=0x7f131101;
        public static int browser_not_available=0x7f130089;
        public static int button_layer_cycling=0x7f13008c;
        public static int button_layer_driving=0x7f13008d;
        public static int button_layer_hiking=0x7f13008e;
        public static int button_layer_outdoor=0x7f13008f;
        public static int button_layer_satellite=0x7f130090;
        public static int button_layer_subway=0x7f130091;
        public static int button_layer_sunlight=0x7f130092;
        public static int button_layer_terrain=0x7f130093;
        public static int button_layer_traffic=0x7f130094;
        public static int calculate=0x7f13009a;
        public static int cancel=0x7f1300a2;
        public static int cant_change_this_setting=0x7f1300a3;
        public static int capacity=0x7f1300a4;
        public static int car_continue_in_the_car=0x7f1300a6;
        public static int car_notification_channel_name=0x7f1300a8;
        public static int car_used_on_the_car_screen=0x7f1300a9;
        public static int car_used_on_the_phone_screen=0x7f1300aa;
        public static int categories=0x7f1300ab;
        public static int category_atm=0x7f1300ac;
        public static int category_eat=0x7f1300b0;
        public static int category_food=0x7f1300b2;
        public static int category_fuel=0x7f1300b3;
        public static int category_parking=0x7f1300b7;
        public static int change_destination=0x7f1300c7;
        public static int change_map_locale=0x7f1300c8;
        public static int change_start_location=0x7f1300c9;
        public static int change_stop_along_route=0x7f1300ca;
        public static int choose_destination=0x7f1300cf;
        public static int choose_language=0x7f1300d0;
        public static int choose_point_on_map_hint=0x7f1300d2;
        public static int choose_start_location=0x7f1300d3;
        public static int choose_street=0x7f1300d4;
        public static int clear_the_search=0x7f1300d7;
        public static int close=0x7f1300d8;
        public static int closed=0x7f1300d9;
        public static int closed_now=0x7f1300da;
        public static int closes_at=0x7f1300db;
        public static int closes_in=0x7f1300dc;
        public static int cockpit_add_place_short=0x7f1300dd;
        public static int cockpit_customizer_left_column=0x7f1300de;
        public static int cockpit_customizer_reset_defaults=0x7f1300df;
        public static int cockpit_customizer_right_column=0x7f1300e0;
        public static int cockpit_find_moto=0x7f1300e1;
        public static int cockpit_group_ride=0x7f1300e3;
        public static int cockpit_hazards_short=0x7f1300e4;
        public static int cockpit_item_alt=0x7f1300e5;
        public static int cockpit_item_compass=0x7f1300e6;
        public static int cockpit_item_drive=0x7f1300e7;
        public static int cockpit_item_fuel=0x7f1300e8;
        public static int cockpit_item_hamburger=0x7f1300e9;
        public static int cockpit_item_my_position=0x7f1300ea;
        public static int cockpit_item_quick_poi=0x7f1300eb;
        public static int cockpit_item_rain_lock=0x7f1300ec;
        public static int cockpit_item_report_hazard=0x7f1300ed;
        public static int cockpit_item_speedometer=0x7f1300ee;
        public static int cockpit_item_stand=0x7f1300ef;
        public static int cockpit_item_trip=0x7f1300f0;
        public static int cockpit_item_weather=0x7f1300f1;
        public static int cockpit_load_route=0x7f1300f2;
        public static int cockpit_location_saved=0x7f1300f3;
        public static int cockpit_maps_short=0x7f1300f4;
        public static int cockpit_online_layers_short=0x7f1300f5;
        public static int cockpit_park_here=0x7f1300f6;
        public static int cockpit_profile_short=0x7f1300f7;
        public static int cockpit_record_short=0x7f1300f8;
        public static int cockpit_round_trip=0x7f1300f9;
        public static int cockpit_save_location=0x7f1300fa;
        public static int cockpit_save_route=0x7f1300fb;
        public static int cockpit_share_short=0x7f1300fc;
        public static int cockpit_show_pois=0x7f1300fd;
        public static int cockpit_voice_short=0x7f1300fe;
        public static int color_picker_blue=0x7f1300ff;
        public static int color_picker_green=0x7f130100;
        public static int color_picker_grid=0x7f130101;
        public static int color_picker_hex_label=0x7f130102;
        public static int color_picker_red=0x7f130103;
        public static int color_picker_sliders=0x7f130104;
        public static int color_picker_spectrum=0x7f130105;
        public static int common_check_internet_connection_dialog=0x7f130107;
        public static int compass_calibration_recommended=0x7f130108;
        public static int compass_calibration_required=0x7f130109;
        public static int connection_failure=0x7f13010a;
        public static int continue_button=0x7f13010b;
        public static int copied_to_clipboard=0x7f13010c;
        public static int copyright=0x7f13010e;
        public static int country_status_download_failed=0x7f130114;
        public static int create=0x7f130115;
        public static int current_location_unknown_error_title=0x7f130117;
        public static int daily=0x7f130118;
        public static int day_off=0x7f13011b;
        public static int decline=0x7f13011d;
        public static int delete=0x7f13011e;
        public static int delete_list=0x7f13011f;
        public static int delete_place_empty_comment_error=0x7f130120;
        public static int delete_track_dialog_title=0x7f130121;
        public static int description=0x7f130122;
        public static int deselect_all=0x7f130123;
        public static int dialog_error_storage_message=0x7f130125;
        public static int dialog_error_storage_title=0x7f130126;
        public static int dialog_routing_disclaimer_beware=0x7f130130;
        public static int dialog_routing_disclaimer_borders=0x7f130131;
        public static int dialog_routing_disclaimer_precision=0x7f130132;
        public static int dialog_routing_disclaimer_priority=0x7f130133;
        public static int dialog_routing_disclaimer_recommendations=0x7f130134;
        public static int dialog_routing_disclaimer_title=0x7f130135;
        public static int dialog_routing_location_turn_wifi=0x7f13013c;
        public static int dialog_routing_system_error=0x7f130141;
        public static int disconnect_usb_cable=0x7f130144;
        public static int disconnect_usb_cable_title=0x7f130145;
        public static int disk_error=0x7f130146;
        public static int disk_error_title=0x7f130147;
        public static int download=0x7f13014b;
        public static int download_country_ask=0x7f13014c;
        public static int download_country_failed=0x7f13014d;
        public static int download_has_failed=0x7f13014e;
        public static int download_maps=0x7f130150;
        public static int download_over_mobile_header=0x7f130151;
        public static int download_over_mobile_message=0x7f130152;
        public static int download_resources=0x7f130153;
        public static int download_resources_continue=0x7f130154;
        public static int downloader_cancel_all=0x7f130155;
        public static int downloader_delete_map=0x7f130156;
        public static int downloader_delete_map_dialog=0x7f130157;
        public static int downloader_delete_map_while_routing_dialog=0x7f130158;
        public static int downloader_download_all_button=0x7f130159;
        public static int downloader_download_map=0x7f13015a;
        public static int downloader_downloaded_subtitle=0x7f13015b;
        public static int downloader_downloading=0x7f13015c;
        public static int downloader_near_me_subtitle=0x7f13015f;
        public static int downloader_no_downloaded_maps_message=0x7f130160;
        public static int downloader_no_downloaded_maps_title=0x7f130161;
        public static int downloader_no_space_message=0x7f130162;
        public static int downloader_no_space_title=0x7f130163;
        public static int downloader_of=0x7f130164;
        public static int downloader_queued=0x7f130165;
        public static int downloader_retry=0x7f130166;
        public static int downloader_search_field_hint=0x7f130167;
        public static int downloader_status_maps=0x7f130168;
        public static int downloader_update_all_button=0x7f130169;
        public static int downloader_update_map=0x7f13016a;
        public static int downloading=0x7f13016c;
        public static int downloading_country_can_proceed=0x7f13016d;
        public static int downloading_is_active=0x7f13016e;
        public static int drive_through=0x7f130170;
        public static int driving_options_title=0x7f130171;
        public static int edit=0x7f130172;
        public static int edit_track=0x7f130175;
        public static int editor_add_place_title=0x7f130178;
        public static int editor_add_select_category_all_subtitle=0x7f130179;
        public static int editor_add_select_category_recent_subtitle=0x7f13017a;
        public static int editor_add_select_location=0x7f13017b;
        public static int editor_comment_hint=0x7f13017e;
        public static int editor_correct_mistake=0x7f13017f;
        public static int editor_default_language_hint=0x7f130180;
        public static int editor_edit_place_title=0x7f130183;
        public static int editor_focus_map_on_location=0x7f130185;
        public static int editor_level=0x7f130187;
        public static int editor_operator=0x7f13018a;
        public static int editor_place_doesnt_exist=0x7f13018e;
        public static int editor_remove_place_button=0x7f130190;
        public static int editor_remove_place_message=0x7f130191;
        public static int editor_report_problem_send_button=0x7f130192;
        public static int editor_reset_edits_button=0x7f130193;
        public static int editor_reset_edits_message=0x7f130194;
        public static int editor_share_to_all_dialog_message_1=0x7f130195;
        public static int editor_share_to_all_dialog_message_2=0x7f130196;
        public static int editor_share_to_all_dialog_title=0x7f130197;
        public static int editor_storey_number=0x7f130198;
        public static int editor_time_add=0x7f130199;
        public static int editor_time_advanced=0x7f13019b;
        public static int editor_time_allday=0x7f13019c;
        public static int editor_time_from=0x7f13019f;
        public static int editor_time_open=0x7f1301a0;
        public static int editor_time_simple=0x7f1301a1;
        public static int editor_time_title=0x7f1301a2;
        public static int editor_time_to=0x7f1301a3;
        public static int editor_zip_code=0x7f1301a4;
        public static int email=0x7f1301aa;
        public static int empty_street_name_error=0x7f1301ac;
        public static int enable_location_services=0x7f1301af;
        public static int error_enter_correct_email=0x7f1301b5;
        public static int error_enter_correct_facebook_page=0x7f1301b6;
        public static int error_enter_correct_house_number=0x7f1301b7;
        public static int error_enter_correct_instagram_page=0x7f1301b8;
        public static int error_enter_correct_level=0x7f1301b9;
        public static int error_enter_correct_line_page=0x7f1301ba;
        public static int error_enter_correct_name=0x7f1301bb;
        public static int error_enter_correct_phone=0x7f1301bc;
        public static int error_enter_correct_storey_number=0x7f1301bd;
        public static int error_enter_correct_twitter_page=0x7f1301be;
        public static int error_enter_correct_vk_page=0x7f1301bf;
        public static int error_enter_correct_web=0x7f1301c0;
        public static int error_enter_correct_zip_code=0x7f1301c1;
        public static int error_no_file_manager_app=0x7f1301c3;
        public static int export_file=0x7f1301c5;
        public static int export_file_geojson=0x7f1301c6;
        public static int export_file_gpx=0x7f1301c7;
        public static int facebook=0x7f1301cb;
        public static int failed_to_open_file=0x7f1301cc;
        public static int faq=0x7f1301cd;
        public static int feedback=0x7f1301ce;
        public static int feedback_general=0x7f1301cf;
        public static int follow_system=0x7f1301d1;
        public static int fuel_full_tank_reset_toast=0x7f1301d7;
        public static int fuel_range_low_warning=0x7f1301d9;
        public static int fuel_range_no_fuel_gap_warning=0x7f1301da;
        public static int fuel_range_recommended_stop=0x7f1301db;
        public static int fuel_range_station_fallback=0x7f1301dc;
        public static int google_play_tts_link=0x7f1301e0;
        public static int gpx_route_action_join_nearest=0x7f1301e1;
        public static int gpx_route_action_reverse=0x7f1301e2;
        public static int gpx_route_action_simulate=0x7f1301e4;
        public static int gpx_route_action_start=0x7f1301e5;
        public static int gpx_route_building_notice=0x7f1301e6;
        public static int gpx_route_empty_error=0x7f1301e7;
        public static int gpx_route_hub_title=0x7f1301e8;
        public static int gpx_route_no_active_route=0x7f1301e9;
        public static int gpx_route_open_file=0x7f1301ea;
        public static int gpx_route_rename=0x7f1301eb;
        public static int gpx_route_rename_failed=0x7f1301ec;
        public static int gpx_route_renamed_toast=0x7f1301ed;
        public static int gpx_route_save_and_share_btn=0x7f1301ee;
        public static int gpx_route_saved_named=0x7f1301f1;
        public static int gpx_route_saved_toast=0x7f1301f2;
        public static int gpx_sim_pick_speed_title=0x7f1301f3;
        public static int gpx_sim_speed_city=0x7f1301f4;
        public static int gpx_sim_speed_highway=0x7f1301f5;
        public static int gpx_sim_speed_touring=0x7f1301f6;
        public static int gpx_sim_speed_turbo=0x7f1301f7;
        public static int hairpin_left_tts=0x7f1301f9;
        public static int hairpin_right_tts=0x7f1301fb;
        public static int hazard_detour_action_ignore=0x7f1301fc;
        public static int hazard_detour_action_recalculate=0x7f1301fd;
        public static int hazard_detour_prompt_title=0x7f1301fe;
        public static int hazard_detour_recalculating_now=0x7f1301ff;
        public static int hazard_report_menu_title=0x7f130201;
        public static int hazard_reported_now_confirmation=0x7f130202;
        public static int hazard_speed_camera_tts=0x7f130203;
        public static int hazard_still_there_prompt=0x7f130204;
        public static int hazard_type_accident=0x7f130205;
        public static int hazard_type_accident_tts=0x7f130206;
        public static int hazard_type_police_radar=0x7f130207;
        public static int hazard_type_police_radar_tts=0x7f130208;
        public static int hazard_type_road_closed=0x7f130209;
        public static int hazard_type_road_closed_tts=0x7f13020a;
        public static int hazard_type_road_obstacle=0x7f13020b;
        public static int hazard_type_road_obstacle_tts=0x7f13020c;
        public static int hazard_type_roadworks=0x7f13020d;
        public static int hazard_type_roadworks_tts=0x7f13020e;
        public static int hazard_type_severe_wind_moto_ban=0x7f13020f;
        public static int hazard_type_severe_wind_moto_ban_tts=0x7f130210;
        public static int hazard_type_traffic_jam=0x7f130211;
        public static int hazard_type_traffic_jam_tts=0x7f130212;
        public static int hazard_type_wildfire_smoke=0x7f130213;
        public static int hazard_type_wildfire_smoke_tts=0x7f130214;
        public static int hazard_vote_confirmed_now=0x7f130215;
        public static int hazard_vote_no=0x7f130216;
        public static int hazard_vote_removed_now=0x7f130217;
        public static int hazard_vote_yes=0x7f130218;
        public static int hazards_offline_railway_bad_road=0x7f130219;
        public static int hazards_offline_roundabouts_lights=0x7f13021a;
        public static int hazards_offline_sharp_curves=0x7f13021b;
        public static int hazards_section_offline_horizon=0x7f13021c;
        public static int hazards_section_online_live=0x7f13021d;
        public static int help=0x7f13021e;
        public static int hide=0x7f13021f;
        public static int hide_track=0x7f130221;
        public static int history=0x7f130222;
        public static int hour=0x7f130224;
        public static int house_number=0x7f130225;
        public static int instagram=0x7f130228;
        public static int isolines_location_error_dialog=0x7f13022a;
        public static int isolines_toast_zooms_1_10=0x7f13022b;
        public static int later=0x7f130230;
        public static int layers_title=0x7f130231;
        public static int length=0x7f130233;
        public static int level_value_generic=0x7f130234;
        public static int limited_accuracy=0x7f130235;
        public static int line=0x7f130236;
        public static int load_kmz_failed=0x7f130238;
        public static int load_kmz_successful=0x7f130239;
        public static int load_kmz_title=0x7f13023a;
        public static int location_is_disabled_long_text=0x7f13023b;
        public static int location_settings=0x7f13023c;
        public static int login=0x7f13023d;
        public static int login_osm=0x7f13023e;
        public static int long_tap_toast=0x7f130242;
        public static int maps_storage=0x7f130255;
        public static int maps_storage_downloaded=0x7f130256;
        public static int maps_storage_free_size=0x7f130258;
        public static int master_profile_bicycle=0x7f13025d;
        public static int master_profile_car=0x7f13025e;
        public static int master_profile_dialog_title=0x7f13025f;
        public static int master_profile_motorcycle=0x7f130260;
        public static int master_profile_pedestrian=0x7f130261;
        public static int master_profile_transit=0x7f130262;
        public static int message_invalid_feature_position=0x7f130280;
        public static int midnight=0x7f130282;
        public static int minute=0x7f130285;
        public static int mobile_data_description=0x7f130287;
        public static int mobile_data_dialog=0x7f130288;
        public static int mobile_data_option_always=0x7f130289;
        public static int mobile_data_option_not_today=0x7f13028c;
        public static int mobile_data_option_today=0x7f13028d;
        public static int motion_safety_lock_toast=0x7f130292;
        public static int moto_fuel_range_off=0x7f130294;
        public static int moto_fuel_range_status=0x7f130295;
        public static int moto_profile_desc_curvy=0x7f130296;
        public static int moto_profile_desc_fast=0x7f130297;
        public static int moto_profile_desc_hard_enduro=0x7f130298;
        public static int moto_profile_desc_offroad=0x7f130299;
        public static int moto_profile_desc_short=0x7f13029a;
        public static int moto_profile_desc_touring=0x7f13029b;
        public static int motorcycle_profile_curvy=0x7f1302a0;
        public static int motorcycle_profile_fast=0x7f1302a1;
        public static int motorcycle_profile_hard_enduro=0x7f1302a2;
        public static int motorcycle_profile_offroad=0x7f1302a3;
        public static int motorcycle_profile_short=0x7f1302a4;
        public static int motorcycle_profile_touring=0x7f1302a5;
        public static int move_maps=0x7f1302a8;
        public static int move_maps_error=0x7f1302a9;
        public static int name=0x7f1302ed;
        public static int navigate_track=0x7f1302f0;
        public static int navigate_track_entry=0x7f1302f1;
        public static int navigate_track_finish=0x7f1302f2;
        public static int navigate_track_section_finish=0x7f1302f3;
        public static int navigate_track_section_start=0x7f1302f4;
        public static int navigate_track_start=0x7f1302f5;
        public static int network=0x7f1302f9;
        public static int next_button=0x7f1302fc;
        public static int no=0x7f1302fd;
        public static int no_available=0x7f1302fe;
        public static int noon=0x7f130300;
        public static int not_enough_free_space_on_sdcard=0x7f130301;
        public static int not_now=0x7f130302;
        public static int not_signed_in=0x7f130304;
        public static int notification_channel_downloader=0x7f130305;
        public static int notification_ticker_ltr=0x7f130306;
        public static int notification_ticker_rtl=0x7f130307;
        public static int off=0x7f130308;
        public static int ok=0x7f130309;
        public static int on=0x7f13030b;
        public static int online_layers_dialog_title=0x7f13030c;
        public static int online_layers_disabled_toast=0x7f13030d;
        public static int online_layers_pins_loaded_toast=0x7f13030e;
        public static int online_layers_refresh_now=0x7f13030f;
        public static int opens_at=0x7f130311;
        public static int opens_dayoftheweek_at=0x7f130312;
        public static int opens_in=0x7f130313;
        public static int opens_tomorrow_at=0x7f130314;
        public static int operator=0x7f130316;
        public static int osm_log_out_confirmation=0x7f130317;
        public static int osm_note_toast=0x7f130319;
        public static int osm_presentation=0x7f13031a;
        public static int osm_wiki_about_url=0x7f13031b;
        public static int ota_backup_first_and_update=0x7f13031c;
        public static int ota_check_failed=0x7f13031d;
        public static int ota_checking_updates=0x7f13031e;
        public static int ota_download_failed=0x7f13031f;
        public static int ota_download_install=0x7f130320;
        public static int ota_downloading_starting=0x7f130321;
        public static int ota_downloading_title=0x7f130322;
        public static int ota_up_to_date=0x7f130323;
        public static int ota_update_available_title=0x7f130324;
        public static int outdoor_seating=0x7f130326;
        public static int p2p_from_here=0x7f130327;
        public static int p2p_only_from_current=0x7f130328;
        public static int p2p_reroute_from_current=0x7f130329;
        public static int p2p_start=0x7f13032a;
        public static int p2p_to_here=0x7f13032b;
        public static int parked_moto_not_saved=0x7f13032d;
        public static int parked_moto_saved=0x7f13032e;
        public static int parked_moto_waiting_gps=0x7f13032f;
        public static int parked_moto_walking_to=0x7f130330;
        public static int pause=0x7f130339;
        public static int phone_number=0x7f13033a;
        public static int placepage_add_place_button=0x7f13033d;
        public static int placepage_add_stop=0x7f13033e;
        public static int placepage_distance=0x7f130340;
        public static int placepage_edit_bookmark_button=0x7f130341;
        public static int placepage_more_button=0x7f130342;
        public static int placepage_remove_stop=0x7f130344;
        public static int placepage_replace_stop=0x7f130345;
        public static int please_wait=0x7f130346;
        public static int poi_icon_size_format=0x7f130347;
        public static int poi_layer_clear_all=0x7f130348;
        public static int poi_layer_none=0x7f130349;
        public static int poi_layer_reset_preset=0x7f13034a;
        public static int poi_layer_select_all=0x7f13034b;
        public static int power_save_dialog_summary=0x7f130352;
        public static int precise_location_is_disabled_long_text=0x7f130353;
        public static int pref_3d=0x7f130354;
        public static int pref_3d_buildings=0x7f130355;
        public static int pref_app_ui_language=0x7f130357;
        public static int pref_app_ui_language_title=0x7f130358;
        public static int pref_appearance_dark=0x7f130359;
        public static int pref_appearance_light=0x7f13035a;
        public static int pref_appearance_scheduled=0x7f13035b;
        public static int pref_auto_night_in_navigation=0x7f13035d;
        public static int pref_auto_rain_lock=0x7f13035f;
        public static int pref_auto_zoom=0x7f130362;
        public static int pref_autodownload=0x7f130363;
        public static int pref_bg_tiles_screen=0x7f130366;
        public static int pref_bg_tiles_title=0x7f130368;
        public static int pref_bg_tiles_url_error=0x7f130369;
        public static int pref_bookmarks_backup=0x7f13036b;
        public static int pref_bookmarks_text_placement=0x7f13036c;
        public static int pref_car_fuel_range_km_dialog_message=0x7f13036d;
        public static int pref_check_ota_update=0x7f13036e;
        public static int pref_customize_cockpit_layout=0x7f130371;
        public static int pref_customize_cockpit_layout_summary=0x7f130372;
        public static int pref_customize_cockpit_layout_title=0x7f130373;
        public static int pref_customize_quick_poi_drop=0x7f130374;
        public static int pref_customize_quick_poi_drop_title=0x7f130375;
        public static int pref_download_maps=0x7f130376;
        public static int pref_emulate_bad_external_storage=0x7f130377;
        public static int pref_enable_logging=0x7f130378;
        public static int pref_fuel_range_km=0x7f13037a;
        public static int pref_fuel_range_km_dialog_message=0x7f13037b;
        public static int pref_fuel_range_km_hint=0x7f13037c;
        public static int pref_fuel_range_km_title=0x7f13037e;
        public static int pref_fuel_range_km_value_summary=0x7f13037f;
        public static int pref_full_cockpit_backup=0x7f130380;
        public static int pref_full_cockpit_backup_summary=0x7f130381;
        public static int pref_full_cockpit_backup_title=0x7f130382;
        public static int pref_help=0x7f130387;
        public static int pref_keep_screen_on=0x7f130389;
        public static int pref_large_fonts_size=0x7f13038a;
        public static int pref_lower_arrow_free_ride=0x7f13038d;
        public static int pref_map_3d_buildings_disabled_summary=0x7f130390;
        public static int pref_map_3d_title=0x7f130392;
        public static int pref_map_appearance=0x7f130393;
        public static int pref_map_locale=0x7f130395;
        public static int pref_motion_safety_lock=0x7f130397;
        public static int pref_munits=0x7f13039a;
        public static int pref_online_layer_radars_title=0x7f13039d;
        public static int pref_online_layer_traffic_title=0x7f13039f;
        public static int pref_online_layer_wildfire_title=0x7f1303a1;
        public static int pref_online_layers_master_title=0x7f1303a3;
        public static int pref_osm_profile=0x7f1303a4;
        public static int pref_play_services=0x7f1303a5;
        public static int pref_power_management=0x7f1303a6;
        public static int pref_privacy=0x7f1303a7;
        public static int pref_road_hazard_warning=0x7f1303a8;
        public static int pref_route_weather_enabled=0x7f1303ab;
        public static int pref_route_weather_interval=0x7f1303ae;
        public static int pref_route_weather_roaming=0x7f1303b0;
        public static int pref_search_history=0x7f1303b3;
        public static int pref_seasonal_pass_warning=0x7f1303b4;
        public static int pref_settings_general=0x7f1303b7;
        public static int pref_sharp_curve_warning=0x7f1303b8;
        public static int pref_show_downloaded_regions=0x7f1303bb;
        public static int pref_show_on_lock_screen=0x7f1303bc;
        public static int pref_show_pois=0x7f1303bd;
        public static int pref_show_zoom_buttons=0x7f1303be;
        public static int pref_smart_gpx_logger=0x7f1303bf;
        public static int pref_smart_gpx_logger_summary=0x7f1303c0;
        public static int pref_smart_gpx_logger_title=0x7f1303c1;
        public static int pref_snap_to_road=0x7f1303c2;
        public static int pref_speed_adaptive_volume=0x7f1303c5;
        public static int pref_storage=0x7f1303c8;
        public static int pref_sunlight_mono_mode=0x7f1303c9;
        public static int pref_sunlight_mono_mode_always_on=0x7f1303ca;
        public static int pref_sunlight_mono_mode_auto_lux=0x7f1303cb;
        public static int pref_sunlight_mono_mode_off=0x7f1303cc;
        public static int pref_sunlight_mono_mode_title=0x7f1303cd;
        public static int pref_traffic_light_warning=0x7f1303ce;
        public static int pref_transliteration=0x7f1303d1;
        public static int pref_trip_auto_reset_24h=0x7f1303d2;
        public static int pref_trip_auto_reset_48h=0x7f1303d3;
        public static int pref_trip_auto_reset_72h=0x7f1303d4;
        public static int pref_trip_auto_reset_custom=0x7f1303d5;
        public static int pref_trip_auto_reset_custom_hint=0x7f1303d6;
        public static int pref_trip_auto_reset_custom_message=0x7f1303d7;
        public static int pref_trip_auto_reset_hours=0x7f1303d8;
        public static int pref_trip_auto_reset_hours_summary=0x7f1303d9;
        public static int pref_trip_auto_reset_hours_title=0x7f1303da;
        public static int pref_trip_auto_reset_never=0x7f1303db;
        public static int pref_trip_reset_done=0x7f1303dc;
        public static int pref_trip_reset_now=0x7f1303dd;
        public static int pref_trip_trigger_bt=0x7f1303e0;
        public static int pref_trip_trigger_bt_any_device=0x7f1303e1;
        public static int pref_trip_trigger_bt_device=0x7f1303e2;
        public static int pref_trip_trigger_bt_device_title=0x7f1303e3;
        public static int pref_trip_trigger_bt_title=0x7f1303e5;
        public static int pref_trip_trigger_mode=0x7f1303e6;
        public static int pref_trip_trigger_mode_both=0x7f1303e7;
        public static int pref_trip_trigger_mode_caption=0x7f1303e8;
        public static int pref_trip_trigger_mode_either=0x7f1303e9;
        public static int pref_trip_trigger_mode_immediate=0x7f1303ea;
        public static int pref_trip_trigger_mode_title=0x7f1303eb;
        public static int pref_trip_trigger_speed=0x7f1303ec;
        public static int pref_trip_trigger_speed_title=0x7f1303ee;
        public static int pref_tts_duck_music=0x7f1303ef;
        public static int pref_tts_enable_title=0x7f1303f2;
        public static int pref_tts_enabled=0x7f1303f3;
        public static int pref_tts_info=0x7f1303f4;
        public static int pref_tts_info_link=0x7f1303f5;
        public static int pref_tts_intercom_pre_chime=0x7f1303f6;
        public static int pref_tts_language=0x7f1303f9;
        public static int pref_tts_no_system_tts=0x7f1303fb;
        public static int pref_tts_open_system_settings=0x7f1303fc;
        public static int pref_tts_playing_test_voice=0x7f1303fd;
        public static int pref_tts_screen=0x7f1303fe;
        public static int pref_tts_speed_cameras=0x7f1303ff;
        public static int pref_tts_street_names=0x7f130403;
        public static int pref_tts_test_voice=0x7f130406;
        public static int pref_tts_unavailable=0x7f130408;
        public static int pref_tts_volume=0x7f130409;
        public static int pref_use_mobile_data=0x7f13040b;
        public static int pref_web_moto_planner=0x7f13040c;
        public static int prefs_languages_information=0x7f130414;
        public static int prefs_languages_information_off=0x7f130415;
        public static int prefs_languages_information_off_link=0x7f130416;
        public static int prefs_routing=0x7f130417;
        public static int privacy_policy=0x7f130419;
        public static int profile=0x7f13041a;
        public static int quick_poi_added_stop=0x7f13041b;
        public static int quick_poi_cat_motorcycle=0x7f13041d;
        public static int quick_poi_no_bookmarks=0x7f13041e;
        public static int quick_poi_no_routes=0x7f13041f;
        public static int quick_poi_not_found=0x7f130420;
        public static int quick_poi_pick_category_title=0x7f130421;
        public static int quick_poi_pick_icon_action=0x7f130422;
        public static int quick_poi_pick_icon_title=0x7f130423;
        public static int quick_poi_routing_to=0x7f130424;
        public static int quick_poi_slot_label=0x7f130425;
        public static int quick_poi_target_bookmark=0x7f130426;
        public static int quick_poi_target_poi=0x7f130427;
        public static int quick_poi_target_route=0x7f130428;
        public static int rain_lock_active_banner=0x7f130429;
        public static int rain_lock_hold_to_unlock_hint=0x7f13042b;
        public static int report_a_bug=0x7f130431;
        public static int restore=0x7f130432;
        public static int resuming_gpx_recording=0x7f130433;
        public static int resuming_navigation=0x7f130434;
        public static int road_hazard_ford_tts=0x7f130437;
        public static int road_hazard_railway_crossing_tts=0x7f130439;
        public static int road_hazard_rough_pavement_tts=0x7f13043b;
        public static int road_hazard_slippery_bridge_tts=0x7f13043d;
        public static int road_hazard_unpaved_tts=0x7f13043f;
        public static int robotoMedium=0x7f130444;
        public static int round_trip_dialog_title=0x7f130447;
        public static int round_trip_dir_east=0x7f130448;
        public static int round_trip_dir_north=0x7f130449;
        public static int round_trip_dir_northeast=0x7f13044a;
        public static int round_trip_dir_northwest=0x7f13044b;
        public static int round_trip_dir_random=0x7f13044c;
        public static int round_trip_dir_south=0x7f13044d;
        public static int round_trip_dir_southeast=0x7f13044e;
        public static int round_trip_dir_southwest=0x7f13044f;
        public static int round_trip_dir_west=0x7f130450;
        public static int round_trip_direction_label=0x7f130451;
        public static int round_trip_distance_hint=0x7f130452;
        public static int round_trip_distance_label=0x7f130453;
        public static int round_trip_error_generation_failed=0x7f130454;
        public static int round_trip_error_no_start=0x7f130455;
        public static int round_trip_generate_action=0x7f130456;
        public static int round_trip_waypoint_label=0x7f130457;
        public static int roundabout_ahead_tts=0x7f130458;
        public static int route_add_destination=0x7f130459;
        public static int route_ascent_descent_format_ltr=0x7f13045a;
        public static int route_ascent_descent_format_rtl=0x7f13045b;
        public static int route_weather_hud_dry=0x7f13045e;
        public static int route_weather_hud_rain_ahead=0x7f13045f;
        public static int route_weather_rain_10km_hud=0x7f130460;
        public static int route_weather_rain_10km_tts=0x7f130461;
        public static int route_weather_roaming_blocked=0x7f130462;
        public static int route_weather_sunset_45m_hud=0x7f130463;
        public static int route_weather_sunset_45m_tts=0x7f130464;
        public static int route_weather_temp_drop_hud=0x7f130465;
        public static int route_weather_temp_drop_tts=0x7f130466;
        public static int route_weather_tts_summary_dry=0x7f130467;
        public static int route_weather_tts_summary_rain=0x7f130468;
        public static int route_weather_wind_cross_left=0x7f130469;
        public static int route_weather_wind_cross_right=0x7f13046a;
        public static int route_weather_wind_head=0x7f13046b;
        public static int route_weather_wind_head_left=0x7f13046c;
        public static int route_weather_wind_head_right=0x7f13046d;
        public static int route_weather_wind_tail=0x7f13046e;
        public static int route_weather_wind_tail_left=0x7f13046f;
        public static int route_weather_wind_tail_right=0x7f130470;
        public static int route_weather_wind_tts_kmh=0x7f130471;
        public static int route_weather_wind_tts_mph=0x7f130472;
        public static int routing_max_stops_reached=0x7f130476;
        public static int routing_not_enough_space=0x7f130477;
        public static int routing_planning_error=0x7f13047c;
        public static int routing_save_as_route=0x7f13047e;
        public static int routing_save_as_track=0x7f13047f;
        public static int routing_save_menu_title=0x7f130480;
        public static int routing_save_to_device=0x7f130482;
        public static int routing_share_gpx=0x7f130483;
        public static int save=0x7f130484;
        public static int scurve_ahead_tts=0x7f130485;
        public static int search=0x7f130486;
        public static int search_history_text=0x7f130487;
        public static int search_history_title=0x7f130488;
        public static int search_in_the_list=0x7f130489;
        public static int search_map=0x7f13048a;
        public static int search_not_found=0x7f13048c;
        public static int search_not_found_query=0x7f13048d;
        public static int seasonal_pass_closure_warning=0x7f130494;
        public static int seasonal_pass_fallback_name=0x7f130495;
        public static int select=0x7f130497;
        public static int select_all=0x7f130498;
        public static int select_cuisine=0x7f130499;
        public static int select_list=0x7f13049a;
        public static int select_option=0x7f13049b;
        public static int settings=0x7f13049e;
        public static int settings_section_title_audio=0x7f1304a9;
        public static int settings_section_title_display=0x7f1304aa;
        public static int settings_section_title_general=0x7f1304ab;
        public static int settings_section_title_info=0x7f1304ac;
        public static int settings_section_title_maps=0x7f1304ad;
        public static int settings_section_title_navigation=0x7f1304ae;
        public static int settings_section_title_network=0x7f1304af;
        public static int settings_section_title_online=0x7f1304b0;
        public static int settings_section_title_osm=0x7f1304b1;
        public static int settings_section_title_privacy=0x7f1304b2;
        public static int settings_section_title_warnings=0x7f1304b3;
        public static int share=0x7f1304b5;
        public static int share_bookmarks_email_body=0x7f1304b6;
        public static int share_bookmarks_email_subject=0x7f1304b7;
        public static int share_my_location=0x7f1304b9;
        public static int share_place_subject=0x7f1304bc;
        public static int share_place_subject_default=0x7f1304bd;
        public static int share_track=0x7f1304be;
        public static int sharp_curve_left_tts=0x7f1304c0;
        public static int sharp_curve_right_tts=0x7f1304c2;
        public static int show=0x7f1304c4;
        public static int show_track=0x7f1304c8;
        public static int smart_gpx_adaptive_curve=0x7f1304cb;
        public static int smart_gpx_auto_pause_speed=0x7f1304cc;
        public static int smart_gpx_auto_start=0x7f1304cd;
        public static int smart_gpx_daily_file=0x7f1304ce;
        public static int smart_gpx_max_accuracy=0x7f1304cf;
        public static int smart_gpx_min_dist_curves=0x7f1304d0;
        public static int smart_gpx_min_time_sec=0x7f1304d1;
        public static int smart_gpx_no_file=0x7f1304d2;
        public static int smart_gpx_share_error=0x7f1304d3;
        public static int smart_gpx_share_last=0x7f1304d4;
        public static int smart_gpx_start_recording=0x7f1304d5;
        public static int smart_gpx_status_idle=0x7f1304d6;
        public static int smart_gpx_status_recording=0x7f1304d7;
        public static int smart_gpx_stop_recording=0x7f1304d8;
        public static int smart_gpx_summary_recording=0x7f1304d9;
        public static int sort=0x7f1304db;
        public static int srpro_site_url=0x7f1304df;
        public static int srpro_telegram_url=0x7f1304e0;
        public static int srpro_web_planner_url=0x7f1304e1;
        public static int start_track_recording=0x7f1304e2;
        public static int stop_track_recording=0x7f1304e4;
        public static int street=0x7f1304e5;
        public static int terms_of_use=0x7f1304ee;
        public static int toast_bookmarks_color_changed=0x7f1304ef;
        public static int toast_tracks_color_changed=0x7f1304f0;
        public static int track_no_remaining_geometry=0x7f1304f3;
        public static int track_recording=0x7f1304f4;
        public static int track_recording_stop_and_save=0x7f1304f6;
        public static int track_recording_title=0x7f1304f7;
        public static int track_recording_toast_nothing_to_save=0x7f1304f8;
        public static int tracks_title=0x7f1304f9;
        public static int traffic_light_ahead_tts=0x7f1304fb;
        public static int transit_details_title=0x7f1304fc;
        public static int transit_type_bus=0x7f1304fe;
        public static int transit_type_train=0x7f1304ff;
        public static int transit_type_tram=0x7f130500;
        public static int transit_waypoint_label=0x7f130501;
        public static int try_again=0x7f130505;
        public static int tts_info_link=0x7f130506;
        public static int tunnel_navigation_active=0x7f130507;
        public static int twentyfour_seven=0x7f130508;
        public static int twitter=0x7f130509;
        public static int unable_to_calc_alert_subtitle=0x7f130a78;
        public static int unable_to_calc_alert_title=0x7f130a79;
        public static int unified_hazards_dialog_title=0x7f130a7a;
        public static int unknown_current_position=0x7f130a7b;
        public static int unknown_file_type=0x7f130a7c;
        public static int unsupported_phone=0x7f130a7e;
        public static int update_country_ask=0x7f130a7f;
        public static int uri_open_location_failed=0x7f130a80;
        public static int vk=0x7f130a84;
        public static int voice_search=0x7f130a85;
        public static int wait_several_minutes=0x7f130a87;
        public static int website=0x7f130a88;
        public static int website_menu=0x7f130a89;
        public static int wikimedia_commons=0x7f130a8b;
        public static int yes=0x7f130a8c;
        public static int yes_available=0x7f130a8d;
        public static int zoom_to_country=0x7f130a91;
        public static int bicycle_profile_desc_gravel=0x7f130a92;
        public static int bicycle_profile_desc_mtb=0x7f130a93;
        public static int bicycle_profile_desc_road=0x7f130a94;
        public static int bicycle_profile_desc_trekking=0x7f130a95;
        public static int bicycle_profile_gravel=0x7f130a96;
        public static int bicycle_profile_mtb=0x7f130a97;
        public static int bicycle_profile_road=0x7f130a98;
        public static int bicycle_profile_trekking=0x7f130a99;
        public static int car_profile_4x4_offroad=0x7f130a9a;
        public static int car_profile_desc_4x4_offroad=0x7f130a9b;
        public static int car_profile_desc_eco=0x7f130a9c;
        public static int car_profile_desc_fast=0x7f130a9d;
        public static int car_profile_desc_short=0x7f130a9e;
        public static int car_profile_desc_standard=0x7f130a9f;
        public static int car_profile_eco=0x7f130aa0;
        public static int car_profile_fast=0x7f130aa1;
        public static int car_profile_short=0x7f130aa2;
        public static int car_profile_standard=0x7f130aa3;
        public static int pedestrian_profile_desc_hiking=0x7f130aa4;
        public static int pedestrian_profile_desc_trail=0x7f130aa5;
        public static int pedestrian_profile_desc_walking=0x7f130aa6;
        public static int pedestrian_profile_hiking=0x7f130aa7;
        public static int pedestrian_profile_trail=0x7f130aa8;
        public static int pedestrian_profile_walking=0x7f130aa9;
        public static int pref_bt_autostart_app_summary=0x7f130aaa;
        public static int pref_bt_autostart_app_title=0x7f130aab;
        public static int pref_car_fuel_range_title=0x7f130aac;
        public static int pref_moto_fuel_range_title=0x7f130aad;
        public static int hazard_pin_scale_title=0x7f133800;
        public static int faq_text=0x7f131000;
        public static int copyright_text=0x7f131001;
        public static int terms_of_use_text=0x7f131002;
        public static int privacy_policy_text=0x7f131003;
    }

    /**
     * Each value is a resource ID, not an ARGB color, so resolve it through the platform before
     * painting with it. All IDs here share 0x7F06 in their top 16 bits, e.g. 2131099673 = 0x7F060019.
     */
    public static abstract class color {
        public static int accent_color_selector = 2131099673;
        public static int base_red = 2131099686;
        public static int notification_warning = 2131100656;
        public static int black_12 = 2131099703;
        public static int bg_cards = 2131099688;

        public static int button_accent_normal = 2131099725;
        public static int button_accent_text_disabled = 2131099728;
        public static int base_yellow = 2131099687;
        public static int base_green = 2131099685;

        public static int base_accent = 2131099682;
        public static int base_accent_transparent = 2131099684;
        public static int text_dark = 2131100702;
        public static int text_light = 2131100705;
        public static int notification = 2131100652;

        public static int routing_toolbar_icon_tint = 2131100680;
        public static int routing_bottom_manage_route_background = 2131100676;

        public static int bg_window = 2131099701;
        public static int shimmer_bar = 2131100685;
        public static int shimmer_highlight = 2131100686;
    }

    /**
     * Each field is a resource ID, not a length, so resolve it through Resources to get pixels. IDs
     * here share 0x7F07 in their top 16 bits, e.g. 2131165280 = 0x7F070060.
     */
    public static abstract class dimen {
        /**
         * Fields are static but not final, so they are not compile-time constants and cannot be used as
         * switch case labels.
         */
        public static int transit_details_badge_top_margin = 2131166444;
        public static int bookmark_icon_size = 2131165280;

        public static int margin_base_plus_quarter = 2131166033;
        public static int margin_eighth = 2131166045;
        public static int margin_half_double_plus = 2131166047;
        public static int text_size_routing_number = 2131166425;
        /**
         * Use the name exactly as it stands. Renaming the resource changes the generated field and
         * breaks every reference to it.
         */
        public static int routing_transit_setp_min_acceptable_with = 2131166372;
        public static int routing_transit_step_corner_radius = 2131166373;

        public static int track_circle_size = 2131166442;
        public static int elevation_profile_separator_dash = 2131165390;
        public static int elevation_profile_separator_gap = 2131165391;

        /**
         * Values rise in alphabetical order of the names, not in field order: margin_base is 2131166031,
         * margin_base_plus is 2131166032 and margin_base_plus_quarter is 2131166033.
         */
        public static int margin_base = 2131166031;
        public static int margin_half = 2131166046;
        public static int margin_half_plus = 2131166048;
        public static int margin_quarter = 2131166052;
        public static int margin_double = 2131166042;
        public static int margin_double_and_half = 2131166043;
        public static int margin_quadruple = 2131166050;
        public static int margin_quadruple_plus_half = 2131166051;


        public static int routes_popup_margin = 2131166361;
        public static int routes_popup_elevation = 2131166360;
        public static int routes_popup_shadow_offset = 2131166362;
        public static int routes_popup_arrow_width = 2131166359;
        public static int routes_popup_arrow_height = 2131166358;

        public static int text_size_body_3 = 2131166398;
        public static int text_size_body_4 = 2131166399;
        public static int text_size_nav_number = 2131166421;
        public static int text_size_nav_dimension = 2131166417;
        public static int nav_frame_padding = 2131166297;
        public static int margin_base_plus = 2131166032;
        public static int margin_quarter_plus = 2131166053;

        public static int divider_width = 2131165370;
        public static int divider_height = 2131165369;

        public static int editor_height_closed = 2131165376;

        public static int place_page_icon_size = 2131166341;
        public static int place_page_buttons_height = 2131166339;
        public static int placeholder_size = 2131166346;
        public static int placeholder_size_small = 2131166347;
        public static int place_page_icon_background_size = 2131166340;


        public static int routing_bottom_buttons_max_height = 2131166364;
        public static int routing_margin_peek_height = 2131166366;

        public static int map_button_icon_size = 2131166027;
        public static int map_button_arrow_icon_size = 2131166026;
        public static int map_button_size = 2131166028;

        public static int line_spacing_extra_1 = 2131165410;

        public static int corner_radius_large = 2131165309;
        public static int corner_radius_medium = 2131165310;

        public static int corner_radius_small = 2131165312;
        public static int bottom_sheet_corner_radius = 2131165284;

        public static int notes_html_compact_height = 2131166322;

        public static int color_picker_slider_track_height = 2131165298;

        public static int color_picker_slider_track_corner_radius = 2131165297;

        public static int color_preview_square_size = 2131165301;
        public static int color_picker_hex_row_margin_top = 2131165293;
        public static int color_picker_selector_stroke = 2131165296;
        public static int color_picker_hex_input_min_width = 2131165292;
        public static int color_picker_pill_padding = 2131165294;
        public static int color_picker_popup_elevation = 2131165295;
        public static int color_picker_slider_value_min_width = 2131165299;
        public static int color_preset_circle_size = 2131165300;

        public static int viewport_min_height = 2131166450;
    }

    /**
     * These are drawable IDs, not drawables, and they share 0x7F08 in their top 16 bits, e.g.
     * 2131230856 = 0x7F080088. The numbers come from the resource build and can change when resources
     * are added, so don't persist them.
     */
    public static abstract class drawable {
        /**
         * Fields are static but not final, so they are not compile-time constants and cannot be used as
         * switch case labels.
         */
        public static int bg_cockpit_badge_red = 2131230856;
        public static int ic_cockpit_sim_play = 2131231049;
        public static int ic_cockpit_round_trip = 2131231046;
        public static int ic_cockpit_load_route = 2131231041;
        public static int ic_cockpit_save_route = 2131231047;
        public static int ic_cockpit_star = 2131231050;
        public static int ic_cockpit_park_moto = 2131231043;
        public static int ic_cockpit_star_add = 2131231051;
        public static int ic_cockpit_compass = 2131231034;
        public static int ic_cockpit_find_moto = 2131231035;
        public static int ic_cockpit_layers = 2131231040;
        public static int ic_cockpit_hazards_toggle = 2131231038;

        public static int ic_cockpit_voice_toggle = 2131231052;
        public static int bg_cockpit_item_focus = 2131230858;

        public static int ic_quick_route = 2131231190;
        public static int ic_quick_wrench = 2131231192;

        public static int track_recorder_badge = 2131231437;

        public static int route_point_start = 2131231424;
        public static int route_point_finish = 2131231423;
        public static int route_point_20 = 2131231422;

        public static int warning_icon = 2131231440;
        public static int ic_location_crosshair = 2131231144;
        public static int ic_location_arrow_blue = 2131231143;
        public static int ic_menu_location_pending = 2131231157;
        public static int ic_location_off = 2131231146;
        public static int ic_not_follow = 2131231174;

        public static int ic_file_kmz = 2131231096;
        public static int ic_file_geojson = 2131231093;
        public static int ic_file_gpx = 2131231094;

        public static int ic_follow_and_rotate = 2131231099;
        public static int ic_follow = 2131231098;

        public static int ic_bookmarks_and_tracks = 2131230982;
        public static int ic_bookmarks_on = 2131230984;
        public static int ic_bookmarks_off = 2131230983;
        public static int ic_show = 2131231233;
        public static int ic_hide = 2131231122;
        public static int ic_edit = 2131231078;
        public static int ic_download = 2131231070;
        public static int ic_import = 2131231123;
        public static int ic_share = 2131231232;
        public static int ic_delete = 2131231062;
        public static int ic_more = 2131231163;
        public static int ic_phone_android = 2131231184;

        public static int ic_plus = 2131231185;
        public static int ic_close_rounded = 2131231030;

        /**
         * Each social icon has its own unrelated ID with no shared base, so adding another network needs
         * its own drawable and field.
         */
        public static int ic_vk_white = 2131231285;
        public static int ic_twitterx_white = 2131231282;
        public static int ic_instagram_white = 2131231126;
        public static int ic_facebook_white = 2131231091;
        public static int ic_line_white = 2131231142;

        public static int ic_cancel = 2131230992;
        public static int ic_check = 2131231023;
        public static int ic_pedestrian = 2131231182;
        public static int ic_bike = 2131230941;
        public static int ic_car = 2131230994;
        public static int ic_wifi = 2131231310;
        public static int ic_operator = 2131231179;
        public static int ic_building = 2131230985;
        public static int ic_bank = 2131230940;

        public static int ic_cuisine = 2131231060;
        public static int ic_level_white = 2131231141;
        public static int ic_expand_more = 2131231086;
        public static int ic_expand_less = 2131231084;
        public static int ic_maxalt = 2131231155;

        public static int ic_category_bus = 2131230998;
        public static int ic_category_tram = 2131231018;
        public static int ic_update = 2131231284;
        public static int ic_settings = 2131231231;

        public static int bg_card_item_bottom = 2131230849;
        public static int bg_card_item_middle = 2131230850;
        public static int bg_card_item_single = 2131230851;
        public static int bg_card_item_top = 2131230852;
        public static int round_trip_button_bg = 2131231402;
        public static int divider_base = 2131230911;

        public static int profile_generic = 2131231397;
        public static int icon_save = 2131231316;

        /**
         * Values follow alphabetical name order, so the order listed here says nothing about the
         * numbers. For example, clear_day is 2131231288 while fog, listed later, is 2131231292. Any
         * mapping from weather conditions has to name each field.
         */
        public static int ic_weather_clear_day = 2131231288;
        public static int ic_weather_clear_night = 2131231289;
        public static int ic_weather_cloudy = 2131231290;
        public static int ic_weather_overcast = 2131231294;
        public static int ic_weather_partly_cloudy_day = 2131231295;
        public static int ic_weather_partly_cloudy_night = 2131231296;
        public static int ic_weather_drizzle = 2131231291;
        public static int ic_weather_rain = 2131231297;
        public static int ic_weather_thunderstorm = 2131231301;
        public static int ic_weather_snow_light = 2131231299;
        public static int ic_weather_snow_heavy = 2131231298;
        public static int ic_weather_hail = 2131231293;
        public static int ic_weather_wind_rain = 2131231302;
        public static int ic_weather_windy = 2131231303;
        public static int ic_weather_fog = 2131231292;
        public static int ic_weather_sunset = 2131231300;

        public static int ic_motorcycle = 2131231164;

        public static int ic_search = 2131231226;
        public static int ic_quick_home = 2131231188;
        public static int ic_quick_work = 2131231191;
        public static int ic_quick_poi_drop = 2131231189;

        /**
         * Only exits 1 to 8 have an icon here, so callers need a fallback for higher exit numbers. The
         * IDs are not evenly spaced: exit_1 is 2131231198 but exit_2 is 2131231202. Map an exit number
         * to its icon with a lookup, not by adding an offset.
         */
        public static int ic_roundabout_exit_1 = 2131231198;
        public static int ic_roundabout_exit_2 = 2131231202;
        public static int ic_roundabout_exit_3 = 2131231203;
        public static int ic_roundabout_exit_4 = 2131231204;
        public static int ic_roundabout_exit_5 = 2131231205;
        public static int ic_roundabout_exit_6 = 2131231206;
        public static int ic_roundabout_exit_7 = 2131231207;
        public static int ic_roundabout_exit_8 = 2131231208;

        public static int routing_toolbar_button = 2131231425;
        public static int ic_route_remove = 2131231211;
        public static int ic_avoid_tolls = 2131230938;
        public static int ic_avoid_unpaved = 2131230939;
        public static int ic_avoid_ferry = 2131230936;
        public static int ic_avoid_steps = 2131230937;

        public static int ic_avoid_difficult_trails = 2131230935;
        public static int ic_route_via = 2131231213;
        public static int ic_route_to = 2131231212;
        public static int ic_route_from = 2131231210;
        public static int ic_navigate_track = 2131231171;

        public static int ic_type_text = 2131231283;

        /**
         * These are plain icon IDs that carry no on or off state, unlike the bookmarks _on/_off pair.
         */
        public static int ic_layers_satellite = 2131231137;
        public static int ic_layers_driving = 2131231132;
        public static int ic_layers_subway = 2131231138;
        public static int ic_layers_isoline = 2131231134;
        public static int ic_layers_cycling = 2131231131;
        public static int ic_layers_hiking = 2131231133;
        public static int ic_layers_outdoors = 2131231135;
        public static int ic_layers_traffic = 2131231140;
        public static int ic_layers_sunlight = 2131231139;

        public static int ic_address = 2131230929;

        public static int ic_sort = 2131231235;
        /**
         * The on/off pairs differ by one here (voice_on is 2131231287, voice_off is 2131231286) because
         * "off" sorts before "on". A new name sorting between them would break that, so don't derive one
         * ID from the other.
         */
        public static int ic_voice_on = 2131231287;
        public static int ic_voice_off = 2131231286;
        public static int ic_phone = 2131231183;
        public static int ic_website_menu = 2131231305;
        public static int ic_email = 2131231079;
        public static int ic_close_themed = 2131231032;
        public static int ic_explore = 2131231088;
        public static int ic_floor = 2131231097;
        public static int ic_website = 2131231304;
        public static int ic_mic_white = 2131231160;
        public static int ic_close_spinner = 2131231031;
        public static int ic_widget_record = 2131231307;

        public static int ic_routing_food_on = 2131231219;
        public static int ic_routing_eat_on = 2131231217;
        public static int ic_routing_fuel_on = 2131231221;
        public static int ic_routing_atm_on = 2131231215;
        public static int ic_routing_parking_on = 2131231223;

        public static int ic_track_recording_on = 2131231265;
        public static int ic_track_recording_off = 2131231264;

        /**
         * These IDs spread from 2131231103 to 2131231121 in name order, not in the order listed, so a
         * lookup by hazard type must list each field.
         */
        public static int ic_hazard_road_closed = 2131231110;
        public static int ic_hazard_police_radar = 2131231108;
        public static int ic_hazard_traffic_jam = 2131231116;
        public static int ic_hazard_accident = 2131231103;
        public static int ic_hazard_speed_camera = 2131231115;
        public static int ic_hazard_curve_left = 2131231105;
        public static int ic_hazard_curve_right = 2131231106;
        public static int ic_hazard_scurve_lr = 2131231113;
        public static int ic_hazard_scurve_rl = 2131231114;
        public static int ic_hazard_roadworks = 2131231111;
        public static int ic_hazard_obstacle = 2131231107;
        public static int ic_hazard_wildfire_smoke = 2131231120;
        public static int ic_hazard_traffic_light = 2131231117;
        public static int ic_hazard_unpaved = 2131231119;
        public static int ic_hazard_bad_road = 2131231104;
        public static int ic_hazard_roundabout = 2131231112;
        public static int ic_hazard_wind = 2131231121;
        public static int ic_hazard_railway = 2131231109;

        public static int ic_xmb_online_layers = 2131231314;
        public static int ic_xmb_group_ride = 2131231313;
        public static int ic_hazard_toll_booth = 2131231441;
    }

    /**
     * Layout IDs for inflation, with 0x7F0E in their top 16 bits, e.g. about is 2131623964 =
     * 0x7F0E001C, the lowest value in this class.
     */
    public static abstract class layout {
        /**
         * Fields are static but not final, so they are not constant expressions and cannot be switch
         * case labels. Compare them with if/else instead.
         */
        public static int bottom_sheet = 2131623977;
        public static int pp_buttons_fragment = 2131624235;
        public static int altitude_chart_panel = 2131623974;
        /**
         * placepage_track_fragment has no underscore after "place", so it sorts after every place_page_
         * and placeholder_ layout and gets 2131624233.
         */
        public static int placepage_track_fragment = 2131624233;
        public static int item_track = 2131624083;
        public static int place_page = 2131624181;
        public static int place_page_button = 2131624185;
        public static int place_page_container_fragment = 2131624187;
        public static int place_page_phone_fragment = 2131624212;
        public static int place_page_phone_item = 2131624213;
        public static int place_page_products_fragment = 2131624216;
        public static int place_page_links_fragment = 2131624202;
        public static int place_page_opening_hours_fragment = 2131624208;
        public static int place_page_wikipedia_fragment = 2131624228;
        public static int place_page_opening_hours_item = 2131624209;
        public static int place_page_notes_fragment = 2131624204;
        public static int place_page_notes_widget = 2131624206;

        public static int preference_category_empty = 2131624238;

        /**
         * Related layouts are not contiguous. item_timetable, item_timetable_add and
         * item_timetable_closed_hours are 2131624080 to 2131624082, yet fragment_timetable is
         * 2131624040, because names sort by prefix.
         */
        public static int item_timetable = 2131624080;
        public static int item_timetable_add = 2131624081;
        public static int fragment_timetable_picker = 2131624042;
        public static int tab_timepicker = 2131624271;
        public static int item_timetable_closed_hours = 2131624082;
        public static int item_localized_name = 2131624065;

        public static int item_layer = 2131624064;
        public static int fragment_toggle_map_layer = 2131624044;

        public static int item_cuisine = 2131624059;
        public static int dialog_edit_text = 2131624000;

        public static int fragment_direction = 2131624023;

        public static int item_selection = 2131624077;

        public static int routing_bottom_sheet = 2131624256;

        /**
         * The four transit detail rows (destination, intermediate, ride, walk) are 2131624084 to
         * 2131624087. A new row kind needs its own field.
         */
        public static int routing_transit_step_view = 2131624260;
        public static int item_transit_details_destination = 2131624084;
        public static int item_transit_details_intermediate = 2131624085;
        public static int item_transit_details_ride = 2131624086;
        public static int item_transit_details_walk = 2131624087;

        public static int fragment_transit_details = 2131624045;

        /**
         * placeholder_image, placeholder_subtitle and placeholder_title are 2131624229, 2131624230 and
         * 2131624231, following name order rather than the order listed here.
         */
        public static int placeholder_image = 2131624229;
        public static int placeholder_title = 2131624231;
        public static int placeholder_subtitle = 2131624230;

        public static int fragment_driving_options = 2131624025;

        public static int manage_route_list_item = 2131624103;
        public static int manage_route_add_stop_item = 2131624101;

        public static int item_street = 2131624079;
        public static int item_add_street = 2131624050;

        public static int item_product = 2131624070;


        public static int fragment_suggest_country_download = 2131624039;

        public static int item_storage = 2131624078;

        public static int fragment_editor_host = 2131624028;
        public static int fragment_edit_bookmark = 2131624026;
        public static int item_bookmark_section_title = 2131624055;
        public static int item_bookmark = 2131624051;
        public static int fragment_bookmark_list = 2131624019;
        public static int item_cockpit_bookmark_row = 2131624058;
        public static int fragment_bookmark_category_settings = 2131624018;
        public static int fragment_bookmark_categories = 2131624017;
        public static int fragment_color_picker = 2131624021;

        public static int bottom_sheet_menu_item = 2131623979;

        public static int item_category_title = 2131624057;
        public static int item_category_description = 2131624056;

        public static int fragment_editor = 2131624027;

        public static int dialog_stacked_buttons = 2131624004;

        /**
         * Values depend on every layout name in the build, so they change when layouts are added or
         * renamed. Never store them across builds.
         */
        public static int activity_download_resources = 2131623967;
        public static int fragment_downloader = 2131624024;
        public static int downloader_item_header = 2131624007;
        public static int downloader_item = 2131624006;
        public static int dialog_sorting_types = 2131624003;
        public static int dialog_missed_maps = 2131624002;
        public static int item_missed_map_group = 2131624067;
        public static int item_missed_map = 2131624066;
        public static int dialog_missed_map = 2131624001;

        public static int activity_fragment_and_toolbar = 2131623968;
        public static int fragment_container_layout = 2131624022;

        public static int fragment_search = 2131624036;
        public static int fragment_search_base = 2131624037;
        public static int fragment_search_categories = 2131624038;
        public static int item_search_result = 2131624074;
        public static int item_search_recent = 2131624073;
        public static int item_search_clear_history = 2131624072;
        public static int item_search_suggest = 2131624076;
        public static int item_search_category = 2131624071;
        public static int toolbar_menu_progressbar = 2131624275;
        public static int fragment_osm_login = 2131624029;
        public static int fragment_osm_profile = 2131624030;
        public static int fragment_web_view_with_progress = 2131624046;
        public static int about = 2131623964;

        public static int activity_request_permissions = 2131623971;
        public static int activity_settings = 2131623972;
        public static int activity_map = 2131623969;
        /**
         * Regular and navigation are distinct layouts. Navigation sorts first, so its ID is one lower:
         * 2131624110 against 2131624111.
         */
        public static int map_buttons_layout_regular = 2131624111;
        public static int map_buttons_layout_navigation = 2131624110;

        public static int item_phone = 2131624069;
        public static int fragment_phone = 2131624031;

        public static int search_shimmer_placeholder = 2131624262;
        public static int widget_track_recording = 2131624283;

        public static int fragment_categories = 2131624020;

        public static int current_location_marker = 2131623983;
        public static int floating_marker_view = 2131624015;
        public static int fragment_recycler = 2131624035;
        public static int activity_bookmarks_cockpit = 2131623966;

        public static int search_fragment_container = 2131624261;

        public static int bookmarks_activity = 2131623975;
        public static int activity_map_placeholder = 2131623970;
        public static int activity_splash = 2131623973;
        public static int fragment_bg_tiles_settings = 2131624016;

        public static int fragment_place_description = 2131624032;

        public static int fragment_timetable = 2131624040;
        public static int item_feature_category_footer = 2131624062;
        public static int fragment_timetable_advanced = 2131624041;
        public static int fragment_timetable_simple = 2131624043;

        public static int item_feature_category = 2131624061;
        public static int fragment_prefs_storage = 2131624034;

        public static int item_language = 2131624063;
        public static int fragment_prefs_faq = 2131624033;
    }

    /**
     * Quantity-string IDs, resolved with a count so the platform can pick the plural form.
     */
    public static abstract class plurals {
        public static int transit_stops_count = 2131886087;

        public static int n_items_selected = 2131886085;
        public static int delete_n_items_dialog_title = 2131886083;
    }

    /**
     * Style and theme IDs with 0x7F15 in their top 16 bits, e.g. 2132083081 = 0x7F150189. Pass them
     * only where a style resource is expected.
     */
    public static abstract class style {
        public static int MwmTheme_ProgressDialog = 2132083081;
        public static int MwmTheme_AlertDialog = 2132083063;
        public static int MwmTheme_StackedButtonsDialog = 2132083083;
        public static int MwmTextAppearance_Body3 = 2132083029;

        public static int MwmTextAppearance_PlacePage = 2132083049;
        public static int MwmTheme_DialogFragment_Fullscreen = 2132083067;
        public static int MwmTheme_DialogFragment_Fullscreen_Translucent = 2132083069;
        public static int MwmTheme_DialogFragment_Fullscreen_Opaque = 2132083068;

        public static int MwmTheme_DialogFragment_Rounded = 2132083071;

        public static int MwmMain_DialogFragment_TimePicker = 2132083021;
    }

    public static abstract class id {
        public static int map=0x7f0b0001;
        public static int map_buttons_container=0x7f0b0100;
        public static int map_compass=0x7f0b0101;
        public static int ascent=0x7f0b0002;
        public static int avoid_difficult_trails_btn=0x7f0b0003;
        public static int avoid_dirty_roads_btn=0x7f0b0004;
        public static int avoid_ferries_btn=0x7f0b0005;
        public static int avoid_motorways_btn=0x7f0b0006;
        public static int avoid_steps_btn=0x7f0b0007;
        public static int avoid_tolls_btn=0x7f0b0008;
        public static int bicycle=0x7f0b0009;
        public static int bicycle_icon=0x7f0b000a;
        public static int bicycle_label=0x7f0b000b;
        public static int bookmarks_split_container=0x7f0b000c;
        public static int bookmarks_recycler=0x7f0b0b00;
        public static int bookmarks_empty=0x7f0b0b01;
        public static int bookmark_row_icon=0x7f0b0b02;
        public static int bookmark_row_title=0x7f0b0b03;
        public static int bookmark_row_subtitle=0x7f0b0b04;
        public static int bookmark_row_more=0x7f0b0b05;
        public static int btn_bookmarks=0x7f0b000d;
        public static int btn_cockpit_export=0x7f0b000e;
        public static int btn_cockpit_import=0x7f0b000f;
        public static int btn_cockpit_web_planner=0x7f0b0010;
        public static int btn_fuel_donation=0x7f0b0011;
        public static int btn_full_tank=0x7f0b0012;
        public static int btn_quick_poi=0x7f0b0013;
        public static int btn_rain_lock=0x7f0b0014;
        public static int btn_search=0x7f0b0015;
        public static int btn_toggle_3d=0x7f0b0016;
        public static int chronometer=0x7f0b0017;
        public static int cockpit_btn_gear=0x7f0b0018;
        public static int cockpit_btn_hamburger=0x7f0b0019;
        public static int cockpit_btn_layers=0x7f0b001a;
        public static int cockpit_btn_search=0x7f0b001b;
        public static int cockpit_btn_star=0x7f0b001c;
        public static int cockpit_dock_container=0x7f0b001d;
        public static int cockpit_hazard_box=0x7f0b001e;
        public static int cockpit_hazard_box_secondary=0x7f0b001f;
        public static int cockpit_hazard_dist=0x7f0b0020;
        public static int cockpit_hazard_dist_secondary=0x7f0b0021;
        public static int cockpit_hazard_icon=0x7f0b0022;
        public static int cockpit_hazard_icon_secondary=0x7f0b0023;
        public static int cockpit_horizontal_items=0x7f0b0024;
        public static int cockpit_horizontal_scroll=0x7f0b0025;
        public static int cockpit_telemetry_primary=0x7f0b0026;
        public static int cockpit_telemetry_primary_label=0x7f0b0027;
        public static int cockpit_telemetry_secondary=0x7f0b0028;
        public static int cockpit_telemetry_secondary_label=0x7f0b0029;
        public static int cockpit_telemetry_tertiary=0x7f0b002a;
        public static int cockpit_telemetry_tertiary_label=0x7f0b002b;
        public static int cockpit_telemetry_widget=0x7f0b002c;
        public static int cockpit_vertical_scroll=0x7f0b002d;
        public static int cockpit_xmb_root=0x7f0b002e;
        public static int compass=0x7f0b002f;
        public static int content=0x7f0b0030;
        public static int copyright=0x7f0b0031;
        public static int descent=0x7f0b0032;
        public static int distance=0x7f0b0033;
        public static int email=0x7f0b0034;
        public static int enp_enc_row=0x7f0b0035;
        public static int enp_enc_switch=0x7f0b0036;
        public static int faq=0x7f0b0037;
        public static int finish=0x7f0b0038;
        public static int fragment_container=0x7f0b0039;
        public static int free_ride_speed_limit=0x7f0b003a;
        public static int fuel_range_title=0x7f0b003b;
        public static int fuel_section_card=0x7f0b003c;
        public static int github=0x7f0b003d;
        public static int header=0x7f0b003e;
        public static int help_button=0x7f0b003f;
        public static int lanes=0x7f0b0040;
        public static int layers_button=0x7f0b0041;
        public static int map_buttons_bottom=0x7f0b0042;
        public static int map_buttons_inner_left=0x7f0b0043;
        public static int map_buttons_inner_right=0x7f0b0044;
        public static int max_elevation=0x7f0b0045;
        public static int menu_button=0x7f0b0046;
        public static int min_elevation=0x7f0b0047;
        public static int moto_fuel_full_btn=0x7f0b0048;
        public static int moto_fuel_range_row=0x7f0b0049;
        public static int moto_fuel_range_summary=0x7f0b004a;
        public static int moto_profile_description=0x7f0b004b;
        public static int moto_seasonal_pass_switch=0x7f0b004c;
        public static int motorcycle=0x7f0b004d;
        public static int motorcycle_icon=0x7f0b004e;
        public static int motorcycle_label=0x7f0b004f;
        public static int my_position=0x7f0b0050;
        public static int nav_bottom_frame=0x7f0b0051;
        public static int nav_bottom_sheet=0x7f0b0052;
        public static int nav_bottom_sheet_coordinator=0x7f0b0053;
        public static int nav_bottom_sheet_nav_bar=0x7f0b0054;
        public static int nav_next_next_turn_frame=0x7f0b0055;
        public static int nav_next_turn_container=0x7f0b0056;
        public static int nav_next_turn_frame=0x7f0b0057;
        public static int nav_speed_limit=0x7f0b0058;
        public static int nav_telemetry_alt_container=0x7f0b0059;
        public static int nav_telemetry_alt_value=0x7f0b005a;
        public static int nav_telemetry_drive_container=0x7f0b005b;
        public static int nav_telemetry_fuel_container=0x7f0b005c;
        public static int nav_telemetry_fuel_value=0x7f0b005d;
        public static int nav_telemetry_stand_container=0x7f0b005e;
        public static int nav_telemetry_trip_container=0x7f0b005f;
        public static int nav_top_alt_value=0x7f0b0060;
        public static int nav_top_divider_street_telemetry=0x7f0b0061;
        public static int nav_top_divider_telemetry_actions=0x7f0b0062;
        public static int nav_top_frame=0x7f0b0063;
        public static int nav_top_fuel_cell=0x7f0b0064;
        public static int nav_top_fuel_value=0x7f0b0065;
        public static int nav_top_inline_search_close=0x7f0b0066;
        public static int nav_top_inline_search_container=0x7f0b0067;
        public static int nav_top_inline_search_input=0x7f0b0068;
        public static int nav_top_search=0x7f0b0069;
        public static int nav_top_settings=0x7f0b006a;
        public static int nav_top_stop=0x7f0b006b;
        public static int nav_zoom_in=0x7f0b006c;
        public static int nav_zoom_out=0x7f0b006d;
        public static int navigation_frame=0x7f0b006e;
        public static int next_street_container=0x7f0b006f;
        public static int next_street_label=0x7f0b0070;
        public static int openstreetmap=0x7f0b0071;
        public static int osm_presentation=0x7f0b0072;
        public static int pedestrian=0x7f0b0073;
        public static int pedestrian_icon=0x7f0b0074;
        public static int pedestrian_label=0x7f0b0075;
        public static int portrait_current_street=0x7f0b0076;
        public static int privacy_policy=0x7f0b0077;
        public static int rail_my_places=0x7f0b0078;
        public static int rail_my_routes=0x7f0b0079;
        public static int rail_my_tracks=0x7f0b007a;
        public static int rain_lock_banner=0x7f0b007b;
        public static int rate=0x7f0b007c;
        public static int report=0x7f0b007d;
        public static int route_optimization_btn=0x7f0b007e;
        public static int search_atm=0x7f0b007f;
        public static int search_button_frame=0x7f0b0080;
        public static int search_eat=0x7f0b0081;
        public static int search_food=0x7f0b0082;
        public static int search_frame=0x7f0b0083;
        public static int search_fuel=0x7f0b0084;
        public static int search_parking=0x7f0b0085;
        public static int seasonal_pass_row=0x7f0b0086;
        public static int sharp_curve_warning_banner=0x7f0b0087;
        public static int smart_fuel_warning_switch=0x7f0b0088;
        public static int srpro_attribution=0x7f0b0089;
        public static int start=0x7f0b008a;
        public static int stats=0x7f0b008b;
        public static int street=0x7f0b008c;
        public static int street_frame=0x7f0b008d;
        public static int sub_profile_btn_0=0x7f0b008e;
        public static int sub_profile_btn_1=0x7f0b008f;
        public static int sub_profile_btn_2=0x7f0b0090;
        public static int sub_profile_btn_3=0x7f0b0091;
        public static int sub_profile_btn_4=0x7f0b0092;
        public static int sub_profile_btn_5=0x7f0b0093;
        public static int sub_profile_row_2=0x7f0b0094;
        public static int telegram=0x7f0b0095;
        public static int term_of_use_link=0x7f0b0096;
        public static int title_idle=0x7f0b0097;
        public static int title_recording=0x7f0b0098;
        public static int toolbar=0x7f0b0099;
        public static int touch_interceptor=0x7f0b009a;
        public static int track_recording_status=0x7f0b009b;
        public static int turn=0x7f0b009c;
        public static int vehicle=0x7f0b009d;
        public static int vehicle_icon=0x7f0b009e;
        public static int vehicle_label=0x7f0b009f;
        public static int version=0x7f0b00a0;
        public static int web=0x7f0b00a1;
        public static int widget_root=0x7f0b00a2;
        public static int zoom_buttons_container=0x7f0b00a3;
    }

    public static abstract class animator {
        public static int show_zoom_in_alpha=0x7f020000;
        public static int show_zoom_out_alpha=0x7f020001;
    }

    public static abstract class xml {
        public static int file_provider_paths=0x7f180700;
        public static int track_recording_widget_info=0x7f180c00;
    }
}
