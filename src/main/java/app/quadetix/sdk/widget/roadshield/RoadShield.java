package app.quadetix.sdk.widget.roadshield;

// SKELETON
public class RoadShield {
}
