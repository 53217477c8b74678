package com.cyvivik.zlink.wget;

 /**
  * Applies one animated value as the top margin; the cast truncates the fraction.
  */
 class TopMarginUpdater implements Runnable
{
  TopMarginUpdater( DownSlideListener paramDownSlideListener, float paramFloat)
  {
    slide = paramDownSlideListener;
    margin = paramFloat;
  }

  @Override
  public void run()
  {
	  slide.finalParams.topMargin = (int) margin;
	  slide.finalHideView.requestLayout();
  }
  
  final DownSlideListener slide;
  final float margin;
}
