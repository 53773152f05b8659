/*
 * A LinearLayout that draws once to copy the hardware canvas's maximum bitmap width and height
 * into TextureSize, then turns drawing off. Both constructors enable drawing, because a ViewGroup
 * otherwise skips onDraw.
 */
package com.tordenor.fifthharmonysong;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw (Canvas canvas)
  {
    super.onDraw(canvas);

    // Record the hardware canvas limits once, then stop drawing
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
      TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // This runs even on a software canvas, so TextureSize keeps its earlier values if the first
    // draw is not hardware accelerated.
    setWillNotDraw(true);
  }
}
