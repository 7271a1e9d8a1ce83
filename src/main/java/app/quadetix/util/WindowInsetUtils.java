package app.quadetix.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetUtils
{
  /** Where content can be drawn without being covered: system bars and display cutout. */
  public static final int TYPE_SAFE_DRAWING = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

  private WindowInsetUtils() {}

  /** Sets the view's padding on the chosen sides to the insets; the other sides keep theirs. */
  public static class PaddingInsetsListener implements OnApplyWindowInsetsListener
  {
    private final int mTypes;
    private final boolean mLeft, mTop, mRight, mBottom;

    /** Safe-drawing insets on the sides that are true. */
    public PaddingInsetsListener(boolean left, boolean top, boolean right, boolean bottom)
    {
      this(TYPE_SAFE_DRAWING, left, top, right, bottom);
    }

    private PaddingInsetsListener(int types, boolean left, boolean top, boolean right, boolean bottom)
    {
      mTypes = types;
      mLeft = left;
      mTop = top;
      mRight = right;
      mBottom = bottom;
    }

    /** The insets of the given WindowInsetsCompat.Type mask on every side. */
    @NonNull
    public static PaddingInsetsListener allSides(int types)
    {
      return new PaddingInsetsListener(types, true, true, true, true);
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
    {
      final Insets s = insets.getInsets(mTypes);
      v.setPadding(mLeft ? s.left : v.getPaddingLeft(), mTop ? s.top : v.getPaddingTop(),
                   mRight ? s.right : v.getPaddingRight(), mBottom ? s.bottom : v.getPaddingBottom());
      return insets;
    }
  }

  /**
   * Adds the side and top safe-drawing insets to the padding the view had before the first insets arrived, so
   * a repeated dispatch replaces the previous insets instead of adding to them.
   */
  public static class BaselinePaddingInsetsListener implements OnApplyWindowInsetsListener
  {
    @Nullable
    private Insets mBaseline;

    private BaselinePaddingInsetsListener() {}

    /** Left, top and right insets; the bottom padding stays as laid out. */
    @NonNull
    public static BaselinePaddingInsetsListener excludeBottom()
    {
      return new BaselinePaddingInsetsListener();
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
    {
      if (mBaseline == null)
        mBaseline = Insets.of(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
      final Insets s = insets.getInsets(TYPE_SAFE_DRAWING);
      v.setPadding(mBaseline.left + s.left, mBaseline.top + s.top, mBaseline.right + s.right,
                   mBaseline.bottom);
      return insets;
    }
  }

  /**
   * Pads scrolling content by the side and bottom safe-drawing insets, on top of its own padding,
   * and lets it scroll under the bars (no clipping to the padding).
   */
  public static class ScrollableContentInsetsListener implements OnApplyWindowInsetsListener
  {
    @NonNull
    private final View mContent;
    @NonNull
    private final Insets mBaseline;

    public ScrollableContentInsetsListener(@NonNull View content)
    {
      mContent = content;
      mBaseline = Insets.of(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(),
                            content.getPaddingBottom());
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
    {
      final Insets s = insets.getInsets(TYPE_SAFE_DRAWING);
      mContent.setPadding(mBaseline.left + s.left, mBaseline.top, mBaseline.right + s.right, mBaseline.bottom + s.bottom);
      if (mContent instanceof ViewGroup)
        ((ViewGroup) mContent).setClipToPadding(false);
      return insets;
    }
  }
}
