/*
 * Writes one animated value into the top margin of a downward arrow, truncated toward zero, then
 * asks for a relayout.
 */
package com.cyvivik.zlink.wget;

 class TopMarginUpdater implements Runnable
{
  TopMarginUpdater( DownSlideListener slide, float margin)
  {
    this.slide = slide;
    this.margin = margin;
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
