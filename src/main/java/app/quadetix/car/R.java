package app.quadetix.car;

public abstract class R {
  /*
   * Named integer identifiers for the icons of the car package, one public static field per icon.
   * The fields are not final, so each read fetches the value at run time instead of copying it in as
   * a compile-time constant, and a write to a field would be seen by every later read.
   */
  public static abstract class drawable {

    public static int ic_address=2131230930;

    public static int ic_bookmarks_and_tracks=2131230983;

    /**
     * The seven ic_category_ fields share their suffixes with the category_ fields of R.string in
     * this package, such as eat, fuel and toilet.
     */
    public static int ic_category_eat=2131231001;

    public static int ic_category_food=2131231003;

    public static int ic_category_fuel=2131231004;

    public static int ic_category_hotel=2131231006;

    public static int ic_category_parking=2131231009;

    public static int ic_category_rv=2131231014;

    public static int ic_category_toilet=2131231017;

    public static int ic_close=2131231030;

    public static int ic_download=2131231071;

    public static int ic_follow=2131231099;

    public static int ic_follow_and_rotate=2131231100;

    public static int ic_location_off=2131231148;

    public static int ic_minus=2131231164;

    public static int ic_not_follow=2131231176;

    public static int ic_operating_hours=2131231180;

    public static int ic_phone=2131231185;

    public static int ic_plus=2131231187;

    public static int ic_radio_button_checked=2131231197;

    public static int ic_radio_button_unchecked=2131231198;

    public static int ic_search=2131231230;

    public static int ic_search_recent=2131231233;

    public static int ic_settings=2131231235;

    public static int ic_show_on_map=2131231238;

    public static int ic_sort=2131231239;

    public static int ic_steering_wheel=2131231262;

    public static int ic_voice_off=2131231290;

    public static int ic_voice_on=2131231291;
  }

  /*
   * Named integer identifiers for the strings of the car package, one public static non-final field
   * each, so every read gets the current value at run time. Values rise with the alphabetical order
   * of the names, from aa_grant_permissions at 2132017153 up to twentyfour_seven at 2132018566.
   */
  public static abstract class string {

    public static int aa_grant_permissions=2132017153;

    public static int aa_request_permission_activity_text=2132017155;

    public static int auto=2132017221;

    public static int avoid_ferry=2132017225;

    public static int avoid_motorways=2132017226;

    public static int avoid_tolls=2132017228;

    public static int avoid_unpaved=2132017229;

    public static int big_font=2132017249;

    public static int bookmarks=2132017254;

    /**
     * by_date, by_default, by_distance, by_name and by_type hold five consecutive values, 2132017310
     * through 2132017314.
     */
    public static int by_date=2132017310;

    public static int by_default=2132017311;

    public static int by_distance=2132017312;

    public static int by_name=2132017313;

    public static int by_type=2132017314;

    public static int cancel=2132017323;

    public static int categories=2132017342;

    /**
     * category_eat through category_toilet share their suffixes with the ic_category_ fields of
     * R.drawable in this package, so each of the seven category names appears once among the strings
     * and once among the icons.
     */
    public static int category_eat=2132017347;

    public static int category_food=2132017349;

    public static int category_fuel=2132017350;

    public static int category_hotel=2132017352;

    public static int category_parking=2132017354;

    public static int category_rv=2132017359;

    public static int category_toilet=2132017362;

    public static int close=2132017387;

    public static int closed=2132017388;

    public static int closes_in=2132017391;

    public static int country_status_download_failed=2132017449;

    public static int data_version=2132017454;

    public static int day_off_today=2132017457;

    public static int download=2132017504;

    public static int download_map_title=2132017508;

    public static int download_resources=2132017512;

    public static int downloader_download_map=2132017519;

    public static int downloader_loading_ios=2132017522;

    public static int downloader_retry=2132017531;

    public static int downloader_status_maps=2132017533;

    public static int driving_options_title=2132017542;

    public static int editor_time_allday=2132017585;

    public static int editor_time_open=2132017589;

    public static int help=2132017716;

    public static int location_is_disabled_long_text=2132017745;

    public static int midnight=2132017816;

    public static int minute=2132017819;

    public static int noon=2132017942;

    public static int notification_channel_downloader=2132017947;

    public static int off=2132017950;

    /**
     * on and off are separate values, 2132017953 and 2132017950, so each reader picks one by name.
     */
    public static int on=2132017953;

    public static int opens_in=2132017963;

    public static int p2p_start=2132017986;

    public static int pref_map_3d_buildings_title=2132018128;

    public static int pref_map_style_title=2132018133;

    public static int pref_tts_unavailable=2132018275;

    public static int search=2132018424;

    public static int search_history_text=2132018425;

    public static int search_not_found=2132018430;

    public static int settings=2132018448;

    public static int sort_bookmarks=2132018512;

    public static int transliteration_title=2132018559;

    public static int trip_finished=2132018560;

    public static int twentyfour_seven=2132018566;

    /**
     * This field still follows the alphabetical rise, but its value is far above the rest:
     * 2132019959, against 2132018566 for twentyfour_seven.
     */
    public static int unable_to_calc_alert_title=2132019959;
  }
}
