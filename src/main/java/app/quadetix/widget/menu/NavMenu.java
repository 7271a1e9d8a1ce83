package app.quadetix.widget.menu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The navigation bottom-sheet menu. NavigationController keeps that sheet hidden and collapsed and
 * wires its own top-bar settings and stop buttons to the NavMenuListener calls, so the menu builds
 * no views and has no voice toggle to redraw.
 */
public class NavMenu
{
  public NavMenu(@NonNull AppCompatActivity activity, @NonNull NavMenuListener listener,
                 @NonNull OnMenuSizeChangedListener sizeListener)
  {
  }

  /**
   * Redraws the menu's voice (TTS) toggle; the hidden sheet shows none.
   */
  public void refreshTts()
  {
  }

  public interface NavMenuListener
  {
    void onSettingsClicked();

    void onStopClicked();

    void onTtsVoiceSettingsClicked();
  }

  /**
   * Told of the menu sheet's size; the sheet never opens, so it is never called.
   */
  public interface OnMenuSizeChangedListener
  {
  }
}
