/*
 * Wraps the toolbar of a fragment's view, found once at construction; its navigation button calls
 * the activity's back dispatcher, so any registered back callbacks run.
 */
package app.quadetix.base;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import app.quadetix.R;

/** The toolbar (R.id.toolbar) of a fragment's view; its navigation button goes back. */
public class ToolbarController
{
  @NonNull
  private final Toolbar mToolbar;

  public ToolbarController(@NonNull View root, @NonNull ComponentActivity activity)
  {
    // The view must contain R.id.toolbar; if the lookup returns null, the next line throws.
    mToolbar = root.findViewById(R.id.toolbar);
    mToolbar.setNavigationOnClickListener(v -> activity.getOnBackPressedDispatcher().onBackPressed());
  }

  @NonNull
  public Toolbar getToolbar()
  {
    return mToolbar;
  }

  public void setTitle(@StringRes int titleResId)
  {
    mToolbar.setTitle(titleResId);
  }
}
