/*
 * Wraps one map button, given as a View and cast to ImageView: the constructor attaches the click
 * listener, showButton shows or removes it, and update maps a location mode number to an icon and
 * a tint. FOLLOW and FOLLOW_AND_ROTATE share the following tint and differ only in icon.
 */
package app.quadetix.widget.menu;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;

import app.quadetix.R;
import app.quadetix.util.UiUtils;

/**
 * The my-position map button (an ImageView, e.g. a FloatingActionButton): its icon and tint follow
 * the location mode.
 */
public class MyPositionButton
{
  // Location modes, in the engine's order.
  public static final int PENDING_POSITION = 0;
  public static final int NOT_FOLLOW_NO_POSITION = 1;
  public static final int NOT_FOLLOW = 2;
  public static final int FOLLOW = 3;
  public static final int FOLLOW_AND_ROTATE = 4;

  private static final int TINT_WAITING = 0xFF9E9E9E;
  private static final int TINT_NO_POSITION = 0xFFEF4444;
  private static final int TINT_IDLE = 0xFFF3F4F6;
  private static final int TINT_FOLLOWING = 0xFFFF6D00;

  @NonNull
  private final ImageView mButton;

  public MyPositionButton(@NonNull View button, @NonNull View.OnClickListener listener)
  {
    // The cast throws ClassCastException if the view is not an ImageView.
    mButton = (ImageView) button;
    mButton.setOnClickListener(listener);
  }

  public void showButton(boolean show)
  {
    UiUtils.showIf(show, mButton);
  }

  public void update(int mode)
  {
    final int icon;
    final int tint;
    switch (mode)
    {
      case PENDING_POSITION:
        icon = R.drawable.ic_menu_location_pending;
        tint = TINT_WAITING;
        break;
      case NOT_FOLLOW_NO_POSITION:
        icon = R.drawable.ic_location_off;
        tint = TINT_NO_POSITION;
        break;
      case NOT_FOLLOW:
        icon = R.drawable.ic_not_follow;
        tint = TINT_IDLE;
        break;
      case FOLLOW:
        icon = R.drawable.ic_follow;
        tint = TINT_FOLLOWING;
        break;
      case FOLLOW_AND_ROTATE:
        icon = R.drawable.ic_follow_and_rotate;
        tint = TINT_FOLLOWING;
        break;
      // An unknown mode returns before any change, so the button keeps its last icon and tint.
      default:
        return;
    }
    mButton.setImageResource(icon);
    // ColorStateList.valueOf gives one tint for every state, so pressed or disabled states are not
    // tinted differently.
    ImageViewCompat.setImageTintList(mButton, ColorStateList.valueOf(tint));
  }
}
