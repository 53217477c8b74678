package com.cyvivik.zlink.wget;

 /**
  * Applies one animated value as the left margin; the cast truncates the fraction.
  */
 class RightMarginUpdater implements Runnable
{
  RightMarginUpdater( RightSlideListener paramRightSlideListener, float paramFloat)
  {
    slide = paramRightSlideListener;
    margin = paramFloat;
  }

  @Override
  public void run()
  {
	 slide.finalParams.leftMargin = (int) margin;
	 slide.finalHideView.requestLayout();
  }
  
   final RightSlideListener slide;
   final float margin;
}
