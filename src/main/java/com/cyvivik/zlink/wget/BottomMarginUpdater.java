/*
 * Writes one animated value into the up-sliding arrow's bottom margin, truncated toward zero (12.7
 * becomes 12), and asks for a relayout.
 */
package com.cyvivik.zlink.wget;

 class BottomMarginUpdater implements Runnable
{
  BottomMarginUpdater( UpSlideListener slide, float margin)
  {
    this.slide = slide;
    this.margin = margin;
  }

  @Override
  public void run()
  {
	 slide.finalParams.bottomMargin = (int) margin;
	 slide.finalHideView.requestLayout();
  }
  
   final UpSlideListener slide;
   final float margin;
}
