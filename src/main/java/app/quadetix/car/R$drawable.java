/*
 * Named integer identifiers for the icons of the car package, one public static field per icon.
 * The fields are not final, so each read fetches the value at run time instead of copying it in as
 * a compile-time constant, and a write to a field would be seen by every later read.
 */
package app.quadetix.car;

public abstract class R$drawable {

  public static int ic_address=2131230930;

  public static int ic_bookmarks_and_tracks=2131230983;

  /**
   * The seven ic_category_ fields share their suffixes with the category_ fields of R$string in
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
