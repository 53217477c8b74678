package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

 /**
  * Drives a toRight arrow. Updates and removal are posted to the view's handler, so they run on
  * its thread in the order posted.
  */
 class RightSlideListener implements RingProgressAnimator.AnimationListener
{
  RightSlideListener( ArrowAreaView paramArrowAreaView,  FrameLayout.LayoutParams paramLayoutParams,  DirectHideView paramDirectHideView)
  {
    area = paramArrowAreaView;
    finalParams = paramLayoutParams;
    finalHideView = paramDirectHideView;
  }

  @Override
  public void onFinish()
  {
	  area.handler.post(new RightHideTask(this));
  }

  @Override
  public void onUpdate(float paramFloat)
  {
	  area.handler.post(new RightMarginUpdater(this, paramFloat));
  }
   final  ArrowAreaView area;
   final  FrameLayout.LayoutParams finalParams;
   final  DirectHideView finalHideView;
}
