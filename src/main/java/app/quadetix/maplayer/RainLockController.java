package app.quadetix.maplayer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.quadetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rain lock: while locked, the screen takes touches only on the lock button, its banner and the
 * whitelisted views, so raindrops do not operate the map. A tap on the button locks; once locked,
 * holding the button or the banner unlocks (a tap only shows the hint). The activity owns one
 * instance and refuses in dispatchTouchEvent every touch that isTouchOnWhitelistedView rejects
 * while isLocked.
 */
public class RainLockController
{
  @Nullable
  private ImageButton mLockButton;
  @Nullable
  private TextView mBanner;
  private final List<View> mWhitelistedViews = new ArrayList<>();
  private boolean mLocked;

  public void attachViews(@Nullable ImageButton lockButton, @Nullable TextView banner)
  {
    mLockButton = lockButton;
    mBanner = banner;
    if (lockButton != null)
    {
      lockButton.setOnClickListener(v -> {
        if (mLocked)
          Toast.makeText(v.getContext(), R.string.rain_lock_hold_to_unlock_hint, Toast.LENGTH_SHORT).show();
        else
          setLocked(true);
      });
      lockButton.setOnLongClickListener(this::unlockOnHold);
    }
    if (banner != null)
    {
      banner.setText(R.string.rain_lock_active_banner);
      banner.setOnLongClickListener(this::unlockOnHold);
    }
    updateViews();
  }

  public void detachViews(@Nullable ImageButton lockButton, @Nullable TextView banner)
  {
    if (lockButton != null)
    {
      lockButton.setOnClickListener(null);
      lockButton.setOnLongClickListener(null);
    }
    if (banner != null)
      banner.setOnLongClickListener(null);
    if (mLockButton == lockButton)
      mLockButton = null;
    if (mBanner == banner)
      mBanner = null;
  }

  public void attachWhitelistedViews(View... views)
  {
    for (View view : views)
    {
      if (view != null && !mWhitelistedViews.contains(view))
        mWhitelistedViews.add(view);
    }
  }

  public void detachWhitelistedViews(View... views)
  {
    for (View view : views)
      mWhitelistedViews.remove(view);
  }

  public boolean isLocked()
  {
    return mLocked;
  }

  /**
   * rawX and rawY are screen coordinates. The lock button and the banner always count, so the
   * lock can be undone.
   */
  public boolean isTouchOnWhitelistedView(float rawX, float rawY)
  {
    if (SearchWheel.isPointInsideVisibleView(mLockButton, rawX, rawY)
        || SearchWheel.isPointInsideVisibleView(mBanner, rawX, rawY))
      return true;
    for (View view : mWhitelistedViews)
    {
      if (SearchWheel.isPointInsideVisibleView(view, rawX, rawY))
        return true;
    }
    return false;
  }

  private boolean unlockOnHold(View v)
  {
    if (!mLocked)
      return false;
    setLocked(false);
    return true;
  }

  private void setLocked(boolean locked)
  {
    mLocked = locked;
    updateViews();
  }

  private void updateViews()
  {
    if (mLockButton != null)
      mLockButton.setSelected(mLocked);
    if (mBanner != null)
      mBanner.setVisibility(mLocked ? View.VISIBLE : View.GONE);
  }
}
