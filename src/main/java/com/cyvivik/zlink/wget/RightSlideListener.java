/*
 * Drives a rightward arrow slide: each animated value becomes a RightMarginUpdater posted to the
 * area's handler, and the finish posts a RightHideTask that removes the view.
 */
package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

 class RightSlideListener implements RingProgressAnimator.AnimationListener
{
  RightSlideListener( ArrowAreaView area,  FrameLayout.LayoutParams params,  DirectHideView hideView)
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
	  area.handler.post(new RightHideTask(this));
  }

  @Override
  public void onUpdate(float value)
  {
	  area.handler.post(new RightMarginUpdater(this, value));
  }
   final  ArrowAreaView area;
   final  FrameLayout.LayoutParams finalParams;
   final  DirectHideView finalHideView;
}
