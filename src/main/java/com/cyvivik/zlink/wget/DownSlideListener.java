package com.cyvivik.zlink.wget;

import android.widget.FrameLayout;

 class DownSlideListener implements RingProgressAnimator.AnimationListener
{
  DownSlideListener( ArrowAreaView paramArrowAreaView,  FrameLayout.LayoutParams paramLayoutParams,  DirectHideView paramDirectHideView)
  {
    area = paramArrowAreaView;
    finalParams = paramLayoutParams;
    finalHideView = paramDirectHideView;
  }

  @Override
  public void onFinish()
  {
	  area.handler.post(new TopHideTask(this));
  }

  @Override
  public void onUpdate(float paramFloat)
  {
	  area.handler.post(new TopMarginUpdater(this, paramFloat));
  }

   final ArrowAreaView area;
   final FrameLayout.LayoutParams finalParams;
   final DirectHideView finalHideView;
}
