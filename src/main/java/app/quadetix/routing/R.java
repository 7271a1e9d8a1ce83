package app.quadetix.routing;

public abstract class R {
  /*
   * Holds one mutable static integer identifier, named notification, for a color.
   */
  public static abstract class color {
    public static int notification = 2131100652;
  }

  /*
   * Named integer identifiers for the routing package's strings, one public non-final static field
   * each, so every read gets the current value at run time.
   */
  public static abstract class string {

    public static int dialog_pedestrian_route_is_long_header=2132017468;

    public static int dialog_pedestrian_route_is_long_message=2132017469;

    public static int dialog_routing_application_error=2132017470;

    /**
     * The four dialog_routing_change_ fields hold consecutive values, 2132017472 to 2132017475.
     */
    public static int dialog_routing_cant_build_route=2132017471;

    public static int dialog_routing_change_end=2132017472;

    public static int dialog_routing_change_intermediate=2132017473;

    public static int dialog_routing_change_start=2132017474;

    public static int dialog_routing_change_start_or_end=2132017475;

    public static int dialog_routing_check_gps=2132017476;

    /**
     * Values skip here from 2132017476 to 2132017483, so the dialog_routing_ fields do not form one
     * unbroken run.
     */
    public static int dialog_routing_download_and_build_cross_route=2132017483;

    public static int dialog_routing_download_cross_route=2132017484;

    public static int dialog_routing_end_not_determined=2132017485;

    public static int dialog_routing_error_location_not_found=2132017486;

    public static int dialog_routing_intermediate_not_determined=2132017487;

    public static int dialog_routing_location_turn_on=2132017488;

    public static int dialog_routing_location_turn_wifi=2132017489;

    public static int dialog_routing_location_unknown_turn_on=2132017490;

    public static int dialog_routing_select_closer_end=2132017491;

    public static int dialog_routing_select_closer_start=2132017492;

    public static int dialog_routing_start_not_determined=2132017493;

    public static int dialog_routing_system_error=2132017494;

    public static int dialog_routing_try_again=2132017495;

    public static int dialog_routing_unable_locate_route=2132017496;

    /**
     * downloader_mwm_migration_dialog and downloader_update_maps sit among the routing strings even
     * though their names start with downloader_.
     */
    public static int downloader_mwm_migration_dialog=2132017523;

    public static int downloader_update_maps=2132017536;

    public static int navigation_channel_name=2132017932;

    public static int navigation_stop_button=2132017933;

    /**
     * ok, at 2132017951, lies between navigation_stop_button and routing_download_maps_along,
     * keeping the alphabetical rise.
     */
    public static int ok=2132017951;

    public static int routing_download_maps_along=2132018400;

    public static int routing_failed_cross_mwm_building=2132018401;

    public static int routing_requires_all_map=2132018414;

    public static int transit_not_found=2132018553;
  }
}
