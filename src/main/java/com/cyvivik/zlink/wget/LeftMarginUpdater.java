/*
 * Writes one animated value into the right margin, because leftward arrows are pinned to the right
 * edge; the float is truncated toward zero, so -3.9 becomes -3.
 */
package com.cyvivik.zlink.wget;

 class LeftMarginUpdater implements Runnable
{
  LeftMarginUpdater(LeftSlideListener slide, float margin)
  {
    this.slide = slide;
    this.margin = margin;
  }

  @Override
  public void run()
  {
	 slide.finalParams.rightMargin =  (int) margin;
	 // The params object is the one the view was added with, so requestLayout makes the parent
	 // apply the new margin.
	 slide.finalHideView.requestLayout();
  }
  final LeftSlideListener slide;
  
  final float margin;
}
