package app.quadetix.branding;

/**
 * The field is not final, so callers read its current value at run time.
 */
public abstract class R$string {
  public static int app_name = 0x7f140034;
}
