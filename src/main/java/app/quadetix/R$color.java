package app.quadetix;

/**
 * Each value is a resource ID, not an ARGB color, so resolve it through the platform before
 * painting with it. All IDs here share 0x7F06 in their top 16 bits, e.g. 2131099673 = 0x7F060019.
 */
public abstract class R$color
{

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
