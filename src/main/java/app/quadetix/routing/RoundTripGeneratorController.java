package app.quadetix.routing;

// SKELETON
public class RoundTripGeneratorController {
  public static void showDialog(androidx.fragment.app.FragmentActivity p0) { }
}
