package app.quadetix;

/**
 * These are drawable IDs, not drawables, and they share 0x7F08 in their top 16 bits, e.g.
 * 2131230856 = 0x7F080088. The numbers come from the resource build and can change when resources
 * are added, so don't persist them.
 */
public abstract class R$drawable
{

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

}
