package app.quadetix.sdk.routing;

// SKELETON
public enum RouteMarkType {
  Finish, Intermediate, Start;
}
