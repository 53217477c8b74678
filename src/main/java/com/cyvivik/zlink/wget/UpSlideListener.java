package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

 /**
  * Drives a toUp arrow through its bottom margin. Updates and removal are posted to the view's
  * handler, so they run in order.
  */
 class UpSlideListener implements RingProgressAnimator.AnimationListener
{
  UpSlideListener(ArrowAreaView paramArrowAreaView, FrameLayout.LayoutParams paramLayoutParams, DirectHideView paramDirectHideView)
  {
    area = paramArrowAreaView;
    finalParams = paramLayoutParams;
    finalHideView = paramDirectHideView;
  }

  @Override
  public void onFinish()
  {
	  area.handler.post(new BottomHideTask(this));
  }

  @Override
  public void onUpdate(float paramFloat)
  {
	  area.handler.post(new BottomMarginUpdater(this, paramFloat));
  }
  final  ArrowAreaView area;
  final  FrameLayout.LayoutParams finalParams;
  final  DirectHideView finalHideView;
}
