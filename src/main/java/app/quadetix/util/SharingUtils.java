package app.quadetix.util;

// SKELETON
public class SharingUtils {
  public static androidx.activity.result.ActivityResultLauncher<android.content.Intent> RegisterLauncher(androidx.fragment.app.Fragment p0) { return null; }
}
