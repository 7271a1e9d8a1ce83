package app.quadetix.sdk.widgets.lanes;

// SKELETON
public class LaneInfo {
}
