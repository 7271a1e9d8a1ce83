package app.quadetix.sdk.routing;

/**
 * The role of a route point.
 */
public enum RouteMarkType
{
  Start, Intermediate, Finish
}
