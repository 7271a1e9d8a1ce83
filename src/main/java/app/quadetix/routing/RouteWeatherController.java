package app.quadetix.routing;

// SKELETON
public class RouteWeatherController {
  public void attachWeatherWidget(android.widget.TextView p0) { }
  public void detachWeatherWidget(android.widget.TextView p0) { }
  public static app.quadetix.routing.RouteWeatherController getInstance(android.content.Context p0) { return null; }
  public void onWeatherWidgetClicked() { }
}
