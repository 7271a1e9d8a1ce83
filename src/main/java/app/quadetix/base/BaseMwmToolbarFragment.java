package app.quadetix.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A fragment whose view holds its own toolbar (R.id.toolbar), driven through getToolbarController(). */
public class BaseMwmToolbarFragment extends BaseMwmFragment
{
  private ToolbarController mToolbarController;

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    mToolbarController = new ToolbarController(view, requireActivity());
  }

  /** Set from onViewCreated on. */
  public ToolbarController getToolbarController()
  {
    return mToolbarController;
  }
}
