/*
 * Drives an upward arrow slide: each animated value becomes a BottomMarginUpdater posted to the
 * area's handler, and the finish posts a BottomHideTask that removes the view.
 */
package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

 class UpSlideListener implements RingProgressAnimator.AnimationListener
{
  UpSlideListener(ArrowAreaView area, FrameLayout.LayoutParams params, DirectHideView hideView)
  {
    this.area = area;
    finalParams = params;
    finalHideView = hideView;
  }

  @Override
  public void onFinish()
  {
	  // Posted after every update to the same handler, so removal runs after the last margin
	  // change.
	  area.handler.post(new BottomHideTask(this));
  }

  @Override
  public void onUpdate(float value)
  {
	  area.handler.post(new BottomMarginUpdater(this, value));
  }
  final  ArrowAreaView area;
  final  FrameLayout.LayoutParams finalParams;
  final  DirectHideView finalHideView;
}
