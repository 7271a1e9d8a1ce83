package app.quadetix.sdk.widgets.lanes;

// SKELETON
public class LanesView extends android.view.View {
  public LanesView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
  public void setLanes(app.quadetix.sdk.widgets.lanes.LaneInfo[] p0) { }
}
