package app.quadetix.branding;

public abstract class R {
  /*
   * Two named integer identifiers, ic_splash and logo, kept as non-final static fields.
   */
  public static abstract class drawable {
      public static int ic_splash=2131231258;

      public static int logo=2131231325;
  }

  /**
   * The field is not final, so callers read its current value at run time.
   */
  public static abstract class string {
      public static int app_name = 0x7f140034;
  }
}
