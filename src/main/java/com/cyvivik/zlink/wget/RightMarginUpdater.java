/*
 * Writes one animated value into the left margin of a rightward arrow, truncated toward zero to
 * whole pixels, and asks for a relayout so the change takes effect.
 */
package com.cyvivik.zlink.wget;

 class RightMarginUpdater implements Runnable
{
  RightMarginUpdater( RightSlideListener slide, float margin)
  {
    this.slide = slide;
    this.margin = margin;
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
