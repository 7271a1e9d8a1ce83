/*
 * Draws a single-line label itself in onDraw: text that fits is placed by horizontal gravity,
 * while text wider than 85% of the content width, or containing a bullet, scrolls left as repeated
 * copies joined by a bullet separator. The scroll offset comes from the time elapsed since
 * mScrollStartTimeMs rather than from per-frame steps, so setText restarts that clock only when
 * the text content changes. Each ticker frame posts the next one while the view is attached and
 * visible, and the attach and visibility callbacks invalidate to restart that loop.
 */
package app.quadetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A single-line TextView that behaves like a circular ticker when the text is too long to fit.
 */
public class CircularTickerTextView extends AppCompatTextView
{
  public String mLastRawText;
  /**
   * Uptime origin of the scroll; 0 means unset and is filled on attach or on the first ticker
   * draw.
   */
  public long mScrollStartTimeMs;
  public float mScrollOffsetPx;
  /**
   * Gates the self-scheduled redraw at the end of onDraw.
   */
  public boolean mAttached;

  public CircularTickerTextView(@NonNull Context context)
  {
    this(context, null);
  }

  public CircularTickerTextView(@NonNull Context context, @Nullable AttributeSet attrs)
  {
    this(context, attrs, android.R.attr.textViewStyle);
  }

  public CircularTickerTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    // One line with no TextView scrolling or ellipsis, because onDraw measures and draws the whole
    // line itself.
    setSingleLine(true);
    setHorizontallyScrolling(false);
    super.setEllipsize(null);
  }

  @Override
  public void setEllipsize(@Nullable TextUtils.TruncateAt where) {
    // Circular ticker should always behave like no ellipsis.
    super.setEllipsize(null);
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    // Identical content, or null after an empty text, keeps the running offset so repeated updates
    // do not snap the ticker back to its start.
    if ((mLastRawText != null && text != null && mLastRawText.contentEquals(text)) || (mLastRawText != null && text == null && mLastRawText.isEmpty())) {
      // Do not reset the scrolling position if the new text is the same as the last rendered text.
      return;
    }

    mLastRawText = text == null ? "" : text.toString();
    mScrollOffsetPx = 0.f;
    // Restarting the clock restarts the scroll from offset 0.
    mScrollStartTimeMs = SystemClock.uptimeMillis();
    super.setText(text, type);
    // Request a new frame in case the view does not animate.
    invalidate();
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Only width affects whether the ticker is used and where the text lands.
    if (w != oldw) {
      invalidate();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    mAttached = true;
    // An existing origin is kept, so reattaching resumes at the position the elapsed time gives.
    if (mScrollStartTimeMs == 0) {
      mScrollStartTimeMs = SystemClock.uptimeMillis();
    }
    invalidate();
  }

  @Override
  public void onDetachedFromWindow() {
    // Cleared before the super call so onDraw stops posting frames.
    mAttached = false;
    super.onDetachedFromWindow();
  }

  @Override
  public void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // A hidden view stops posting frames, so one invalidate restarts the loop when it shows again.
    if (visibility == VISIBLE) {
      invalidate();
    }
  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == VISIBLE) {
      invalidate();
    }
  }

  // Shows the text in a ticker when the text length is close to or greater than the view width.
  @Override
  public void onDraw(@NonNull Canvas canvas) {
    // Scrolling is drawn manually, so any TextView-owned horizontal scroll offset is reset.
    if (getScrollX() != 0) {
      setScrollX(0);
    }

    final CharSequence text = getText();
    final int contentLeft = getCompoundPaddingLeft();
    final int contentRight = getCompoundPaddingRight();
    final float contentWidth = getWidth() - contentLeft - contentRight;
    // Returns before canvas.save, so there is nothing to restore.
    if (TextUtils.isEmpty(text) || contentWidth <= 0) {
      mScrollOffsetPx = 0.f;
      return;
    }

    final String visibleText = text.toString();
    final TextPaint textPaint = getPaint();
    // Colour and state are set by hand because super.onDraw is never called.
    textPaint.setColor(getCurrentTextColor());
    textPaint.drawableState = getDrawableState();
    final float textWidth = textPaint.measureText(visibleText);

    final int paddingTop = getPaddingTop();
    final float availableHeight = getHeight() - paddingTop - getPaddingBottom();
    final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    // Centres the font box vertically: with 40px available, top -30 and bottom 8, the baseline is
    // (40-8+30)/2 = 31px below the padding, so the box spans 1 to 39.
    final float baselineY = paddingTop + getScrollY() + (availableHeight - fontMetrics.bottom - fontMetrics.top) * 0.5f;
    final int canvasSave = canvas.save();
    // Keeps scrolled copies out of the compound padding and drawables.
    canvas.clipRect(contentLeft, getScrollY(), getWidth() - contentRight, getScrollY() + getHeight());

    // With a 200px content width, any text wider than 170px scrolls.
    final boolean useCircularTicker = textWidth > contentWidth * 0.85f || visibleText.contains("•");
    if (!useCircularTicker) {
      // Reset marquee state as soon as the content fits.
      mScrollOffsetPx = 0.f;

      final int contentRectLeft = contentLeft;
      final int contentRectRight = getWidth() - contentRight;
      final int absoluteHorizontalGravity = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
      final float lineStartX;
      if (absoluteHorizontalGravity == Gravity.CENTER_HORIZONTAL) {
        lineStartX = contentRectLeft + (contentWidth - textWidth) * 0.5f;
      } else if (absoluteHorizontalGravity == Gravity.RIGHT) {
        // The text ends flush with the content's right edge.
        lineStartX = contentRectLeft + (contentRectRight - contentRectLeft - textWidth);
      } else {
        // Left alignment is the default.
        lineStartX = contentRectLeft;
      }

      canvas.drawText(visibleText, lineStartX, baselineY, textPaint);
      canvas.restoreToCount(canvasSave);
      return;
    }

    // Ticker gap scales with font size: 5 spaces on each side of the bullet.
    final float separatorWidth = textPaint.measureText("     •     ");
    final float bulletWidth = textPaint.measureText("•");
    // Centres the bullet inside the gap of spaces.
    final float bulletStartOffset = (separatorWidth - bulletWidth) * 0.5f;
    // One period is the text plus its separator; wrapping the offset by it makes the copies tile
    // seamlessly.
    final float singleLoopWidth = separatorWidth + textWidth;
    if (mScrollStartTimeMs == 0) {
      mScrollStartTimeMs = SystemClock.uptimeMillis();
    }

    if (singleLoopWidth > 0) {
      final long elapsedMs = Math.max(0L, SystemClock.uptimeMillis() - mScrollStartTimeMs);
      // Scrolling speed is 48 dp per second.
      final float speedPxPerMs = getResources().getDisplayMetrics().density * 48.f / 1000.f;
      // At density 2 the speed is 0.096px/ms; after 5000ms that gives 480px, and with a 300px loop
      // the offset is 180px.
      mScrollOffsetPx = elapsedMs * speedPxPerMs % singleLoopWidth;
      final float startX = contentLeft - mScrollOffsetPx;
      // startX is never right of contentLeft, so copies cover the content from its left edge until
      // one passes the right edge.
      for (float x = startX; x < getWidth() - contentRight; x += singleLoopWidth) {
        canvas.drawText(visibleText, x, baselineY, textPaint);
        canvas.drawText("•", x + textWidth + bulletStartOffset, baselineY, textPaint);
      }
    }

    canvas.restoreToCount(canvasSave);

    // Frames are posted only while on screen; the callbacks above restart them later.
    if (mAttached && getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE) {
      postInvalidateOnAnimation();
    }
  }
}
