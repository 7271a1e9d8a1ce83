package app.quadetix.util;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class SharingUtils
{
  private SharingUtils() {}

  /**
   * A launcher for share / send intents started from the fragment; their result carries nothing.
   * Must be registered before the fragment is started.
   */
  @NonNull
  public static ActivityResultLauncher<Intent> RegisterLauncher(@NonNull Fragment fragment)
  {
    return fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {});
  }
}
