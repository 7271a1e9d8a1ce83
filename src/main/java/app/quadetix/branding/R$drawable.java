/*
 * Two named integer identifiers, ic_splash and logo, kept as non-final static fields.
 */
package app.quadetix.branding;

public abstract class R$drawable {

  public static int ic_splash=2131231258;

  public static int logo=2131231325;
}
