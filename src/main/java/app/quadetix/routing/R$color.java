/*
 * Holds one mutable static integer identifier, named notification, for a color.
 */
package app.quadetix.routing;

public abstract class R$color {
  public static int notification = 2131100652;
}
