package app.quadetix;

/**
 * Layout IDs for inflation, with 0x7F0E in their top 16 bits, e.g. about is 2131623964 =
 * 0x7F0E001C, the lowest value in this class.
 */
public abstract class R$layout
{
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
