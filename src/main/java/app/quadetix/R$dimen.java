package app.quadetix;

/**
 * Each field is a resource ID, not a length, so resolve it through Resources to get pixels. IDs
 * here share 0x7F07 in their top 16 bits, e.g. 2131165280 = 0x7F070060.
 */
public abstract class R$dimen
{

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
