package app.quadetix.base;

import android.graphics.Color;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.quadetix.R;

/**
 * An edge-to-edge activity that shows its content layout, makes the layout's R.id.toolbar its
 * action bar and, on a fresh start, puts getFragmentClass() into getFragmentContentResId() with the
 * intent's extras as the fragment's arguments. Subclasses set themselves up in onSafeCreate.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity
{
  @Nullable
  private Toolbar mToolbar;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    EdgeToEdge.enable(this, getStatusBarStyle());
    super.onCreate(savedInstanceState);
    setContentView(getContentLayoutResId());
    mToolbar = findViewById(R.id.toolbar);
    if (mToolbar != null)
      setSupportActionBar(mToolbar);

    final Class<? extends Fragment> fragmentClass = getFragmentClass();
    // After a recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null && fragmentClass != null)
      getSupportFragmentManager().beginTransaction()
                                 .add(getFragmentContentResId(), fragmentClass, getIntent().getExtras())
                                 .commit();
    onSafeCreate(savedInstanceState);
  }

  /** Called at the end of onCreate, once the layout, toolbar and fragment are in place. */
  public void onSafeCreate(@Nullable Bundle savedInstanceState) {}

  @LayoutRes
  public abstract int getContentLayoutResId();

  /** The fragment to host, or null for none. */
  @Nullable
  public Class<? extends Fragment> getFragmentClass()
  {
    return null;
  }

  @IdRes
  public int getFragmentContentResId()
  {
    return R.id.fragment_container;
  }

  @NonNull
  public SystemBarStyle getStatusBarStyle()
  {
    return SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT);
  }

  @Nullable
  public Toolbar getToolbar()
  {
    return mToolbar;
  }
}
