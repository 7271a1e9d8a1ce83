package app.quadetix;

/**
 * Style and theme IDs with 0x7F15 in their top 16 bits, e.g. 2132083081 = 0x7F150189. Pass them
 * only where a style resource is expected.
 */
public abstract class R$style
{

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
