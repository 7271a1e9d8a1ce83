package app.quadetix.maplayer;

// SKELETON
public class LayersButton extends android.widget.FrameLayout {
  public LayersButton(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
  public void setHasActiveLayers(boolean p0) { }
}
